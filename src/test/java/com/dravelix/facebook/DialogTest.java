/*
 * Drives the connector calls that open the sign-in activity or a web dialog. Each test starts the
 * game and makes a connector call. It then answers the dialog through signIn or answerDialog as a
 * user would, and checks the native callback recorded by ShadowJniWrapper or the data
 * FacebookServer kept.
 */
package com.dravelix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.TreeSet;

import org.junit.Test;

public class DialogTest extends ConnectorTestCase {

	@Test
	public void firstLoginSignsInThroughTheDialog() throws Exception {
		startGame();
		facebook.login();
		// With only a user id picked, Ann signs in and declines no permission.
		signIn("1001");
		assertEquals("nativeFbSession[true]", called("nativeFbSession"));
		// The server maps each token to its user, so this shows the connector holds the token the
		// dialog issued.
		assertEquals("1001", server.tokens.get(facebook.getToken()));
	}

	@Test
	public void refusedSignInReportsNoSession() throws Exception {
		startGame();
		facebook.login();
		// A null array makes the dialog refuse the sign-in instead of picking a user.
		signIn((String[]) null);
		assertEquals("nativeFbSession[false]", called("nativeFbSession"));
	}

	@Test
	public void getFriendsWithoutPermissionAsksOnceAndStillAsksForFriends() throws Exception {
		startGame();
		facebook.login();
		// Every pick after the user id is a declined permission, so Ann signs in without
		// user_friends.
		signIn("1001", "user_friends");
		facebook.getFriends();
		// The first getFriends without the permission starts the permission request.
		assertNotNull(shadowOf(game.get()).getNextStartedActivityForResult());
		// It still asks for friends, and the list is empty because the server hides friends from a
		// user without user_friends.
		assertEquals("nativeFbFriends[true, [], [], []]", called("nativeFbFriends"));
		facebook.getFriends();
		assertEquals("nativeFbFriends[true, [], [], []]", called("nativeFbFriends"));
		// The second call starts no request, because the once-only flag is still set;
		// ConnectorTestCase clears it before each test.
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
	}

	@Test
	public void performActionIsQueuedUntilPublishIsGranted() throws Exception {
		// Ann holds user_friends but not publish_actions, so both actions must wait.
		loggedIn("1001", "user_friends");
		facebook.performAction("beat", "level", "https://game.localhost/level/1");
		facebook.performAction("collect", "coin", "https://game.localhost/coin/7");
		assertTrue(server.actions.isEmpty());
		// Nothing is declined here, so the publish permission is granted and the queued actions
		// are posted.
		signIn("1001");
		// One permission request covered both queued actions.
		assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
		await(() -> server.actions.size() == 2);
		// The TreeSet sorts the actions, since the two posts may reach the server in either order.
		assertEquals("[1001 mygame:beat {level=https://game.localhost/level/1}, 1001 mygame:collect {coin=https://game.localhost/coin/7}]",
				new TreeSet<String>(server.actions).toString());
	}

	@Test
	public void inviteFriendsLeavesTheExcludedOut() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.inviteFriends("Play with me", "Come and play", new String[] {"1003"});
		// Ann picks both friends, and the exclude_ids sent by the connector drop 1003.
		answerDialog("1002", "1003");
		assertEquals("nativeFbInvite[true, [1002]]", called("nativeFbInvite"));
	}

	@Test
	public void sendRequestsReachesTheRecipient() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.sendRequests(null, "Take a life", "lives=1", 78L);
		answerDialog((String[]) null);
		// Cancelling reports failure with no ids, yet the sender value 78 still comes back.
		assertEquals("nativeFbSendRequests[false, null, 78]", called("nativeFbSendRequests"));
		facebook.sendRequests("1002", "Take a life", "lives=1", 77L);
		// No picks are needed because the connector passes 1002 as the dialog's "to" parameter.
		answerDialog();
		assertEquals("nativeFbSendRequests[true, [1002], 77]", called("nativeFbSendRequests"));
		// The only stored request, keyed by request id and recipient.
		String id = server.requests.keySet().iterator().next();
		// Signing in as Bob shows the request from his side, with Ann as sender and the data
		// string.
		loggedIn("1002", "user_friends");
		facebook.getRequests();
		assertEquals("nativeFbGetRequests[true, [" + id + "], [Ann], [1001], [lives=1]]", called("nativeFbGetRequests"));
	}

	@Test
	public void postTimelineRecordsThePost() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.postTimeline("Level 3", "Won", "Ann beat level 3", "https://game.localhost", "https://game.localhost/win.png");
		answerDialog();
		// The server keeps the post's fields in the order name, caption, description, link,
		// picture.
		assertEquals("[{name=Level 3, caption=Won, description=Ann beat level 3, link=https://game.localhost, picture=https://game.localhost/win.png}]",
				server.posts.toString());
	}
}
