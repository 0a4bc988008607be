/*
 * Prepares a game for launch by running a fixed chain of checks and downloads: loading background,
 * loading music, the patch library, the scene manifest, the engine library and finally the game
 * package. start() stores the game's details in static fields that every later step reads, so it
 * must run before anything else. processDownload() drives the chain: each download returns at
 * once, and its success callback calls processDownload() again, so the chain resumes at the first
 * item still missing. Once everything is present, processOpenGame() builds the game's native
 * libraries on a worker thread and reports true to the caller's listener on the main thread.
 * onCancel() undoes the per-run state.
 */
package com.cyledor.cocosplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyledor.cocosplay.callback.OnCallbackListener;
import com.cyledor.cocosplay.callback.OnDownloadCancelListener;
import com.cyledor.cocosplay.client.CocosPlayClientStub;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.FileDownloadListener;
import com.cyledor.cocosplay.protocol.FileDownloadListener.IListener;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.BIUtils;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.GameInfo;
import com.cyledor.cocosplay.utils.Utils;
import com.cyledor.cocosplay.utils.ZipUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Implements OnDownloadCancelListener so that every FileDownloadListener created here can hand a
 * user cancel back to this one instance.
 */
public class CocosPlayPrerunGame implements OnDownloadCancelListener {

	private static final String TAG = "CocosPlayPrerunGame";
	
	/**
	 * Created lazily by instance(). Its instance flags carry over from one game to the next until
	 * reset() clears them.
	 */
	private static CocosPlayPrerunGame _instance;
	/**
	 * Receives the result once the game libraries are ready. This class only ever calls it with
	 * true, and never calls it at all if a step fails without retrying.
	 */
	private OnCallbackListener<Boolean> mListener;
	/**
	 * These static fields are written only by start() and are read by the static check and merge
	 * helpers, so calling any step before start() would dereference a null game info.
	 */
	private static GameInfo sRunningGameInfo = null;
	private static String sCurrentPluginApkPath = null;
	private static int sGameMode;
	private static Context sContext;
	private static String sRunningGamePackageName = "";
	
	/**
	 * The loading-music and background flags are set through the public setters before start(),
	 * which does not reset them; reset() clears them after the game opens or on cancel, so they
	 * must be set again for each game.
	 */
	private boolean mbEnableMusicPlay;
	private boolean mbEnableBgShow;
	/**
	 * Guards the background update so it happens once per run, even though processDownload() is
	 * re-entered after every download.
	 */
	private boolean mbUpdateGameBg;
	private String mMusicUrl;
	/**
	 * Bound to the main looper so the listener callback and the music stop run on the UI thread,
	 * even when merging runs on a worker thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so that onCancel() can interrupt an in-progress patch merge.
	 */
	private Thread mThreadDownload;

	/**
	 * Gets the single instance of CocosPlayPrerunGame.
	 *
	 * @return single instance of CocosPlayPrerunGame
	 */
	public static CocosPlayPrerunGame instance() {
		if (_instance == null) {
			_instance = new CocosPlayPrerunGame();
		}
		return _instance;
	}

	/**
	 * Instantiates a new cocos play prerun game.
	 */
	private CocosPlayPrerunGame() {
		// Every feature flag starts disabled until a setter turns it on.
		reset();
	}
	
	/**
	 * Start download game resource.
	 *
	 * @param context the context
	 * @param packageName the package name
	 * @param filePath the file path
	 * @param gameInfo the game info
	 * @param gameMode the game mode
	 * @param listener the listener
	 */
	public void start(Context context, String packageName, String filePath, GameInfo gameInfo, int gameMode, OnCallbackListener<Boolean> listener) {
	    
		this.mListener = listener;
		sRunningGameInfo = gameInfo;
		sGameMode = gameMode;
		sContext = context;
		sRunningGamePackageName = packageName;
		sCurrentPluginApkPath = filePath;
		// Cleared so the background is shown again for this game, while the music and background
		// flags set earlier are left alone.
		mbUpdateGameBg = false;
		
		// The chain begins only after the engine version passes. A failure is only logged, so the
		// chain stops there and mListener is never called.
		checkValidEngineVersion(sRunningGameInfo.mEngineVersion, new IListener() {

            @Override
            public void onSuccess(File file) {
                processDownload(sRunningGameInfo.mEngineVersion);
            }

            @Override
            public void onProgress() {
                
            }

            @Override
            public void onRetry() {
                
            }

            @Override
            public void onPlayGameInMobileNetwork() {
                
            }

            @Override
            public void onFailed() {
                CKLog.e(TAG, "Invalid engine version, please make sure it's v2 or v3");
            }

            @Override
            public void onDownloadedSizeError() {
                
            }
		    
		});
	}
	
