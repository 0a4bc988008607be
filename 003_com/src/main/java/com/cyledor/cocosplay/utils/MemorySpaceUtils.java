/*
 * Reports free and total bytes on external storage and on the internal /data volume through
 * StatFs, and compares them with file sizes. The external-storage queries return 0 when the card
 * is not mounted, and hasExternalStorage treats that 0 as absent storage.
 */
package com.cyledor.cocosplay.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemorySpaceUtils {

	private static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
        stat.restat(path);
        // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes
        // is 4,096,000,000, which exceeds Integer.MAX_VALUE.
        return (long)stat.getAvailableBlocks() * stat.getBlockSize();
	}
	
	private static long getTotalSize(String path) {
		StatFs stat = new StatFs(path);
        stat.restat(path);
        return (long)stat.getBlockCount() * stat.getBlockSize();
	}

	/**
	 * 计算SD卡的剩余空间
	 * 
	 * @return 返回0，说明没有安装sd卡
	 */
	public static long getSDAvailableSize() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return getAvailableSize(Environment.getExternalStorageDirectory().toString());
		} else {
			return 0;
		}
	}

	/**
	 * 计算手机内存的剩余空间
	 */
	public static long getSystemAvailableSize() {
		return getAvailableSize("/data");
	}

	/**
	 * 判断是否有足够的SD卡空间
	 */
	public static boolean hasEnoughSDAvailableSize(long fileSize) {
		long SDAvailableSize = getSDAvailableSize();
		// The comparison is strict, so free space exactly equal to fileSize gives false.
		if (SDAvailableSize > fileSize) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasEnoughMemory(String file) {
		// The size is the length of the file at that path, which is 0 when the file is missing, so
		// any free space at all then gives true.
		long fileSize = new File(file).length();
		// The volume is chosen by path prefix: paths under the external-storage directory check
		// the card, and everything else checks /data.
		if (file.startsWith(Environment.getExternalStorageDirectory().toString())) {
			long SDAvailableSize = getSDAvailableSize();
			if (SDAvailableSize > fileSize) {
				return true;
			} else {
				return false;
			}
		} else {
			long systemAvailableSize = getSystemAvailableSize();
			if (systemAvailableSize > fileSize) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 计算SD卡的总空间
	 */
	public static long getSDTotalSize() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return getTotalSize(Environment.getExternalStorageDirectory().toString());
		} else {
			return 0;
		}

	}

	/**
	 * 计算手机内存所有空间
	 */
	public static long getSysTotalSize() {
		return getTotalSize("/data");
	}
	
	public static boolean hasExternalStorage() {
		// A mounted card with no free space also reports 0 and is treated as absent.
		if (getSDAvailableSize() == 0) {
			return false;
		}
		return true;
	}
}
