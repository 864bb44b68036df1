/*
 * Checks the Graph calls that need no dialog. Each test signs Ann in with user_friends, makes
 * connector calls and compares the strings recorded for their callbacks. The arrays in those
 * strings list users and requests in the order the server stored them.
 */
package com.dravelix.facebook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubs.FacebookServer.AppRequest;

public class GraphTest extends ConnectorTestCase {

	@Test
	public void getFriendsListsThePlayersFriends() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.getFriends();
		assertEquals("nativeFbFriends[true, [1002, 1003], [Bob, Cy], [" + bobPicture + ", https://pics.localhost/cy.png]]", called("nativeFbFriends"));
	}

	@Test
	public void oneMalformedFriendFailsTheWholeList() throws Exception {
		// Dee has no picture, so the server omits her picture field.
		server.addUser("1004", "Dee", null);
		server.befriend("1001", "1004");
		loggedIn("1001", "user_friends");
		facebook.getFriends();
		// The whole callback fails with nulls rather than leaving Dee out of the list.
		assertEquals("nativeFbFriends[false, null, null, null]", called("nativeFbFriends"));
	}

	@Test
	public void setScoreThenGetScores() throws Exception {
		// Bob's score is set on the server directly; Cy has none, so the server leaves him out of
		// the scores.
		server.users.get("1002").score = 900;
		loggedIn("1001", "user_friends");
		facebook.setScore(1500);
		assertEquals("nativeFbSetScore[true]", called("nativeFbSetScore"));
		facebook.getScores();
		// Ann comes before Bob because the server lists users in the order they were added, not by
		// score.
		assertEquals("nativeFbScores[true, [1001, 1002], [Ann, Bob], [1500, 900]]", called("nativeFbScores"));
	}

	@Test
	public void achievementsAreSetListedAndDeleted() throws Exception {
		String url = "https://game.localhost/achievements/first-win";
		loggedIn("1001", "user_friends");
		facebook.setAchievement(url);
		assertEquals("nativeFbSetAchievement[true, " + url + "]", called("nativeFbSetAchievement"));
		facebook.getAchievements();
		assertEquals("nativeFbGetAchievements[true, [" + url + "]]", called("nativeFbGetAchievements"));
		facebook.delAchievement(url);
		assertEquals("nativeFbDelAchievement[true, " + url + "]", called("nativeFbDelAchievement"));
		facebook.getAchievements();
		assertEquals("nativeFbGetAchievements[true, []]", called("nativeFbGetAchievements"));
	}

	@Test
	public void appRequestsAreListedByIdsAndDeleted() throws Exception {
		// Both requests go to Ann (1001), one from Bob and one from Cy.
		server.requests.put("7_1001", new AppRequest("7_1001", "1002", "1001", "Help me!", "lives=1"));
		server.requests.put("8_1001", new AppRequest("8_1001", "1003", "1001", "Join me!", "gold=5"));
		loggedIn("1001", "user_friends");
		facebook.getRequests();
		assertEquals("nativeFbGetRequests[true, [7_1001, 8_1001], [Bob, Cy], [1002, 1003], [lives=1, gold=5]]", called("nativeFbGetRequests"));
		facebook.getRequestsIds("8_1001");
		// Only the listed id is returned, and the last array holds messages where getRequests
		// gives data strings.
		assertEquals("nativeFbGetRequestsIds[true, [8_1001], [Cy], [1003], [Join me!]]", called("nativeFbGetRequestsIds"));
		facebook.deleteRequest("7_1001");
		assertEquals("nativeFbDelRequest[true, 7_1001]", called("nativeFbDelRequest"));
		facebook.deleteRequest("7_1001");
		// Deleting the same id again fails, because the server answers error 100 for an unknown
		// request.
		assertEquals("nativeFbDelRequest[false, 7_1001]", called("nativeFbDelRequest"));
		facebook.getRequests();
		assertEquals("nativeFbGetRequests[true, [8_1001], [Cy], [1003], [gold=5]]", called("nativeFbGetRequests"));
	}
}