	/**
	 * Reset.
	 */
	private void reset() {
		this.mMusicUrl = "";
		this.mbEnableBgShow = false;
		this.mbEnableMusicPlay = false;
		this.mbUpdateGameBg = false;
	}
	
	/**
	 * Check valid engine version.
	 *
	 * @param version the version
	 * @param listener the listener
	 */
	private void checkValidEngineVersion(String version, IListener listener) {
	    // A null version fails at once, with no download attempt.
	    if (version == null) {
	        listener.onFailed();
	    }
	    else if (version.equalsIgnoreCase("v2") || version.equalsIgnoreCase("v3") || checkEngineLibExist(version)) {
            listener.onSuccess(null);
        }
	    else {
	        // The listener is passed on, so a successful download reports through it, and through
	        // it reaches processDownload().
	        downloadEngineLib(version, listener);
	    }
	}
	
	/**
	 * Do check process.
	 *
	 * @param engineVersion the engine version
	 */
	public void processDownload(String engineVersion) {	
		//Check apk or game has updated
		boolean bGameUpdated = checkApkOrGameVersion();
		
		//Check game bg
		if (mbEnableBgShow && !checkGameBgExist()) {
			downloadGameBg();
			return;
		}
		else if (mbEnableBgShow && !mbUpdateGameBg) {
			CocosPlay.updateGameBg(FileConstants.getGameBgPath(sRunningGameInfo.mPackageName), 1);
			mbUpdateGameBg = true;
		}
		
		//Check game music
		if (mbEnableMusicPlay && !checkGameMusicExist()) {
			downloadGameMusic();
			return;
		}
		else if (mbEnableMusicPlay && !CocosPlayMedia.instance().isPlaying()) {
			CocosPlayMedia.instance().play(sRunningGameInfo.mPackageName);
		}
		
		//Check bspatch library, copy it from the download dir or download it from server.
		if (!checkBspatchLibExist()) {
			downloadBspatchLib();
			return;
		}
		
		// Download game resource config manifest json
		if (checkSceneManifestNeedDownload()) {
			downloadSceneManifest();
			return;
		}
		
		//Check engine library, download it from server
		if (!checkEngineLibExist(engineVersion)) {
			downloadEngineLib(engineVersion, null);
			return;
		}
		
		// DEBUG builds never download the game package; they open whatever files are already
		// there.
		if (bGameUpdated && !CocosPlayClientStub.DEBUG) {
			// moveFile() runs before the package download so the root-level background and music
			// copies are restored into the game dir that the version check may have wiped.
			moveFile();
			downloadGame(engineVersion);
		}
		else {
			processOpenGame(sRunningGameInfo.mEngineVersion);
		}
		
		//Delete the temp file
		if (mbEnableMusicPlay) {
			FileUtils.deleteFile(FileConstants.getRootPath() + "music.mp3");
		}
		if (mbEnableBgShow) {
			FileUtils.deleteFile(FileConstants.getRootPath() + "background.jpg");
		}
	}
	
	/**
	 * Move file.
	 */
	private void moveFile() {
		//Copy bg image to game root path
		if (mbEnableBgShow) {
			String dest = FileConstants.getGameBgPath(sRunningGameInfo.mPackageName);
			String src = FileConstants.getRootPath() + "background.jpg";
			// Copies only if the root-level copy exists and the game dir lacks the file, so an
			// existing asset is never overwritten.
			if (FileUtils.isExist(src) && !FileUtils.isExist(dest)) {
			    FileUtils.copyFile(src, dest);
			}
		}
		
		//Copy music file to game root path
		if (mbEnableMusicPlay) {
			String dest = FileConstants.getGameBgMusicPath(sRunningGameInfo.mPackageName);
			String src = FileConstants.getRootPath() + "music.mp3";
			if (FileUtils.isExist(src) && !FileUtils.isExist(dest)) {
			    FileUtils.copyFile(src, dest);
			}
		}
	}
	
