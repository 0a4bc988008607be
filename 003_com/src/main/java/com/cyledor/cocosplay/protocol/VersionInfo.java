/*
 * Holds a game's version code and version name as plain fields with getters and setters; they stay
 * 0 and null until set.
 */
package com.cyledor.cocosplay.protocol;

/**
 * The server's current version of a game.
 */
public class VersionInfo {
	private int mVersionCode;
	private String mVersionName;

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public void setVersionName(String versionName) {
		mVersionName = versionName;
	}
}
