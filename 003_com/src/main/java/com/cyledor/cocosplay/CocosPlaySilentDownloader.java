/*
 * Keeps one process-wide download queue of cpk scene names and walks it in order, asking the
 * client stub to fetch each scene's check asset in the background. All state is static and shared.
 * init must run first to set the activity, the package and the initialized flag, and
 * initCpkSceneInfo then supplies the name list and the name-to-check-name map. silentDownload
 * moves sDownLoadingIndex past each entry for which the stub call returns true, and
 * insertDownloadQueue puts a requested scene at that index so it comes next. isDownloadComplete
 * and getCurrentDownloadingCpkName read the same index to report on the entry at the head of the
 * queue.
 */
package com.cyledor.cocosplay;

import android.app.Activity;

import com.cyledor.cocosplay.client.CocosPlayClientStub;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class CocosPlaySilentDownloader {
	
	/** all cpk names**/
	private static Vector<String> sCpkSceneNames = new Vector<String>();
	/** cpkName - cpkCheckName Map**/
	private static Map<String, String> sCpkSceneCheckMap = new HashMap<String, String>();

	/**
	 * Position in sCpkSceneNames of the scene at the head of the queue; entries before it count as
	 * handled, and any value at or past the list size means the walk is finished.
	 */
	private static int sDownLoadingIndex;
	/**
	 * While true, silentDownload starts no request and insertDownloadQueue refuses to re-queue the
	 * scene already at the index; only init and setDownloading change it.
	 */
	private static boolean sIsDownloading;
	/**
	 * Set only by init; until then every method that tests it just logs an error and returns
	 * nothing, false or null.
	 */
	private static boolean sIsInitialize;
	private static String sLockedCpkName;
	
	private static String sPackageName = null;
	private static Activity sActivity = null;
	private static DownloadRequestHandle sCurrentRequestHandle;

    /** 必须优先初始化
     * init variable
     * @param activity
     * @param packageName
     */
    public static void init(Activity activity, String packageName) {
    	sActivity = activity;
		sPackageName = packageName;
    	sIsDownloading = false;
    	sIsInitialize = true;
    	// Resetting to 0 means a second init walks the whole list again from its first scene.
    	sDownLoadingIndex = 0;
	}
	
    /** 初始化cpk布局info map
     * init cpk information
     * @param cpkSceneNames
     * @param checkMap
     */
	public static void initCpkSceneInfo(Vector<String> cpkSceneNames, Map<String, String> checkMap){
		if(sIsInitialize){
			sCpkSceneNames.clear();
			// The caller's vector and map are kept by reference, so later changes made through
			// either reference are seen by the other.
			sCpkSceneNames = cpkSceneNames;
			sCpkSceneCheckMap.clear();
			sCpkSceneCheckMap = checkMap;
			//log
			for(String cpkName: sCpkSceneNames){
				// A name with no entry in the map logs null as its check name.
				CKLog.i("encal", cpkName);
				CKLog.i("encal", sCpkSceneCheckMap.get(cpkName));
			}
			
		}else{
			CKLog.e("encal", "initCpkSceneInfo!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
		}
	}
	
	/** 
	 * setDownloading
	 * @param flag
	 */
	public static void setDownloading(boolean flag){
		sIsDownloading = flag;
	}
	
	/**
	 * isDownloading
	 * @return
	 */
	public static boolean isDownloading(){
		return sIsDownloading;
	}
	
	/**
	 * setDownLoadingIndex
	 * @param index
	 */
	public static void setDownLoadingIndex(int index){
		sDownLoadingIndex = index;
	}
	
	/**
	 * getDownLoadingIndex
	 * @return
	 */
	public static int getDownLoadingIndex(){
		return sDownLoadingIndex;
	}
	
	/**
	 * get the size of CpkSceneNames
	 * @return
	 */
	public static int getCpkSceneNamesSize(){
		return sCpkSceneNames.size();
	}
	
	/**
	 * silentDownload
	 */
	public static void silentDownload(){
		if(sIsInitialize){
			// With the index at or past the end, every scene has been handed to the stub, so
			// nothing more is requested.
			if(sDownLoadingIndex >= sCpkSceneNames.size()){
				CKLog.i("encal", "download done!!!");
				return;
			}
			// The request path is the game's assets directory followed by the check name mapped
			// from the current scene. For example, the scene at index 2 uses
			// getGameAssetsPath(sPackageName) plus sCpkSceneCheckMap.get(name at 2).
			CKLog.i("encal", FileConstants.getGameAssetsPath(sPackageName) + sCpkSceneCheckMap.get(sCpkSceneNames.elementAt(sDownLoadingIndex)));
			//是否进行下载
			while(!sIsDownloading && sDownLoadingIndex < sCpkSceneNames.size()
					&& CocosPlayClientStub.silentDownloadAssets(sActivity, sPackageName, FileConstants.getGameAssetsPath(sPackageName) 
																	+ sCpkSceneCheckMap.get(sCpkSceneNames.elementAt(sDownLoadingIndex)))){
				CKLog.i("encal", "silentDownloader" + "====" + "sDownLoadingIndex = " + sDownLoadingIndex);
				CKLog.i("encal", "silentDownloader" + "====" + "sCpkSceneCheckName = " + sCpkSceneCheckMap.get(sCpkSceneNames.elementAt(sDownLoadingIndex)));
				sDownLoadingIndex++;
			}
		}else{
			CKLog.e("encal", "silentDownloader!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
		}
	}
	
	/**
	 * insertDownloadQueue
	 * @param cpkSceneName
	 * @return
	 */
	public static boolean insertDownloadQueue(final String cpkSceneName){		
		if(sIsInitialize){
			if(cpkSceneName == null){
				CKLog.e("encal", "insertDownloadQueue!!!!!!!!cpkSceneName is null !!!!!!!");
				return false;
			}
			//存在性判断
			int index = sCpkSceneNames.indexOf(cpkSceneName);
			
			if(index == -1){
				CKLog.e("encal", "error cpk isn't found!!!");
				return false;
	        }else if(sDownLoadingIndex >= sCpkSceneNames.size()){
	        	return false;
	        }else{
		        //判断是否为正在下载的cpk
		        String downloadingCpkName = sCpkSceneNames.elementAt(sDownLoadingIndex);
		        // Inserting at the current index puts the scene at the head and shifts the current
		        // entry back by one. For example, [a,b,c] at index 1 with request c becomes
		        // [a,c,b,c]. The request is refused only when it names the head entry while a
		        // download is marked in progress.
		        if(!downloadingCpkName.equals(cpkSceneName) || !sIsDownloading){
		        	sCpkSceneNames.insertElementAt(cpkSceneName, sDownLoadingIndex);
		        	CKLog.i("encal", "insertDownloadQueue success!!!");
		        	return true;
		        }else{
		        	return false;
		        }
	        }
		}else{
			CKLog.e("encal", "insertDownloadQueue!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
			return false;
		}
	}
	
	/**
	 * is download complete
	 * @return
	 */
	public static boolean isDownloadComplete(){
		String completeCpkName = null;
		// Only the entry at the current index is checked; it counts as complete when its check
		// file exists under the assets path.
		if(sDownLoadingIndex < sCpkSceneNames.size()){
			completeCpkName = FileConstants.getGameAssetsPath(sPackageName) + sCpkSceneCheckMap.get(sCpkSceneNames.elementAt(sDownLoadingIndex));
			if(!FileUtils.isExist(completeCpkName)){
				CKLog.e("encal", "developer notify: download is not integrality, please check server");
				return false;
			}else{
				return true;
			}
		}else{
			CKLog.i("encal", "isDownloadComplete：sDownLoadingIndex >= sCpkSceneNames index = " + sDownLoadingIndex);
			// An index past the end reports complete, and this includes an empty list.
			return true;
		}
	}
	
	/**
	 * show loading UI
	 */
	public static void showUI(){
		if(sIsInitialize){
			CocosPlay.getLoadingDlg().show();
		}else{
			CKLog.e("encal", "showUI!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
		}
	}
	
	/**
	 * HIDE loading UI
	 */
	public static void hideUI(){
		if(sIsInitialize){
			CocosPlay.getLoadingDlg().hide();
		}else{
			CKLog.e("encal", "hideUI!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
		}
	}
	
	/**
	 * set currentRequestHandle
	 */
	public static void setCurrentRequestHandle(DownloadRequestHandle handle){
		// Only stored here for other code to read back through getCurrentRequestHandle.
		sCurrentRequestHandle = handle;
	}
	
	/**
	 * get currentRequestHandle
	 * @return
	 */
	public static DownloadRequestHandle getCurrentRequestHandle(){
		return sCurrentRequestHandle;
	}
	
	/**
	 * get the cpk name which is currently downloading
	 * @return
	 */
	public static String getCurrentDownloadingCpkName(){
		if(sIsInitialize){
			if(sDownLoadingIndex < sCpkSceneNames.size()){
				return sCpkSceneNames.elementAt(sDownLoadingIndex);
			}else{
				CKLog.e("cpk_err", "index out of array size");
				return null;
			}
		}else{
			CKLog.e("encal", "getCurrentDownCpkName!!!!!!!!please init CocosPlaySilentDownloader!!!!!!!");
			return null;
		}
	}
	
	/**
	 * set locked cpk name
	 * @param cpkName
	 */
	public static void setLockedCpkName(String cpkName){
		// Only stored and returned; the queue logic in this class never reads it.
		sLockedCpkName = cpkName;
	}
	
	/**
	 * get locked cpk name
	 * @return
	 */
	public static String getLockedCpkName(){
		return sLockedCpkName;
	}
}
