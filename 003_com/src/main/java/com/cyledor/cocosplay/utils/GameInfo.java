/*
 * A plain holder for one game's listing and launch metadata: public mutable fields that other code
 * fills and reads, with no behavior of its own.
 */
package com.cyledor.cocosplay.utils;

import com.cyledor.cocosplay.protocol.GameModeEnum;

public class GameInfo {

	public String mPackageName;

	public String mGameName;

	public String mGameVersion;
	
	public int mGameVersionCode;

	public String mDescription;

	public String mIconLink;

	public String mPluginApkName;

	public String mDownloadUrl;

	public String mEngineVersion;

	public int mStatus;

	public int mStar;

	public int mDuration;

	public int mOrientation;
	
	public GameModeEnum mGameMode;
	
	public int mCorner;

}
