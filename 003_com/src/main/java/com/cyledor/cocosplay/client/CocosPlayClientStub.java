/*
 * Holds game threads that ask for a missing asset file until the scene package containing it has
 * been downloaded and unzipped, using static state shared by the render thread, other game
 * threads, the main thread and an unzip worker. A caller enters through
 * updateAssetsAndReturnFullPath, which picks the GL or normal path and then blocks in
 * updateAssetsByDownload. The main-looper handler runs downloadSceneCpk for DOWNLOAD_RES; on
 * success the listener renames the temp file and unzipFiles releases the waiting thread and starts
 * the next silent download. The GL thread is blocked and released through reflective calls to
 * lockGLThread/unLockGLThread, while normal threads wait on a monitor. init must run first, since
 * sContext drives the network check and the reflection.
 */
package com.cyledor.cocosplay.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.cyledor.cocosplay.CocosPlay;
import com.cyledor.cocosplay.CocosPlaySilentDownloader;
import com.cyledor.cocosplay.DownloadRequestHandle;
import com.cyledor.cocosplay.GameActivity;
import com.cyledor.cocosplay.floatwindow.DialogView;
import com.cyledor.cocosplay.floatwindow.SuspensionWindow;
import com.cyledor.cocosplay.protocol.CocosProtocolController;
import com.cyledor.cocosplay.protocol.FileDownloadListener;
import com.cyledor.cocosplay.protocol.GameModeEnum;
import com.cyledor.cocosplay.utils.BIUtils;
import com.cyledor.cocosplay.utils.CKLog;
import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.Utils;
import com.cyledor.cocosplay.utils.ZipUtils;
import com.cyledor.cocosplay.utils.xml.XMLArray;
import com.cyledor.cocosplay.utils.xml.XMLObject;
import com.cyledor.cocosplay.utils.xml.XMLParser;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class CocosPlayClientStub {

	public static String TAG = "CocosPlayClientStub";

	public static boolean DEBUG = false;

	private static Context sContext;

	/**
	 * Handler message codes, 100 to 103 in order.
	 */
	private static final int DOWNLOAD_RES = 100;
	private static final int SHOW_DEMO_ENDED = DOWNLOAD_RES + 1;
	private static final int SHOW_LOADING = SHOW_DEMO_ENDED + 1;
	private static final int HIDE_LOADING = SHOW_LOADING + 1;

	/**
	 * Monitor for waiting on sIsNeedLock; it is always cleared inside this block, followed by
	 * notifyAll.
	 */
	private static final Object sLock = new Object();
	/**
	 * Normal threads wait on this monitor until sNormalThreadDownloadResName becomes empty.
	 */
	private static final Object sNormalThreadLock = new Object();
	private static boolean sIsNeedLock = false;
	/**
	 * False while a caller waits for its package; the GL wait loop keeps running until the unzip
	 * worker sets it back to true.
	 */
	private static boolean sIsUnzipDone = true;
	private static boolean sIsGLThread = false;
	private static boolean sIsDemoEnded = false;
	private static boolean sIsPaused = false;
	private static boolean sIsResumed = false;
	/**
	 * True while a GL-thread request is in progress; normal callers wait on sGLThreadRunningLock
	 * until it is cleared.
	 */
	private static boolean sIsGLThreadRunning = false;

	private final static Object sGLThreadRunningLock = new Object();
	/**
	 * Set when a caller asks for a file and cleared once it passes the sIsNeedLock wait; while it
	 * is set, the unzip worker does not start the next silent download.
	 */
	private static boolean sIsInserted = false;
	private static boolean sIsDestroyed = false;

	/**
	 * Scene package names the normal thread and the GL thread are waiting for; an empty string
	 * means no waiter.
	 */
	private static String sNormalThreadDownloadResName = "";
	private static String sGlThreadDownloadResName = "";

	static SuspensionWindow sDialog;

    /**
     * Parsed scene manifest, read only while it is still null.
     */
    private static XMLArray sSceneArray;
	static String sPackageName;
	static String sResPath;
	/**
	 * Maps each resource path of the form "assets/..." to the name of the scene package that
	 * contains it.
	 */
	private static HashMap<String, String> sAssetsSceneInfo;

    /**
     * Bound to the main looper so that dialogs and loading UI are touched only on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message message) {
            super.handleMessage(message);
            // Null for the sendEmptyMessage codes; only DOWNLOAD_RES and SHOW_DEMO_ENDED carry a
            // context.
            final Context context = (Context) message.obj;
            if (message.what == DOWNLOAD_RES) {
                if (DEBUG) {
                    // In DEBUG no download takes place; the package file is unzipped directly from
                    // its expected location.
                    unzipFiles(sPackageName, sResPath);
                } else {
                    if (needShowNetworkDlg()) {
                        // 3: mobile network prompt dialog
                        sDialog = CocosPlay.showCommonDlg (
                                3,
                                new DialogView.OnButtonClickListener() {

                                    @Override
                                    public void onBtnRightClick(View view) {
                                        // Recording consent makes needShowNetworkDlg return false
                                        // for later downloads.
                                        CocosPlay.setDownloadingInMobileNetworkEnabled(true);
                                        downloadSceneCpk(context, sPackageName, sResPath);
                                    }

                                    @Override
                                    public void onBtnLeftClick(View view) {
                                        // Declining ends the process only while the loading dialog
                                        // is visible; otherwise the dialog just closes and no
                                        // download is started.
                                        if (CocosPlay.getLoadingDlg().isVisible()) {
                                            Utils.killMyProcess();
                                        }
                                    }
                                }
                        );
                    } else {
                        downloadSceneCpk(context, sPackageName, sResPath);
                    }
                }
            } else if (message.what == SHOW_DEMO_ENDED) {
                showDemoEndedTip(context);
            } else if (message.what == SHOW_LOADING) {
                CocosPlaySilentDownloader.showUI();
                if (needShowNetworkDlg() && sDialog != null) {
                    // Hides and then shows the existing network dialog again after the loading UI
                    // has been shown. Before the first DOWNLOAD_RES there is none yet.
                    sDialog.hide();
                    sDialog.show();
                }
            } else if (message.what == HIDE_LOADING) {
                CocosPlaySilentDownloader.hideUI();
            }
        }
    };

	/**
	 * Reuses the context stored by an earlier two-argument init, which is null before the first
	 * one.
	 */
	public static void init(final String packageName) {
		init(sContext, packageName);
	}

	public static void init(final Context context, final String packageName) {
		sContext = context;
		sPackageName = packageName;

		sIsUnzipDone = true;
		sIsPaused = false;
		sIsResumed = false;
		sIsDemoEnded = false;
		sIsDestroyed = false;

		// Only FULL_FOR_2X mode builds the scene map up front, which also hands the scene list to
		// the silent downloader.
		if(CocosPlay.getGameMode() == GameModeEnum.FULL_FOR_2X.getMode()) {
			getAssetsSceneInfo(sPackageName);
		}
	}
	public static String getCAppID(){
		return CocosPlay.getCAppID();
	}


	/**
	 * sIsDestroyed stops the unzip worker from chaining further silent downloads, and the
	 * in-flight request is cancelled.
	 */
	public static void destroy() {
		sContext = null;
		sPackageName = "";

		sIsUnzipDone = true;
		sIsPaused = false;
		sIsResumed = false;
		sIsDemoEnded = false;
		sIsDestroyed = true;

        if (CocosPlaySilentDownloader.getCurrentRequestHandle() != null) {
            CocosPlaySilentDownloader.getCurrentRequestHandle().cancel(true);
        }
    }

	public static void showLoadingDlg() {
		handler.sendEmptyMessage(SHOW_LOADING);
	}

	public static void hideLoadingDlg() {
		handler.sendEmptyMessage(HIDE_LOADING);
	}

	/**
	 * True only on a mobile connection when mobile downloads are not yet allowed and the prompt is
	 * enabled.
	 */
	static boolean needShowNetworkDlg() {
		if (Utils.getAPNType(sContext) == Utils.TYPE_MOBILE
				&& !CocosPlay.isDownloadingInMobileNetwork()
				&& CocosPlay.getNetworkStatusPromptEnabled()) {
			return true;
		}

		return false;
	}
	/**
	 * Returns the cached map when it is non-empty; otherwise it rebuilds the map, so a failed or
	 * empty manifest is read again on the next call. Example: scene "s1" with res ["assets/a.png",
	 * "assets/b.png"] maps both paths to "s1" and gives the silent downloader the path "a.png" for
	 * "s1".
	 */
	private static HashMap<String, String> getAssetsSceneInfo(String packageName) {
		if(sAssetsSceneInfo != null && sAssetsSceneInfo.size() > 0) {
			return sAssetsSceneInfo;
		}

		if(sSceneArray == null) {
			XMLParser.initXMLParser(sContext, "scene_list", "scene", "res");
			sSceneArray = XMLParser.readXmlArrayFile(FileConstants.getSceneManifest(packageName));		}

		sAssetsSceneInfo = new HashMap<String, String>();

		// A missing manifest yields an empty map, so every lookup returns null and no download is
		// started.
		if(sSceneArray == null){
			CKLog.e(TAG,"scene info is not valid");
			return sAssetsSceneInfo;
		}
		Vector<String> cpkSceneNames =new Vector<String>();
		Map<String,String> cpkScenePaths =new HashMap<String,String>();
		for (int i = 0; i < sSceneArray.length(); i++ ) {
			// A malformed entry is skipped; entries before and after it are still added.
			try {
				//root xml scene_list
				XMLObject xmlObject = sSceneArray.getXMLObject(i);
				String sceneName = xmlObject.optString("name");
				XMLArray xmlArray = xmlObject.getXMLArray("res");
                cpkSceneNames.add(sceneName);
                CKLog.e(TAG, "======!!!!!!"+sceneName);
				// The scene's first res entry, with "assets/" removed, is the path the silent
				// downloader requests for that scene.
				cpkScenePaths.put(sceneName,xmlArray.getString(0).replace("assets/", ""));
				for(int j= 0;j<xmlArray.length();j++) {
					sAssetsSceneInfo.put(xmlArray.getString(j), sceneName);
				}
			}catch (Exception e) {
                e.printStackTrace();
            }
		}
        CocosPlaySilentDownloader.initCpkSceneInfo(cpkSceneNames, cpkScenePaths);
        return sAssetsSceneInfo;
    }
	/**
	 * Reports true for a file on disk or, in FULL_FOR_2X mode, for a file that some scene package
	 * contains and can therefore be fetched. Example: a missing file whose key "assets/img/a.png"
	 * is in the map returns true.
	 */
	public static boolean fileExists(final String packageName, String fullPath) {
		if(FileUtils.isExist(fullPath)) {
			return true;
		}if(CocosPlay.getGameMode() == GameModeEnum.FULL_FOR_2X.getMode()) {
				// Swaps the game root for "assets/" to build the map key, for example root +
				// "img/a.png" becomes "assets/img/a.png".
				String resPath = fullPath.replace(getGameRoot(packageName), "assets/");
				String sceneName = getAssetsSceneInfo(packageName).get(resPath);
				if(TextUtils.isEmpty(sceneName)) {
					return false;
				}
				return true;
    	}
        return false;
    }

	public static String getGameRoot(final String packageName) {
		return FileConstants.getGameAssetsPath(packageName);
	}

	/**
	 * Posts DOWNLOAD_RES, which unzips in DEBUG mode, then always blocks through the GL lock,
	 * whichever thread is calling.
	 */
	private static String updateAssetsByDebug(final Activity activity, final String packageName, final String fullPath) {
		final String resPath = fullPath.replace(getGameRoot(packageName), "assets/");

		sPackageName = packageName;
		sResPath = resPath;

        CKLog.e(TAG, "unzipping search for  ( " + resPath + ")");

        Message message = new Message();
        message.what = DOWNLOAD_RES;
        message.obj = activity;

        handler.sendMessage(message);
		sIsGLThread = true;
		lock();

        CKLog.e(TAG, "update assets ended!");
        return fullPath;
    }

	private static String updateAssetsByDownload(final Activity activity, final String packageName, final String fullPath,final boolean isGLThread) {
        // Shown before any waiting, so the loading UI is visible while the caller is blocked.
        handler.sendEmptyMessage(SHOW_LOADING);

        // sIsNeedLock is true while downloadSceneCpk or the unzip worker is running. Wait until
        // one of them clears it under sLock and notifies.
        if (sIsNeedLock) {
			synchronized (sLock) {
				try {
                    CKLog.e("jdoe","jdoe purpose block thread, cause by downloadSceneCpk or unzipFiles is running");
					while (sIsNeedLock) {
						sLock.wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reset after waiting out an earlier download or unzip, before this request sets up
			// its own wait.
			sIsUnzipDone = true;
        }
		// Lets the unzip worker resume chaining silent downloads after this request.
		sIsInserted = false;
        // An unzip that finished during the wait above may already have produced the file.
        if(FileUtils.isExist(fullPath)) {
            handler.sendEmptyMessage(HIDE_LOADING);
            return fullPath;
        }
        CKLog.e("jdoe","jdoe purpose block GL thread");
        CKLog.e("jdoe","resPath = "+fullPath.replace(getGameRoot(packageName), "assets/"));
        // Null when no scene package lists this path.
        String cpkName=getAssetsSceneInfo(sPackageName).get(fullPath.replace(getGameRoot(packageName), "assets/"));
        // When insertDownloadQueue returns true, the current request is cancelled and the
        // downloading flag cleared so downloadSceneCpk does not return early, and this package is
        // requested at once.
        if(CocosPlaySilentDownloader.insertDownloadQueue(cpkName)){
            if (CocosPlaySilentDownloader.getCurrentRequestHandle() != null) {
                CocosPlaySilentDownloader.getCurrentRequestHandle().cancel(true);
            }
            CocosPlaySilentDownloader.setDownloading(false);
            silentDownloadAssets(activity,packageName,fullPath);
        }else{
            // Otherwise the package is requested only when the download index has reached the
            // number of scene packages; before that, it is left to the silent download queue.
            if(CocosPlaySilentDownloader.getDownLoadingIndex() >= CocosPlaySilentDownloader.getCpkSceneNamesSize())
                silentDownloadAssets(activity,packageName,fullPath);
            //跟随原来处理； 强制下载
        }
        CocosPlaySilentDownloader.setLockedCpkName(cpkName);
        CKLog.i("jdoe","LockCpkName = "+CocosPlaySilentDownloader.getLockedCpkName());
        if(CocosPlaySilentDownloader.getLockedCpkName() == null){//已加载完，跳出
                handler.sendEmptyMessage(HIDE_LOADING);
                return fullPath;
        }
        // The unzip worker compares these names with the package it just unpacked to decide which
        // thread to release.
        if (isGLThread) {
            sGlThreadDownloadResName = cpkName;
            CKLog.d("jdoe","isGLThread updateAssets cpkName = "+cpkName);
        }else{
            sNormalThreadDownloadResName = cpkName;
            CKLog.d("jdoe","isNormalThread updateAssets cpkName = "+cpkName);
        }

        // Cleared before blocking so that the loop below can tell a release caused by pause or
        // resume apart from one caused by a finished unzip.
        sIsUnzipDone = false;

        // A normal thread waits on sNormalThreadLock here; a GL thread calls lockGLThread through
        // reflection.
        lock();

        while (true) {
			// Each pass runs after a GL lock returns: if the unzip is still not done, the release
			// came from setPaused or setResumed, so the renderer is paused or resumed and the
			// thread locks again.
			if (!sIsUnzipDone && isGLThread) {
				if (sIsPaused) {
					pause();

					if (!sIsUnzipDone) {
						CKLog.w("jdoe Thread", "pause(): " + Thread.currentThread().getName());
						lockGLThread();
					}
				}

				if (sIsResumed) {
					resume();

					// Both flags are cleared so that the next release is not read as another
					// resume.
					sIsPaused = sIsResumed = false;

					if (!sIsUnzipDone) {
						CKLog.w("jdoe Thread", "resume(): " + Thread.currentThread().getName());
						lockGLThread();
					}
				}
			} else {
				break;
			}
            CKLog.e("jdoe", "updateassets while");
		}

        CKLog.e(TAG, "update assets ended!");

        CKLog.e("jdoe", "jdoe release block GL thread");
        if (isGLThread) {
            // Lets normal callers blocked in updateAssetsAndReturnFullPath go ahead.
            sIsGLThreadRunning = false;

			synchronized (sGLThreadRunningLock) {
				sGLThreadRunningLock.notifyAll();
			}
        }

		handler.sendEmptyMessage(HIDE_LOADING);
		return fullPath;
    }

	/**
	 * A thread counts as the GL thread only if its name contains "GL"; every other thread waits
	 * until no GL request is in progress.
	 */
	public static String updateAssetsAndReturnFullPath(final Activity activity, final String packageName, final String fullPath) {
		if(FileUtils.isExist(fullPath)) {
			return fullPath;
		}
		
		if (DEBUG) {
			return updateAssetsByDebug(activity, packageName, fullPath);
		} else {
			CKLog.w("jdoe Thread", "updateAssetsAndReturnFullPath: " + Thread.currentThread().getName());
			sIsInserted = true;
			if (Thread.currentThread().getName().contains("GL")) {
				sIsGLThread = true;

				sIsGLThreadRunning = true;
			} else {
				sIsGLThread = false;
				synchronized (sGLThreadRunningLock) {
					while (sIsGLThreadRunning) {
						try {
                            // SHOW_LOADING is sent again on each pass, and each wake-up is
                            // followed by a 500 ms sleep before the flag is checked again.
                            handler.sendEmptyMessage(SHOW_LOADING);
							sGLThreadRunningLock.wait();
                            Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			return updateAssetsByDownload(activity, packageName, fullPath, sIsGLThread);
		}
	}
	/**
	 * Returns true at once for a file that exists; otherwise it posts DOWNLOAD_RES and returns
	 * false without waiting. It also overwrites the shared sPackageName/sResPath that the handler
	 * and retry callbacks read.
	 */
	public static boolean silentDownloadAssets(final Activity activity, final String packageName, final String fullPath) {
		if(FileUtils.isExist(fullPath)) {
			return true;
		}
        String resPath = fullPath.replace(getGameRoot(packageName), "assets/");

        sPackageName = packageName;
        sResPath = resPath;

        Message message = new Message();
        message.what = DOWNLOAD_RES;
        message.obj = activity;

        handler.sendMessage(message);

        return false;
    }

	/**
	 * Runs on the main thread through the handler or the listener callbacks. It returns early
	 * while a download is marked active, and it holds sIsNeedLock true from the lookup until the
	 * request has been issued.
	 */
	static void downloadSceneCpk(final Context context, final String packageName, final String resPath) {

        if(CocosPlaySilentDownloader.isDownloading()) {
            CKLog.e("jdoe","===downloadSceneCpk===isDownloading"+resPath);
            return;
         }
		sIsNeedLock = true;
		CKLog.d("jdoe","downloadSceneCpk resPath = "+resPath);
		final String cpkName = getAssetsSceneInfo(packageName).get(resPath);
		// An unknown resource releases any waiter in updateAssetsByDownload without starting a
		// download.
		if (TextUtils.isEmpty(cpkName)) {
			synchronized (sLock) {
				sIsNeedLock = false;
				sLock.notifyAll();
			}
			return;
		}
		final String cpkPath = FileConstants.getSceneCpk(packageName, cpkName);
        // The download is written to a ".temp" file and renamed only on success, so cpkPath holds
        // only a complete package.
        final String cpkPathTemp = cpkPath + ".temp";
		final FileDownloadListener downloadListener = new FileDownloadListener(context);

		downloadListener.setShowLoadingViewEnabled(false);
		downloadListener.setIListener(new FileDownloadListener.IListener() {

			@Override
			public void onSuccess(File file) {
                FileUtils.renameFile(cpkPathTemp, cpkPath);
                unzipFiles(packageName, resPath);
			}

			@Override
			public void onRetry() {
				// Retries use the current sPackageName/sResPath, which may by now name a different
				// resource than the one that was requested.
				downloadSceneCpk(context, sPackageName, sResPath);
			}

			@Override
			public void onPlayGameInMobileNetwork() {
                CocosPlaySilentDownloader.setDownloading(false);
				downloadSceneCpk(context, sPackageName, sResPath);
			}

			@Override
			public void onProgress() {
			}

			@Override
			public void onFailed() {
				// Clearing the flag keeps the next downloadSceneCpk from being rejected as already
				// downloading.
				downloadListener.setShowLoadingViewEnabled(true);
                CocosPlaySilentDownloader.setDownloading(false);
			}

			@Override
			public void onDownloadedSizeError() {
				downloadSceneCpk(context, sPackageName, sResPath);
			}
		});
        DownloadRequestHandle requestHandle = CocosProtocolController.downloadScenePackageByResource(resPath, packageName, CocosPlay.getGameVersionCode(), CocosPlay.getGameMode(), cpkPathTemp , downloadListener);
		CocosPlaySilentDownloader.setCurrentRequestHandle(requestHandle);
        downloadListener.setRequestHandle(requestHandle);

		CKLog.d("jdoe", "*silent*=====updateAssetsAndReturnFullPath=====sIsDownloading=====true");
		CKLog.d("jdoe", "*silent*=====updateAssetsAndReturnFullPath=====" + FileConstants.getSceneCpk(packageName, cpkName));
        CocosPlaySilentDownloader.setDownloading(true);
        synchronized (sLock) {
        	sIsNeedLock = false;
        	sLock.notifyAll();
        }
	}

    /**
     * Unpacks on a new thread, then releases any thread waiting for this package and advances the
     * silent download index.
     */
    static void unzipFiles(final String packageName, final String resPath) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                sIsNeedLock = true;
                CKLog.e("jdoe", "unzip started");
                // When the name is null, the package is not unpacked, but the release and chaining
                // steps below still run.
                String cpkName = getAssetsSceneInfo(packageName).get(resPath);
                if (TextUtils.isEmpty(cpkName)) {
                    CKLog.e(TAG, "Could not find the res: " + resPath);
                }else {
                    CKLog.e("jdoe", "unzipping ( " + packageName + ", " + cpkName + ")");

                    final String cpkPath = FileConstants.getSceneCpk(packageName, cpkName);

                    ZipUtils.unpackZip(FileConstants.getGameAssetsPath(packageName), cpkPath);

                    // The package file is deleted after unpacking, except in DEBUG.
                    if (!DEBUG) {
                        FileUtils.removeFile(cpkPath);
                    }
                }
                CKLog.e("jdoe", "unzip done");
                if (!DEBUG) {
					// The event's last argument is false when the loading dialog is visible and
					// true otherwise.
					if(CocosPlay.getLoadingDlg().isVisible()){
						BIUtils.onDownloadSceneResEvent(packageName, cpkName, false);
					}else{
						BIUtils.onDownloadSceneResEvent(packageName, cpkName, true);
					}
                }
                String locked = CocosPlaySilentDownloader.getLockedCpkName();
                // Releases only when the unpacked package is the one a caller locked, or always in
                // DEBUG.
                if(DEBUG||(locked!=null&&locked.equals(cpkName))){
                    handler.sendEmptyMessage(HIDE_LOADING);
                    CKLog.i("jdoe","unLockCpkName = "+cpkName);
                    sIsUnzipDone = true;
                    if (sGlThreadDownloadResName.equals(cpkName)) {
                        // A paused GL thread is not released here; setResumed releases it later.
                        if (!sIsPaused) {
                            unlockGLThread();
                            CKLog.d("jdoe","unzipFile: unlockGLthread");
                        }
                    }else if (sNormalThreadDownloadResName.equals(cpkName)){
                        unlockThread();
                        CKLog.d("jdoe","unzipFile: unlockNormalthread");
                    }
                }
                // Releases a normal thread waiting on this package even when it is not the locked
                // package, and the GL thread too if it waits on the same one, clearing the GL
                // name.
                if (sNormalThreadDownloadResName.equals(cpkName)){
                    if (sGlThreadDownloadResName.equals(cpkName)) {
                        CKLog.d("jdoe","cpkName.equals(sGlThreadDownloadResName)");
                        if (!sIsPaused) {
                            unlockGLThread();
                            sGlThreadDownloadResName = "";
                        }
                    }
                    CKLog.d("jdoe","cpkName.equals(sNormalThreadDownloadResName)");
                    unlockThread();
                }
                // a normal thread is still waiting for its package
                if(!sNormalThreadDownloadResName.equals("")){
                    handler.sendEmptyMessage(SHOW_LOADING);
                }
                if(!DEBUG) {
                    CocosPlaySilentDownloader.setDownloading(false);
                    // Moves to the next scene; once the index passes the last scene, the worker
                    // frees sLock and stops without chaining.
                    CocosPlaySilentDownloader.setDownLoadingIndex(CocosPlaySilentDownloader.getDownLoadingIndex() + 1);
                    if (CocosPlaySilentDownloader.getDownLoadingIndex() >= CocosPlaySilentDownloader.getCpkSceneNamesSize()) {
                        synchronized (sLock){
                            sIsNeedLock = false;
                            sLock.notifyAll();
                        }
                        return;
                    }
                    // Chains the next silent download unless a caller inserted a request or
                    // destroy has run.
                    if(!sIsInserted&&!sIsDestroyed) {

                        CocosPlaySilentDownloader.silentDownload();
                    }
                }
                synchronized (sLock) {
                    sIsNeedLock = false;
                    sLock.notifyAll();
                }

            }
        })).start();
    }

	/**
	 * Shows the tip on the main thread, sets the flag that makes setPaused and setResumed do
	 * nothing, and locks the GL thread.
	 */
	public static void notifyDemoEnded(Activity activity) {
		Message message = new Message();
		message.what = SHOW_DEMO_ENDED;
		message.obj = activity;

		handler.sendMessage(message);

		sIsDemoEnded = true;

		invokeGLMethods("lockGLThread");
	}

	static void showDemoEndedTip(Context context) {
        // 4: demo ended dialog
        CocosPlay.showCommonDlg (4);
		CKLog.e(TAG, "qrs@ showDemoEndedTip...");
	}

	/**
	 * Chooses the lock from sIsGLThread, the flag set by the most recent request, not from the
	 * thread that is actually calling.
	 */
	private static void lock() {
		if (sIsGLThread) {
			lockGLThread();
		} else {
			lockThread();
		}
	}

	private static void lockGLThread() {
		String threadName = Thread.currentThread().getName();
        CKLog.e("jdoe","lock threadName = "+threadName);
		invokeGLMethods("lockGLThread");
	}

	private static void lockThread() {
        CKLog.e("jdoe","not glthread call lock");
        synchronized (sNormalThreadLock) {
			try {
                CKLog.e("jdoe","lockThread!!!!!");
				// Loops until unlockThread clears the name, so wake-ups for other reasons do not
				// release the thread.
				while (!sNormalThreadDownloadResName.equals("")) {
					sNormalThreadLock.wait();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void unlockGLThread() {
        String threadName = Thread.currentThread().getName();
        CKLog.e("jdoe","unlock threadName = "+threadName);
		invokeGLMethods("unLockGLThread");
	}

	private static void unlockThread() {
        CKLog.e("jdoe","unlockThread!!!!!");
        synchronized (sNormalThreadLock) {
			sNormalThreadDownloadResName ="";
			sNormalThreadLock.notifyAll();
		}
	}

	/**
	 * Loads the class through the plugin class loader when the context is a GameActivity and calls
	 * a static no-argument method. Any exception is printed and swallowed, so a missing class or
	 * method makes lock and unlock do nothing.
	 */
	private static void invokeGLMethods(String methodName) {
		if (sContext != null) {
			ClassLoader classLoader = null;

			if (sContext instanceof GameActivity) {
				classLoader = ((GameActivity) sContext).getPluginClassLoader();
			} else {
				classLoader = sContext.getClassLoader();
			}

			try {
				Class<?> c = Class.forName("android.opengl.GLSurfaceViewEx", true, classLoader);
				Method method = c.getMethod(methodName);
				method.setAccessible(true);

				method.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only while the loading dialog is visible and the demo has not ended. Releasing the GL
	 * thread lets the wait loop see sIsPaused, pause the renderer and lock again.
	 */
	public static void setPaused(boolean paused) {
        String threadName = Thread.currentThread().getName();
        CKLog.e("jdoe","setPaused threadName = "+threadName);
        if (!CocosPlay.getLoadingDlg().isVisible() || sIsDemoEnded) {
			return;
		}

		sIsPaused = paused;

		unlockGLThread();
	}

	public static void setResumed(boolean resumed) {
        String threadName = Thread.currentThread().getName();
        CKLog.e("jdoe","setResumed threadName = "+threadName);
        // Does nothing unless a pause was recorded first.
        if (!sIsPaused || sIsDemoEnded) {
			return;
		}

		sIsResumed = resumed;
		sIsPaused = false;

		unlockGLThread();
	}

	private static void resume() {
		invokeGLFieldMethods("handleOnResume");
	}

	public static void pause() {
		invokeGLFieldMethods("handleOnPause");
	}

	/**
	 * Reads the surface view from a field, then the renderer from that view, and calls the named
	 * no-argument method on the renderer.
	 */
	private static void invokeGLFieldMethods(String methodName) {
		if (sContext != null) {
			ClassLoader classLoader = null;
			Object object = null;

			if (sContext instanceof GameActivity) {
				classLoader = ((GameActivity) sContext).getPluginClassLoader();
			} else {
				classLoader = sContext.getClassLoader();
			}

			try {
				Class<?> c = Class.forName("org.cocos2dx.lib.Cocos2dxGLSurfaceView", true, classLoader);
				Field field = c.getDeclaredField("mCocos2dxGLSurfaceView");
				field.setAccessible(true);

				// The null target reads mCocos2dxGLSurfaceView as a static field; an instance
				// field would throw here, and the exception would be swallowed below.
				Object mCocos2dxGLSurfaceView = field.get(object);

				field = c.getDeclaredField("mCocos2dxRenderer");
				field.setAccessible(true);

				object = field.get(mCocos2dxGLSurfaceView);

				c = Class.forName("org.cocos2dx.lib.Cocos2dxRenderer", true, classLoader);
				Method method = c.getMethod(methodName);
				method.setAccessible(true);

				method.invoke(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