	/**
	 * Check game bg exist.
	 *
	 * @return true, if successful
	 */
	private boolean checkGameBgExist() {
		String path = FileConstants.getGameBgPath(sRunningGameInfo.mPackageName);
		File file = new File(path);
		return file.exists();
	}
	
	private void downloadGameBg() {
		// The file is downloaded to a ".temp" path and renamed only on success, so
		// checkGameBgExist() never sees a partial file.
		final String strDest = FileConstants.getGameBgPath(sRunningGameInfo.mPackageName);
		FileUtils.ensureDirExists(FileConstants.getGameRootPath(sRunningGameInfo.mPackageName));
		final String savePath = strDest + ".temp";
		FileDownloadListener.setCurrentResourceTag("background.jpg");
		
		final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
		downloadListener.setShowLoadingViewEnabled(false);
		// Lets a user cancel reach onCancel(), which clears the flags and stops the music.
		downloadListener.setDownloadCancelListener(this);
		downloadListener.setLoadingProgressVisible(false);
		downloadListener.setIListener(new IListener() {

			@Override
			public void onSuccess(File file) {
				// After the rename, a copy is kept at the root path; moveFile() uses it to restore
				// the image if the game dir is cleared.
				FileUtils.renameFile(savePath, strDest);
				String dest = FileConstants.getRootPath() + "background.jpg";
				FileUtils.copyFile(strDest, dest);
				processDownload(sRunningGameInfo.mEngineVersion);
			}

			@Override
			public void onFailed() {
				// Turns the background off for this run and drops the partial file, then continues
				// the chain without it.
				mbEnableBgShow = false;
				downloadListener.setShowLoadingViewEnabled(false);
				FileUtils.deleteFile(savePath);
				processDownload(sRunningGameInfo.mEngineVersion);
			}

			// Confirming download over mobile data restarts the download with a new listener.
			@Override
			public void onPlayGameInMobileNetwork() {
				downloadGameBg();
			}

			
			@Override
			public void onDownloadedSizeError(){
				// A size mismatch means the temp file is unusable, so it is deleted before the
				// download restarts.
				FileUtils.deleteFile(savePath);
				downloadGameBg();
			}
			
			@Override
			public void onProgress() {
			    File file = new File(savePath);
                // The progress bar appears only once at least 1024 bytes have arrived, so a very
                // small file can finish without it ever showing.
                if (file.exists() && file.length() >= 1024) {
                    downloadListener.setLoadingProgressVisible(true);
                }
			}

			@Override
			public void onRetry() {
				downloadGameBg();
			}
		});
		
		downloadListener.setRequestHandle(CocosProtocolController.downloadGameBgFile(sRunningGameInfo.mGameVersionCode, sRunningGameInfo.mPackageName, sRunningGameInfo.mGameMode.getMode(), savePath, downloadListener));
	}
	
	/**
	 * Check game music exist.
	 *
	 * @return true, if successful
	 */
	private static boolean checkGameMusicExist() {
		String path = FileConstants.getGameBgMusicPath(sRunningGameInfo.mPackageName);
		File file = new File(path);
		return file.exists();
	}
	
