/*
 * Stand-in for the engine's native library, for tests only: a Robolectric shadow of JniWrapper
 * that records each nativeFb* call with its arguments, as "name[arg, ...]", so a test can read
 * what the engine heard.
 */
package stubs;

import com.engine.JniWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native call only appends its name and arguments to the shared static list, and
 * Arrays.deepToString expands nested arrays, so nativeFbInvite(true, {"a", "b"}) is stored as
 * "nativeFbInvite[true, [a, b]]".
 */
@Implements(value = JniWrapper.class, isInAndroidSdk = false)
public class ShadowJniWrapper {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void record(String name, Object... args) {
		calls.add(name + Arrays.deepToString(args));
	}

	@Implementation
	protected static void nativeFbSession(boolean opened) {
		record("nativeFbSession", opened);
	}

	@Implementation
	protected static void nativeFbInfo(boolean success, String id, String name, String picture) {
		record("nativeFbInfo", success, id, name, picture);
	}

	@Implementation
	protected static void nativeFbFriends(boolean success, String[] ids, String[] names, String[] pictures) {
		record("nativeFbFriends", success, ids, names, pictures);
	}

	@Implementation
	protected static void nativeFbInvite(boolean success, String[] ids) {
		record("nativeFbInvite", success, ids);
	}

	@Implementation
	protected static void nativeFbSendRequests(boolean success, String[] ids, long senderObj) {
		record("nativeFbSendRequests", success, ids, senderObj);
	}

	@Implementation
	protected static void nativeFbScores(boolean success, String[] ids, String[] names, int[] scores) {
		record("nativeFbScores", success, ids, names, scores);
	}

	@Implementation
	protected static void nativeFbSetScore(boolean success) {
		record("nativeFbSetScore", success);
	}

	@Implementation
	protected static void nativeFbGetAchievements(boolean success, String[] urls) {
		record("nativeFbGetAchievements", success, urls);
	}

	@Implementation
	protected static void nativeFbSetAchievement(boolean success, String url) {
		record("nativeFbSetAchievement", success, url);
	}

	@Implementation
	protected static void nativeFbDelAchievement(boolean success, String url) {
		record("nativeFbDelAchievement", success, url);
	}

	@Implementation
	protected static void nativeFbGetRequests(boolean success, String[] ids, String[] froms, String[] fromIds, String[] datas) {
		record("nativeFbGetRequests", success, ids, froms, fromIds, datas);
	}

	@Implementation
	protected static void nativeFbGetRequestsIds(boolean success, String[] ids, String[] froms, String[] fromIds, String[] messages) {
		record("nativeFbGetRequestsIds", success, ids, froms, fromIds, messages);
	}

	@Implementation
	protected static void nativeFbDelRequest(boolean success, String ids) {
		record("nativeFbDelRequest", success, ids);
	}
}
