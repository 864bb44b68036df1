/*
 * Checks opening and closing the session and the profile call. A cached token alone leaves the
 * session closed until login opens it, and logout reports it closed. getInfo reports Ann's
 * profile, or fails as a whole when the picture is missing. Calls made without a session produce
 * no callback.
 */
package com.dravelix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import stubs.ShadowJniWrapper;

public class SessionTest extends ConnectorTestCase {

	@Test
	public void loginOpensTheCachedSession() throws Exception {
		String token = startWithCachedToken("1001", "user_friends");
		// The cached token is not used until login is called.
		assertFalse(facebook.isSessionValid());
		facebook.login();
		assertEquals("nativeFbSession[true]", called("nativeFbSession"));
		assertTrue(facebook.isSessionValid());
		assertEquals(token, facebook.getToken());
		assertEquals("mygame", facebook.getNamespace());
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.logout();
		assertEquals("nativeFbSession[false]", called("nativeFbSession"));
		assertFalse(facebook.isSessionValid());
	}

	@Test
	public void getInfoGivesThePlayersProfile() throws Exception {
		loggedIn("1001", "user_friends");
		facebook.getInfo();
		assertEquals("nativeFbInfo[true, 1001, Ann, " + annPicture + "]", called("nativeFbInfo"));
	}

	@Test
	public void getInfoFailsWithoutThePictureUrl() throws Exception {
		server.addUser("1004", "Dee", null);
		loggedIn("1004", "user_friends");
		facebook.getInfo();
		// A missing picture fails the whole callback rather than leaving that one field null.
		assertEquals("nativeFbInfo[false, null, null, null]", called("nativeFbInfo"));
	}

	@Test
	public void callsWithoutSessionMakeNoCallback() throws Exception {
		startGame();
		facebook.getInfo();
		facebook.getFriends();
		facebook.setScore(5);
		facebook.deleteRequest("1_1001");
		facebook.postTimeline("Level 3", "Won", "Ann beat level 3", "https://game.localhost", "https://game.localhost/win.png");
		// Idling the looper runs any callback the calls posted, so the empty record that follows
		// is meaningful.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[]", ShadowJniWrapper.calls.toString());
	}
}