	private void downloadGameMusic() {
		// Same temp-then-rename pattern as the background download, with the root-level copy used
		// by moveFile().
		final String strDest = FileConstants.getGameBgMusicPath(sRunningGameInfo.mPackageName);
		FileUtils.ensureDirExists(FileConstants.getGameRootPath(sRunningGameInfo.mPackageName));
		final String savePath = strDest + ".temp";
		FileDownloadListener.setCurrentResourceTag("music.mp3");
		
		final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
		downloadListener.setShowLoadingViewEnabled(false);
		downloadListener.setLoadingProgressVisible(false);
		downloadListener.setDownloadCancelListener(this);
        downloadListener.setIListener(new IListener() {

			@Override
			public void onSuccess(File file) {
				FileUtils.renameFile(savePath, strDest);
				String dest = FileConstants.getRootPath() + "music.mp3";
				FileUtils.copyFile(strDest, dest);
				processDownload(sRunningGameInfo.mEngineVersion);
			}

			@Override
			public void onFailed() {
				// Turns music off for this run so the next re-entry skips it.
				mbEnableMusicPlay = false;
				downloadListener.setShowLoadingViewEnabled(false);
				FileUtils.deleteFile(savePath);
				processDownload(sRunningGameInfo.mEngineVersion);
			}

			@Override
			public void onPlayGameInMobileNetwork() {
				downloadGameMusic();
			}
			
			@Override
			public void onDownloadedSizeError(){
				FileUtils.deleteFile(savePath);
				downloadGameMusic();
			}
			
			@Override
			public void onProgress() {
			    File file = new File(savePath);
                if (file.exists() && file.length() >= 1024) {
                    downloadListener.setLoadingProgressVisible(true);
                }
			}

			@Override
			public void onRetry() {
				downloadGameMusic();
			}

			
		});
        
        // With no custom URL, the server's per-game music is requested; otherwise the URL given to
        // setLoadingMusicPlayEnabled() is fetched directly.
        if (Utils.isEmpty(mMusicUrl)) {
            downloadListener.setRequestHandle(CocosProtocolController.downloadGameMusicFile(sRunningGameInfo.mGameVersionCode, sRunningGameInfo.mPackageName, sRunningGameInfo.mGameMode.getMode(), savePath, downloadListener));
        }
        else {
            downloadListener.setRequestHandle(CocosProtocolController.downloadFile(mMusicUrl, savePath, downloadListener));
        }
	}
	
	/**
	 * Check apk or game version.
	 * @return true, if the game needs to be downloaded
	 */
	private static boolean checkApkOrGameVersion() {
		// Compares the recorded game version in the game root against the version in the game
		// info.
		return checkApkOrGameVersion(sCurrentPluginApkPath, FileConstants.getGameRootPath(sRunningGameInfo.mPackageName) + "game_version.json", sRunningGameInfo.mGameVersion);
	}
	
	/**
	 * Check apk or game version.
	 *
	 * @param apkPath the apk path
	 * @param serverGameVersionFileName the server game version file name
	 * @param serverGameVersion the game version
	 * @return true, if the game needs to be downloaded
	 */
	private static boolean checkApkOrGameVersion(String apkPath, String serverGameVersionFileName, String serverGameVersion) {
		String packageName = sRunningGameInfo.mPackageName;
		
		File apkfile = new File(apkPath);
		File gameVersionFile = new File(serverGameVersionFileName);
		FileUtils.ensureDirExists(FileConstants.getGameRootPath(packageName));
		
		// Trace: if the stored version equals the server version and the package exists, it
		// returns false (nothing to download). If they are equal but the package is missing, it
		// returns true without wiping. A missing file, unreadable JSON or a different version all
		// fall through to the wipe.
		if (gameVersionFile.exists()) {
			JSONObject jsonObject = FileUtils.readJsonFile(gameVersionFile);
			if (jsonObject != null) {
				String versionName = jsonObject.optString("version");
				if (versionName != null && versionName.equals(serverGameVersion)) {
					if (apkfile.exists()) {
                        // Apk is up to date, jump out directly.
                    }
                    else {
                        return true;
                    }
                    return false;
				}
			}	
		}
		
		// Example: stored "1.2" and server "1.3" delete the game root, download dir, libs and
		// scene manifest, then record "1.3" before any download starts.
		FileUtils.deleteFile(FileConstants.getGameRootPath(packageName));
		FileUtils.deleteFile(FileConstants.getGameDownloadPath(packageName));
		FileUtils.deleteFile(FileConstants.getGameLibsPath(packageName));
		FileUtils.deleteFile(FileConstants.getSceneManifest(packageName));
		
		FileUtils.ensureDirExists(FileConstants.getGameRootPath(packageName));
		// Writing the new version now means later re-entries see a match and go to the
		// package-exists test instead of wiping again.
		FileUtils.writeStringToFile(FileConstants.getGameVersionFile(packageName), "{\"version\":\"" + serverGameVersion + "\"}");
		
		// The old package and any partial package download are removed, so the package-exists test
		// stays false until a new package is in place.
		FileUtils.removeFile(sCurrentPluginApkPath);
		FileUtils.removeFile(FileConstants.getPluginApkTempPath(packageName));
		
		return true;
	}
	
