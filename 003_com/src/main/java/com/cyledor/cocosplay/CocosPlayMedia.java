/*
 * Keeps one shared MediaPlayer for game background music, creating it lazily. play picks a
 * root-level music file if one exists, otherwise the game's own file, then prepares it
 * synchronously and loops it. mReady records that the source is prepared, and pause and resume act
 * only when it is set. mPause records a pause made here, so isPlaying still reports true while
 * paused. stop releases the player, and the next play recreates it through lazyInit.
 */
package com.cyledor.cocosplay;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cyledor.cocosplay.utils.FileConstants;
import com.cyledor.cocosplay.utils.FileUtils;
import com.cyledor.cocosplay.utils.TryCloseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 播放游戏背景音乐类, 单例， 游戏均使用这个实例
 */
public class CocosPlayMedia {

	public static String TAG = "CocosPlayMedia";

	private MediaPlayer mMediaPlayer;
	private boolean mPause = false;
	private boolean mReady = false;

	private static CocosPlayMedia _instance;

	/**
	 * The first call constructs the instance, and that also creates the MediaPlayer.
	 */
	public static CocosPlayMedia instance() {
		if (null == _instance) {
			_instance = new CocosPlayMedia();
		}
		return _instance;
	}

	private CocosPlayMedia() {
		lazyInit();
	}

	public void play(String gameName) {

		FileInputStream fis = null;
		try {
			// Needed because stop() sets the player to null.
			lazyInit();

			// A root music file overrides the per-game one. If root music.mp3 exists, every game
			// plays that file.
			String path = FileConstants.getRootPath() + CocosConstants.GAME_MUSIC;
			if (!FileUtils.isExist(path)) {
				path = FileConstants.getGameBgMusicPath(gameName);
			}
			File file = new File(path);
			mMediaPlayer.reset();
			// Reset comes before the existence check. A missing file therefore leaves the player
			// idle with mReady false, which makes pause and resume do nothing.
			mReady = false;
			if (!file.exists()) {
				return;
			}
			fis = new FileInputStream(file);
			// The descriptor may be closed once setDataSource returns, which is why the finally
			// block closes fis.
			mMediaPlayer.setDataSource(fis.getFD());
			// prepare blocks the calling thread until the source is ready.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setLooping(true);
			mReady = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			TryCloseUtils.tryClose(fis);
		}
	}

	public void pause() {
		if (null != mMediaPlayer && mReady) {
			mMediaPlayer.pause();
			mPause = true;
		}
	}

	public void resume() {
		if (null != mMediaPlayer && mReady) {
			mMediaPlayer.start();
		}
		// mPause is cleared even when the player is not ready, so a later isPlaying depends on the
		// player alone.
		mPause = false;
	}

	public void stop() {
		if (null != mMediaPlayer) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPause = false;
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		if (null != mMediaPlayer) {
			isPlaying = mMediaPlayer.isPlaying();
		}
		// A paused session still counts. After pause(), MediaPlayer.isPlaying is false but mPause
		// is true, so this returns true.
		if (isPlaying || mPause) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the player only when it is missing, so repeated calls keep one instance. Any
	 * exception is caught and printed.
	 */
	private void lazyInit() {
		try {
			if (null == mMediaPlayer) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mReady = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
