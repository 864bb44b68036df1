/*
 * Lists what the native engine can ask of a social network. The void methods return nothing
 * directly; the tests show each result arriving later through the matching JniWrapper callback,
 * such as getFriends answered by nativeFbFriends.
 */
package com.engine;

/**
 * What the engine's native side asks of a social network backend.
 */
public interface SocialConnector {
	String getNamespace();
	boolean isSessionValid();
	void login();
	void logout();
	void getInfo();
	void getFriends();
	String getToken();
	void inviteFriends(String title, String message, String[] excludeIds);
	void performAction(String action, String object, String url);
	void getScores();
	void setScore(int score);
	void getAchievements();
	void setAchievement(String url);
	void delAchievement(String url);
	void getRequestsIds(String requestIds);
	void getRequests();
	void deleteRequest(String ids);
	/**
	 * senderObj is not used to send anything; it comes back unchanged in nativeFbSendRequests.
	 */
	void sendRequests(String toId, String message, String data, long senderObj);
	void postTimeline(String name, String caption, String description, String link, String image);
	void reportPayment(String productId, String currency, float price, String item, int amount);
	void reportTutorialComplete();
	void reportNewLevel(int number);
}
