/*
 * Collects analytics records in one shared instance. Events, timed events and per-Activity
 * sessions each become a JSON record tagged with the app ID, channel ID, package name and
 * wall-clock time. Each record is POSTed in its own request to the URL in a system property, or to
 * a built-in default. Calls must follow initContext, since records sent before it are dropped, and
 * onResume must precede onPause for a session to be sent. Offline records wait in a queue until
 * the next online record, and all shared state is guarded by the instance's lock.
 */
package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.valnetec.network.AnalyseUtils;
import com.valnetec.network.HttpCallback;
import com.valnetec.network.HttpManager;
import com.valnetec.network.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计管理：事件和Activity会话各成一条JSON记录，POST到统计服务器
 * （系统属性cocosplay.analyse.url）
 */
public class AnalyseManager {
	private static final String URL_PROPERTY = "cocosplay.analyse.url";

	private static final String DEFAULT_URL = "http://analyse.example/events";

	private static AnalyseManager instance;

	/**
	 * One HttpManager serves every post; each record gets its own request thread.
	 */
	private final HttpManager httpManager = new HttpManager();

	/**
	 * 已开始、未结束的事件
	 */
	private final Map<String, BegunEvent> begunEvents = new HashMap<String, BegunEvent>();

	/**
	 * 待发送的记录：onLine为false的记录留到下一条在线记录时一起发送
	 */
	private final List<JSONObject> pendingRecords = new ArrayList<JSONObject>();

	/**
	 * Volatile so that isInit can read it without taking the lock.
	 */
	private volatile boolean init = false;

	private String packageName;

	private String appId;

	private String channelId;

	private String sessionActivity;

	/**
	 * Elapsed-realtime start of the current session, so wall-clock changes do not affect session
	 * length.
	 */
	private long sessionStart;

	private static class BegunEvent {
		final String label;
		final Map<String, Object> keyValues;
		final boolean onLine;
		/**
		 * Taken when the event begins, that is, when onEventBegin builds this object.
		 */
		final long begin = SystemClock.elapsedRealtime();

		BegunEvent(String label, Map<String, Object> keyValues, boolean onLine) {
			this.label = label;
			this.keyValues = keyValues;
			this.onLine = onLine;
		}
	}

	public static synchronized AnalyseManager getInstance() {
		if (instance == null) {
			instance = new AnalyseManager();
		}
		return instance;
	}

	public static void init(Activity context) {
		initContext(context, null, null);
	}

	public static void init(Activity context, String appId, String channelId) {
		initContext(context, appId, channelId);
	}

	/**
	 * 每次启动游戏都会调用：保留同一个实例，只更新标识
	 */
	public static void initContext(Context context, String appId, String channelId) {
		AnalyseManager manager = getInstance();
		// Calling again replaces the IDs but keeps pending records and begun events. The short
		// init passes null appId and channelId, which leaves those keys out of later records.
		synchronized (manager) {
			manager.packageName = context.getPackageName();
			manager.appId = appId;
			manager.channelId = channelId;
			manager.init = true;
		}
	}

	public static boolean isInit() {
		return getInstance().init;
	}

	public static void onResume(Activity activity) {
		if (!isInit()) {
			return;
		}
		AnalyseManager manager = getInstance();
		synchronized (manager) {
			manager.sessionActivity = activity.getClass().getName();
			// A second onResume without onPause overwrites the session, so the earlier session is
			// never sent.
			manager.sessionStart = SystemClock.elapsedRealtime();
		}
	}

	public static void onPause(Activity activity) {
		if (!isInit()) {
			return;
		}
		AnalyseManager manager = getInstance();
		synchronized (manager) {
			if (manager.sessionActivity == null) {
				return;
			}
			// The session is sent as an online record, so it also flushes any waiting offline
			// records. Its duration is the time since onResume: resuming at 10000 ms and pausing
			// at 13500 ms gives 3500.
			manager.send("session", manager.sessionActivity, null, null,
					SystemClock.elapsedRealtime() - manager.sessionStart, true);
			// Cleared so that a repeated onPause sends nothing.
			manager.sessionActivity = null;
		}
	}

