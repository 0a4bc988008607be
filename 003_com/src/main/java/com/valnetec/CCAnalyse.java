package com.valnetec;

import android.app.Activity;
import android.content.Context;

import com.valnetec.analyse.AnalyseLog;
import com.valnetec.analyse.AnalyseManager;

import java.util.Map;

/**
 * 接口列表
 * 
 */
public class CCAnalyse {

	/**
	 * 设置调试标志，打印调试信息
	 * 
	 * @param debugMode
	 */
	public static void setDebugMode(boolean debugMode) {
		AnalyseLog.setDebugMode(debugMode);
	}

	/**
	 * 打开统计
	 * 
	 * @param context
	 */
	public static void init(Activity context) {
		AnalyseManager.init(context);
	}

	public static boolean isInit() {
		return AnalyseManager.isInit();
	}

	/**
	 * 打开统计
	 * 
	 * @param context
	 * @param appId
	 * @param channelId
	 */
	public static void init(Activity context, String appId, String channelId) {
		AnalyseManager.init(context, appId, channelId);
	}

	/**
	 * 打开统计
	 *
	 * @param context
	 * @param appId
	 * @param channelId
	 */
	public static void initContext(Context context, String appId, String channelId) {
		AnalyseManager.initContext(context, appId, channelId);
	}

	/**
	 * 程序暂停时需要调用此函数<br>
	 * 请在每个Activity的Activity.onPause()函数中添加此函数
	 * 
	 * @param activity
	 */
	public static void onPause(Activity activity) {
		AnalyseManager.onPause(activity);
	}

	/**
	 * 程序恢复运行时需要调用此函数<br>
	 * 请在每个Activity的Activity.onResume()函数中添加此函数  
	 * 
	 * @param activity
	 */
	public static void onResume(Activity activity) {
		AnalyseManager.onResume(activity);
	}

	/**
	 * 发送自定义事件信息
	 * 
	 * @param eventId
	 */
	public static void onEvent(String eventId, boolean onLine) {
		AnalyseManager.getInstance().onEvent(eventId, onLine);
	}

	/**
	 * 用于分类统计数据
	 * 
	 * @param eventId
	 * @param keyValues
	 */
	public static void onEvent(String eventId, Map<String, Object> keyValues,
			boolean onLine) {
		AnalyseManager.getInstance().onEvent(eventId, "", keyValues, onLine);

	}

	/**
	 * 发送事件开始统计
	 * 
	 * @param eventId
	 * @param onLine 是否在线
	 */
	public static void onEventBegin(String eventId, boolean onLine) {
		AnalyseManager.getInstance().onEventBegin(eventId, onLine);
	}

	/**
	 * 发送事件开始统计 <br> 扩展事件时长统计
	 * 
	 * @param eventId
	 * @param keyValues
	 * @param onLine 是否在线
	 */
	public static void onEventBegin(String eventId, Map<String, Object> keyValues, boolean onLine) {
		AnalyseManager.getInstance().onEventBegin(eventId, "", keyValues, onLine);
	}

	/**
	 * 发送事件结束统计
	 * 
	 * @param eventId
	 */
	public static void onEventEnd(String eventId) {
		AnalyseManager.getInstance().onEventEnd(eventId);
	}

	/**
	 * 发送自定义事件信息 一个事件编号对应一个数字
	 * 
	 * @param eventId
	 * @param value 统计值
	 * @param onLine 是否在线
	 */
	public static void onEventDuration(String eventId, long value,
			boolean onLine) {
		AnalyseManager.getInstance().onEventDuration(eventId, value, onLine);
	}

	/**
	 * 发送自定义事件信息 一个事件编号对应一个数字
	 * 
	 * @param eventId
	 * @param keyValues
	 * @param value 统计值
	 * @param onLine 是否在线
	 */
	public static void onEventDuration(String eventId,
			Map<String, Object> keyValues, long value, boolean onLine) {
		AnalyseManager.getInstance().onEventDuration(eventId, "", keyValues, value, onLine);
	}

}
