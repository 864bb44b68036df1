/*
 * Declares the callbacks through which Java code hands the results of social calls to the engine's
 * native side; every method is static native, so its body lives in native code. Every callback but
 * nativeFbSession starts with a success flag; nativeFbSession's flag tells whether a session is
 * open.
 */
package com.engine;

/**
 * Results handed to the engine's native (C++) side, which implements these methods.
 */
public class JniWrapper {
	public static native void nativeFbSession(boolean opened);
	public static native void nativeFbInfo(boolean success, String id, String name, String picture);
	public static native void nativeFbFriends(boolean success, String[] ids, String[] names, String[] pictures);
	public static native void nativeFbInvite(boolean success, String[] ids);
	/**
	 * senderObj carries back the value passed to SocialConnector.sendRequests, so the native side
	 * can tell which sender the result belongs to; the tests pass 77 and expect 77 here.
	 */
	public static native void nativeFbSendRequests(boolean success, String[] ids, long senderObj);
	public static native void nativeFbScores(boolean success, String[] ids, String[] names, int[] scores);
	public static native void nativeFbSetScore(boolean success);
	public static native void nativeFbGetAchievements(boolean success, String[] urls);
	public static native void nativeFbSetAchievement(boolean success, String url);
	public static native void nativeFbDelAchievement(boolean success, String url);
	/**
	 * The arrays run in parallel: index i of each describes the same request, as the tests'
	 * expected strings show.
	 */
	public static native void nativeFbGetRequests(boolean success, String[] ids, String[] froms, String[] fromIds, String[] datas);
	public static native void nativeFbGetRequestsIds(boolean success, String[] ids, String[] froms, String[] fromIds, String[] messages);
	public static native void nativeFbDelRequest(boolean success, String ids);
}