	public void onEvent(String eventId, boolean onLine) {
		onEvent(eventId, "", null, onLine);
	}

	public synchronized void onEvent(String eventId, String label, Map<String, Object> keyValues, boolean onLine) {
		send("event", eventId, label, keyValues, null, onLine);
	}

	public void onEventBegin(String eventId, boolean onLine) {
		onEventBegin(eventId, "", null, onLine);
	}

	public synchronized void onEventBegin(String eventId, String label, Map<String, Object> keyValues, boolean onLine) {
		// Beginning the same eventId again replaces the earlier entry and restarts its clock.
		begunEvents.put(eventId, new BegunEvent(label, keyValues, onLine));
	}

	public synchronized void onEventEnd(String eventId) {
		BegunEvent begun = begunEvents.remove(eventId);
		if (begun == null) {
			AnalyseLog.warn("onEventEnd without onEventBegin: " + eventId);
			return;
		}
		// Duration runs from onEventBegin to now: begun at 2000 ms and ended at 2750 ms gives 750.
		// The online flag given at begin decides whether this call flushes the queue.
		send("event", eventId, begun.label, begun.keyValues, SystemClock.elapsedRealtime() - begun.begin, begun.onLine);
	}

	public void onEventDuration(String eventId, long value, boolean onLine) {
		onEventDuration(eventId, "", null, value, onLine);
	}

	public synchronized void onEventDuration(String eventId, String label, Map<String, Object> keyValues, long value,
			boolean onLine) {
		send("event", eventId, label, keyValues, value, onLine);
	}

	private void send(String type, String id, String label, Map<String, Object> keyValues, Long duration,
			boolean onLine) {
		// init is read without the lock here, but every caller of send already holds the instance
		// lock.
		if (!init) {
			AnalyseLog.warn("not initialised, dropped " + id);
			return;
		}
		try {
			JSONObject record = new JSONObject();
			record.put("type", type);
			record.put("id", id);
			record.put("label", label);
			if (keyValues != null) {
				record.put("attributes", AnalyseUtils.toJsonObject(keyValues));
			}
			// Android's JSONObject.put removes the key for a null value, so session records carry
			// no label and plain events carry no duration.
			record.put("duration", duration);
			record.put("appId", appId);
			record.put("channelId", channelId);
			record.put("package", packageName);
			record.put("time", System.currentTimeMillis());
			// The record is queued even when it goes out at once, so the flush below sends it
			// after anything already waiting.
			pendingRecords.add(record);
		} catch (JSONException e) {
			AnalyseLog.error("record error, " + e.getMessage());
		}
		// Offline records stop here and wait. A JSONException skips queuing, but an online call
		// still flushes what is already queued.
		if (!onLine) {
			return;
		}
		// Each queued record becomes its own POST, oldest first. The queue is cleared right after
		// the posts start, whatever their outcome, so failed records are only logged, never
		// retried.
		for (JSONObject record : pendingRecords) {
			post(record);
		}
		pendingRecords.clear();
	}

	private void post(final JSONObject record) {
		byte[] body = record.toString().getBytes(Charset.forName("UTF-8"));
		// The URL is read on every post, so changing the system property redirects later records.
		httpManager.request(new PostRequest(System.getProperty(URL_PROPERTY, DEFAULT_URL), body), new HttpCallback() {
			private boolean answered = false;

			public void onResponse(String response) {
				answered = true;
			}

			// The handler calls onResponse before onFinish only for a successful request, so
			// answered marks a failed delivery.
			public void onFinish() {
				if (!answered) {
					AnalyseLog.warn("record not delivered: " + record);
				}
			}
		});
	}
}