	/**
	 * Check bspatch lib exist.
	 *
	 * @return true, if successful
	 */
	private static boolean checkBspatchLibExist() {
	    String path = FileConstants.getPatchLibFile();
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Check engine lib exist.
	 *
	 * @param version the version
	 * @return true, if successful
	 */
	private static boolean checkEngineLibExist(String version) {
	    // A null or blank version is treated as missing.
	    if (version == null || version.trim().length() < 1) {
	        return false;
	    }
		// The version is lower-cased to match the name downloadEngineLib() saves under, so "V3"
		// and "v3" map to the same file.
		String strLibName = FileConstants.getDownloadDir() + "libcocos2dlua_" + version.toLowerCase() + ".so";
		File file = new File(strLibName);
		return file.exists();
	}
	
	/**
	 * Check if need to load scene manifest
	 *
	 * @return true, if need to download
	 */
	private static boolean checkSceneManifestNeedDownload() {
	    String sceneManifestPath = FileConstants.getSceneManifest(sRunningGameInfo.mPackageName);
		// Needed only for FULL_FOR_2X outside DEBUG builds, and only while the manifest file is
		// absent.
		if (sGameMode == GameModeEnum.FULL_FOR_2X.getMode() && !CocosPlayClientStub.DEBUG && !FileUtils.isExist(sceneManifestPath)) {
		    return true;
		}
		return false;
	}
	
	/**
	 * Download bspatch lib from server.
	 */
	private void downloadBspatchLib() {
		FileUtils.ensureDirExists(FileConstants.getLibsDir());
		
		String strFilePath = FileConstants.getDownloadDir() + "libbspatch.so";
		// A library already in the download dir is reused with no network request, and the chain
		// continues at once.
		if (new File(strFilePath).exists()) {
		    FileUtils.copyFile(strFilePath, FileConstants.getPatchLibFile());			
            processDownload(sRunningGameInfo.mEngineVersion);
		}
		else {
		    FileUtils.ensureDirExists(FileConstants.getDownloadDir());
			final String libDir = FileConstants.getDownloadDir();
			FileUtils.ensureDirExists(libDir);
			final String libName = "libbspatch.so";
			// Saved as a ".zip.temp" file. On success it is renamed to ".zip", unpacked into the
			// download dir, the zip is removed, and the unpacked library is copied to the patch
			// library path.
			final String savePath = libDir + libName + ".zip" + ".temp";
			FileDownloadListener.setCurrentResourceTag(libName);
			BIUtils.onDownloadBspatchLibraryEvent(CocosPlay.getRunningGamePackageName(), GameModeEnum.from(CocosPlay.getGameMode()));
			
			final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
			downloadListener.setShowLoadingViewEnabled(false);
			downloadListener.setDownloadCancelListener(this);
			downloadListener.setIListener(new IListener() {

				@Override
				public void onSuccess(File file) {
					String zipfile = libDir + libName + ".zip";
					FileUtils.renameFile(savePath, zipfile);
					ZipUtils.unpackZip(libDir, zipfile);
					FileUtils.removeFile(zipfile);
					
					String strFilePath = FileConstants.getDownloadDir() + "libbspatch.so";
					FileUtils.copyFile(strFilePath, FileConstants.getPatchLibFile());			
					processDownload(sRunningGameInfo.mEngineVersion);				
				}

				@Override
				public void onFailed() {
                  // The failure only shows the loading view and does not re-enter the chain;
                  // progress resumes only through a retry or a mobile-data confirmation.
                  downloadListener.setShowLoadingViewEnabled(true);
				}

				@Override
				public void onPlayGameInMobileNetwork() {
					downloadBspatchLib();
				}

				@Override
				public void onDownloadedSizeError(){
					downloadBspatchLib();
				}
				
				@Override
				public void onProgress() {			
				}
				
				@Override
				public void onRetry() {
					downloadBspatchLib();
				}
			});
			
			downloadListener.setRequestHandle(CocosProtocolController.downloadPatchLibraryFile(savePath, downloadListener));
		}
	}
	
	/**
	 * Download engine lib from server.
	 *
	 * @param version the version
	 * @param listener the listener
	 */
	private void downloadEngineLib(final String version, final IListener listener) {
	    // Lower-cased so the unpacked file matches the name checkEngineLibExist() looks for.
	    final String libName = "libcocos2dlua_" + version.toLowerCase() + ".so";
		FileDownloadListener.setCurrentResourceTag(libName);
		BIUtils.onDownloadLibraryEvent(sRunningGamePackageName, GameModeEnum.from(sGameMode), libName);
		final String libDir = FileConstants.getDownloadDir();
		FileUtils.ensureDirExists(libDir);
		final String savePath = libDir + libName + ".zip" + ".temp";
		
		final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
		downloadListener.setShowLoadingViewEnabled(false);
		downloadListener.setDownloadCancelListener(this);
		downloadListener.setIListener(new IListener() {

			@Override
			public void onSuccess(File file) {
				String zipfile = libDir + libName + ".zip";
				FileUtils.renameFile(savePath, zipfile);
				ZipUtils.unpackZip(libDir, zipfile);
				FileUtils.removeFile(zipfile);
			    // From checkValidEngineVersion() the listener's onSuccess starts
			    // processDownload(); from processDownload() the listener is null and the chain is
			    // re-entered directly. Either way it resumes after the unpack.
			    if (listener != null) {
			        listener.onSuccess(file);
			    }
			    else {
    				processDownload(sRunningGameInfo.mEngineVersion);
			    }
			}

			@Override
			public void onFailed() {
			    if (listener != null) {
                    listener.onFailed();
                }
				downloadListener.setShowLoadingViewEnabled(true);
			}

			@Override
			public void onPlayGameInMobileNetwork() {
			    // With a listener, a mobile-data prompt reports success without downloading.
			    // processDownload() then finds the library missing and downloads it again with a
			    // null listener, and from then on a prompt restarts the download.
			    if (listener != null) {
                    listener.onSuccess(null);
                }
			    else {
			        downloadEngineLib(version, listener);
			    }
			}

			
			@Override
			public void onDownloadedSizeError(){
				downloadEngineLib(version, listener);
			}
			
			@Override
			public void onProgress() {
			}

			@Override
			public void onRetry() {
				downloadEngineLib(version, listener);
			}
		});
		
		downloadListener.setRequestHandle(CocosProtocolController.downloadGameVmFile(version, savePath, downloadListener));
	}
	
	/**
	 * Download game apk from server.
	 *
	 * @param version the version
	 */
	private void downloadGame(final String version) {
		CKLog.d(TAG, "Start download game!");
		// If the loading dialog has been dismissed, the package download is silently skipped and
		// nothing further happens in this run.
		if (!CocosPlay.getLoadingDlg().isVisible()) {
			return;
		}
		final String packageName = sRunningGameInfo.mPackageName;
		
		BIUtils.onDownloadV2GameEvent(packageName, sRunningGameInfo.mGameMode);
		FileDownloadListener.setCurrentResourceTag("apk");
		FileUtils.ensureDirExists(FileConstants.getGameRootPath(packageName));
		// The package first lands at the temp path, so an interrupted download never replaces
		// sCurrentPluginApkPath.
		final String savePath = FileConstants.getPluginApkTempPath(packageName);
		
		final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
		downloadListener.setDownloadCancelListener(this);
		downloadListener.setIListener(new IListener() {

			@Override
			public void onSuccess(File file) {
				// Decompression zip package
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// FULL_FOR_2X packages are zips extracted into the game root; other modes
						// are renamed to the package path that checkApkOrGameVersion() tests on
						// later launches.
						if (sGameMode == GameModeEnum.FULL_FOR_2X.getMode()) {
							ZipUtils.unpackZip(FileConstants.getGameRootPath(sRunningGameInfo.mPackageName), savePath);
							FileUtils.removeFile(savePath);
						}
						else {
							FileUtils.renameFile(savePath, sCurrentPluginApkPath);
						}
						// The game is opened by a message to CocosPlay's handler, and only if the
						// loading dialog is still visible.
						if(CocosPlay.getLoadingDlg().isVisible()){
	                        CocosPlay.getMsgHandler()
	                                .sendEmptyMessage(CocosPlay.MSG_PROCESS_OPEN_GAME);
					}
					}
				});
				
				t.start();
				downloadListener.setShowLoadingViewEnabled(false);
			}

			@Override
			public void onFailed() {
				
			}

			@Override
			public void onPlayGameInMobileNetwork() {
				downloadGame(version);
			}

			@Override
			public void onDownloadedSizeError(){
				downloadGame(version);
			}
			
			@Override
			public void onProgress() {
				
			}

			@Override
			public void onRetry() {
				downloadGame(version);
			}

		});
		
		downloadListener.setRequestHandle(CocosProtocolController.downloadGameApkByPackageNameAndMode(
				packageName, 
				sGameMode, 
				savePath, 
				downloadListener));
	}
	
	/**
	 * Download the scene manifest json
	 */
	private void downloadSceneManifest() {
	    CKLog.d(TAG, "Start download SceneManifest!");
		final String packageName = sRunningGameInfo.mPackageName;
		final String sceneManifestPath = FileConstants.getSceneManifest(packageName);
		
		// Downloaded to ".temp" and renamed on success, so checkSceneManifestNeedDownload() never
		// sees a partial manifest.
		final String sceneManifestTemp = sceneManifestPath + ".temp";
		FileUtils.ensureDirExists(FileConstants.getGameAssetsPath(packageName));
		FileUtils.ensureDirExists(FileConstants.getGameDownloadPath(packageName));
		
		final FileDownloadListener downloadListener = new FileDownloadListener(sContext);
		downloadListener.setShowLoadingViewEnabled(false);
		downloadListener.setDownloadCancelListener(this);
		downloadListener.setIListener(new IListener() {

			@Override
			public void onSuccess(File file) {
			    FileUtils.renameFile(sceneManifestTemp, sceneManifestPath);
			    processDownload(sRunningGameInfo.mEngineVersion);
			}

			@Override
			public void onFailed() {	
			    // Like the other required downloads, a failure shows the loading view and waits
			    // for a retry.
			    downloadListener.setShowLoadingViewEnabled(true);
			}

			@Override
			public void onPlayGameInMobileNetwork() {
				downloadSceneManifest();
			}

			@Override
			public void onDownloadedSizeError(){
				downloadSceneManifest();
			}
			
			@Override
			public void onProgress() {
			}

			@Override
			public void onRetry() {
				downloadSceneManifest();
			}
		});
		
		CocosProtocolController.downloadGameResourceConfigFile(packageName, sRunningGameInfo.mGameVersionCode, sGameMode, sceneManifestTemp, downloadListener);
				
	}
	
	/**
	 * Check lib exist.
	 *
	 * @return true, if successful
	 */
	private static boolean checkLibExist() {
		// Returns true only if the game libs dir has at least one entry and the "libs/" dir under
		// the game root exists. On a fresh install both are absent, so it returns false and the
		// merge runs. It also creates the game libs dir as a side effect.
		boolean bRet = false;
		
		String path = FileConstants.getGameLibsPath(sRunningGameInfo.mPackageName);
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			bRet = (files != null && files.length > 0);
		}
		else {
			dir.mkdirs();
		}
		
		String strFileName = FileConstants.getGameRootPath(sRunningGameInfo.mPackageName) + "libs/";
		dir = new File(strFileName);
		if (!dir.exists()) {
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Merge patch file.
	 *
	 * @param version the version
	 */
	private static void mergePatchFile(String version) {
		String strRootPath = FileConstants.getGameRootPath(sRunningGameInfo.mPackageName);
		String strLibsPath = strRootPath + "libs/";
		File libsDir = new File(strLibsPath);
		if (!libsDir.exists()) {
			libsDir.mkdirs();
		}
		
        // If "libs/" is empty, the package's native libraries are extracted into it first, so the
        // merge has input.
        File[] files = libsDir.listFiles();
        if (!(files != null && files.length >= 1)) {
            ZipUtils.unZipLibrary(sCurrentPluginApkPath, strLibsPath);
        }
		
        files = libsDir.listFiles();
		if (files != null && files.length >= 1) {
			String strGameLibPath = FileConstants.getGameLibsPath(sRunningGameInfo.mPackageName);
			FileUtils.ensureDirExists(strGameLibPath);
			
			String engineLibPath = FileConstants.getDownloadDir() + "libcocos2dlua_" + version.toLowerCase() + ".so";
			// Files ending in ".patch" are applied to the engine library to produce a game
			// library; every other file is copied unchanged into the game libs dir.
			for (File f : files) {
				String filePath = f.getAbsolutePath();
				if (filePath.endsWith(".patch")) {
					CKLog.d(TAG, "patch=" + filePath);
					mergeGameLibPatch(engineLibPath, filePath);
					CKLog.d(TAG, "merge complete");
				}
				else {
					String fileseparator = "/";
					String fileName = FileUtils.getFileName(filePath);
					String dest = strGameLibPath + fileseparator + fileName;
					FileUtils.copyFile(filePath, dest);
				}
			}
		}
	}
	
	/**
	 * Merge game lib patch.
	 *
	 * @param engineLibPath the engine lib path
	 * @param patchPath the patch path
	 */
	private static void mergeGameLibPatch(String engineLibPath, String patchPath) {
		File file = new File(patchPath);
		if (!file.exists()) {
		    CKLog.d(TAG, "patchFile not exist");
			return;
		}
		
		String name = file.getName();
		// The output name is the patch name up to its first dot plus ".so"; for example,
		// "libgame.v2.patch" becomes "libgame.so".
		int posSuffix = name.indexOf(".");
		name = name.substring(0, posSuffix);
		name += ".so";
		String strGameLibDir = FileConstants.getGameLibsPath(sRunningGameInfo.mPackageName);
		String strDest = strGameLibDir + File.separator + name;
		file = new File(strDest);
		// An existing output library is kept, so repeating the merge on a later launch does no
		// work.
		if (file.exists()) {
		    CKLog.d(TAG, "lib has been exist");
		    
			return;
		}
		
		CKLog.d(TAG, "apply merge patch");
		Utils.applyPatch(engineLibPath, strDest, patchPath);
	}
	
	/**
	 * Process open game.
	 *
	 * @param version the version
	 */
	private void processOpenGame(final String version) {
		// Merging can be slow, so it runs on a worker thread and the listener is posted back to
		// the main thread. When the libraries already exist, the listener is called directly on
		// the current thread.
		if (!checkLibExist()) {
			try {
                mThreadDownload = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mergePatchFile(version);
				
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onCallBack(true);
                            }
				                
                        });
                    }
			    });
				
                mThreadDownload.start();
			} catch (Exception e) {
			}
		}
		else {
			mListener.onCallBack(true);
		}
		// Loading music stops 2000 ms after opening starts, even if the merge is still running.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				CocosPlayMedia.instance().stop();
			}
			
		}, 2000);
		
		// Clears the flags at once, so the next game must set music and background again. The
		// merge does not depend on these flags.
		reset();
	}
	
	/**
	 * Sets the loading music play enabled.
	 *
	 * @param bEnable the enable
	 * @param musicUrl the music url
	 */
	public void setLoadingMusicPlayEnabled(boolean bEnable, String musicUrl) {
		// Must be called before start(), since start() keeps these values and they are cleared
		// again after the game opens.
		mbEnableMusicPlay = bEnable;
		mMusicUrl = musicUrl;
	}

	/**
	 * Sets the loading bg show enabled.
	 *
	 * @param bEnable the new loading bg show enabled
	 */
	public void setLoadingBgShowEnabled(boolean bEnable) {
		mbEnableBgShow = bEnable;
	}

	@Override
	public void onCancel() {
		// Clears the run flags and stops the loading music before interrupting any merge thread.
		reset();
		CocosPlayMedia.instance().stop();
		if (mThreadDownload != null) {
		    try {
	            // The reference is cleared after the interrupt, so a later cancel does not touch
	            // the old thread.
	            this.mThreadDownload.interrupt();
	            this.mThreadDownload = null;
	        } catch (Exception e) {
	        }
		}
	}

}
