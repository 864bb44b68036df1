/*
 * Bridges a native game engine to the Facebook Android SDK. It logs in, reads the player's
 * profile, friends, scores, achievements and app requests, posts scores, achievements, Open Graph
 * actions and feed stories, and records app events. Each public call checks that the shared
 * Session is open, sends an asynchronous Graph request or shows a WebDialog, and later reports the
 * outcome to the engine through a matching JniWrapper.native* call. Failures report false with
 * null payloads. onCreate must run first, because it creates the session and the event logger that
 * every other method uses. Publish actions made before the publish permission is granted are
 * queued and replayed by the session status callback.
 */
package com.dravelix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.engine.JniWrapper;
import com.engine.Log;
import com.engine.SocialConnector;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnector implements SocialConnector {

	/**
	 * Host activity; it is used for the SDK session, the permission requests, the dialogs and the
	 * token cache.
	 */
	private final Activity activity;
	private final String applicationId;
	private final String applicationNamespace;
	/**
	 * Replaced by login() whenever it is not open, so callers must not keep their own reference to
	 * an old session.
	 */
	private Session session;
	/**
	 * Created once in onCreate and bound to the session that existed then.
	 */
	private AppEventsLogger logger;

	/**
	 * SharedPreferences key under which the access token is cached, so a token saved in an earlier
	 * run is restored when a session is built.
	 */
	private static final String cacheKey = "com.dravelix.facebook.FacebookConnector.TOKEN";
	private static final String friendsPermission = "user_friends";
	private static final String publishPermission = "publish_actions";
	/**
	 * These flags are static, so they are shared by every instance for the life of the process and
	 * are never reset here. Each permission prompt is therefore shown at most once per process,
	 * even after logout and a new login.
	 */
	private static boolean friendsPermissionRequest = false;
	private static boolean publishPermissionRequest = false;
	
	/**
	 * Holds the arguments of one performAction call until it can be replayed by
	 * performActionRequest.
	 */
	class PendingAction {
		public PendingAction(String action, String object, String url) {
			this.action = action;
			this.object = object;
			this.url = url;
		}
		public String action;
		public String object;
		public String url;
	}
	// Actions queued until the publish permission is granted
	private final ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();
	
	public FacebookConnector(Activity activity, String applicationId, String applicationNamespace) {
		this.activity = activity;
		this.applicationId = applicationId;
		this.applicationNamespace = applicationNamespace;
	}
	
	/**
	 * Builds a new, unopened session with the configured app id and the preference-backed token
	 * cache. The status callback is attached before returning, so state changes during opening are
	 * already observed.
	 */
	private Session createSession() {
		Log.Info("FacebookConnector.createSession " + applicationId);
		Session.Builder builder = new Session.Builder(activity);
		builder.setApplicationId(applicationId);
		builder.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(activity, cacheKey));
		Session session = builder.build();
		session.addCallback(callback);
		return session;
	}

	/**
	 * Runs on every session state change, including the results of openForRead and of the
	 * permission requests.
	 */
	private final Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.Info("FacebookConnector.onSessionStateChange: " + state);
			// Queued actions are replayed before the engine is told the session is open, and the
			// queue is emptied only on this path. While publish permission is missing, actions
			// keep accumulating, including duplicates of the same action.
			if (session.isOpened() && session.isPermissionGranted(publishPermission)) {
				for (PendingAction a : pendingActions) {
					performActionRequest(a.action, a.object, a.url);
				}
				pendingActions.clear();
			}
			// States that are neither opened nor closed, such as opening, send nothing to the
			// engine.
			if (session.isOpened()) {
				JniWrapper.nativeFbSession(true);
			} else if (session.isClosed()) {
				JniWrapper.nativeFbSession(false);
			}
		}
	};
	
	/**
	 * A null error, for example when only the graph object was missing, logs just the message
	 * without a suffix.
	 */
	private void logRequestError(String msg, FacebookRequestError error) {
		Log.Error(msg + (error!=null ? (": " + error) : ""));
	}

	/**
	 * Returns true when the session is NOT open, so callers bail out with `if (isSessionError(..))
	 * return;`. It throws NullPointerException if onCreate has not created a session yet.
	 */
	private boolean isSessionError(String method) {
		if (!session.isOpened()) {
			Log.Error("FacebookConnector." + method + " failed: session is not opened");
			return true;
		}
		return false;
	}
	
	/**
	 * Must precede every other call; savedInstanceState is ignored.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.Info("FacebookConnector.onCreate");
		session = createSession();
		logger = AppEventsLogger.newLogger(activity, applicationId, session);
	}

	public void onStart() {
		Log.Info("FacebookConnector.onStart");
		// Paired with deactivateApp in onStop so that the SDK's app events can measure foreground
		// sessions.
		AppEventsLogger.activateApp(activity, applicationId);
	}

	public void onStop() {
		Log.Info("FacebookConnector.onStop");
		AppEventsLogger.deactivateApp(activity, applicationId);
	}
	
	/**
	 * The host activity must forward its results here, or the login and permission flows started
	 * by openForRead and requestNew*Permissions never complete.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.Info("FacebookConnector.onActivityResult");
		session.onActivityResult(activity, requestCode, resultCode, data);
	}
		
	@Override
	public String getNamespace() {
		return applicationNamespace;
	}
	
	@Override
	public boolean isSessionValid() {
		boolean isOpened = session.isOpened();
		Log.Info("FacebookConnector.isSessionValid: " + isOpened);
		return isOpened;
	}

	@Override
	public void login() {
		Log.Info("FacebookConnector.login session state: " + session.getState());
		// An open session is left untouched, so calling login repeatedly is harmless. Otherwise
		// the old session loses the callback and a new one is built, which picks up any cached
		// token.
		if (!session.isOpened()) {
			session.removeCallback(callback);
			session = createSession();
			session.addCallback(callback);
			Session.OpenRequest openRequest = new Session.OpenRequest(activity);
			// Only the friends read permission is asked for at login; publish permission is
			// requested later, when performAction first needs it.
			openRequest.setPermissions(friendsPermission);
			session.openForRead(openRequest);
		}
	}

	@Override
	public void logout() {
		Log.Info("FacebookConnector.logout");
		// Closing fires the status callback, which reports nativeFbSession(false).
		if (!session.isClosed()) {
			session.close();
		}
	}

	@Override
	public void getInfo() {
		Log.Info("FacebookConnector.getInfo request");
		if (isSessionError("getInfo")) return;
		Request request = new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetInfoCompleted(response);
			}
		});
		Bundle bundle = new Bundle();
		// Restricts the returned fields; the picture comes back nested as picture.data.url.
		bundle.putString("fields", "name,picture");
		request.setParameters(bundle);
		request.executeAsync();
	}
	
	/**
	 * Any missing key, for instance an absent picture object, throws JSONException and turns the
	 * whole result into a failure report.
	 */
	private void onGetInfoCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getInfo failed", error);
			JniWrapper.nativeFbInfo(false, null, null, null);
			return;
		}
		JSONObject json = go.getInnerJSONObject();
		try {
			String id = json.getString("id");
			String name = json.getString("name");
			String picture = json.getJSONObject("picture").getJSONObject("data").getString("url");
			Log.Info("FacebookConnector.getInfo id: " + id + " name: " + name + " picture: " + picture);
			JniWrapper.nativeFbInfo(true, id, name, picture);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getInfo json failed: " + e);
			JniWrapper.nativeFbInfo(false, null, null, null);
		}
	}

	@Override
	public void getFriends() {
		Log.Info("FacebookConnector.getFriends request");
		if (isSessionError("getFriends")) return;
		// When friends permission is missing, a one-time request is made, but the friends query
		// below is still sent either way.
		if (!session.isPermissionGranted(friendsPermission)) {
			if (!friendsPermissionRequest) {
				Log.Info("FacebookConnector.getFriends request new \"" + friendsPermission + "\" permission once");
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, friendsPermission);
				session.requestNewReadPermissions(request);
				friendsPermissionRequest = true;
			}
			Log.Info("FacebookConnector.getFriends request: no permissions");
		}
		Request request = new Request(session, "me/friends", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetFriendsCompleted(response);
			}
		});
		Bundle bundle = new Bundle();
		bundle.putString("fields", "name,picture");
		request.setParameters(bundle);
		request.executeAsync();
	}

	/**
	 * The three arrays are parallel: index i of ids, names and pictures describes the same friend.
	 * An empty data array reports success with zero-length arrays.
	 */
	private void onGetFriendsCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getFriends failed", error);
			JniWrapper.nativeFbFriends(false, null, null, null);
			return;
		}
		JSONObject jsonObject = go.getInnerJSONObject();
		try {
			JSONArray data = jsonObject.getJSONArray("data");
			int len = data.length();
			String[] ids = new String[len];
			String[] names = new String[len];
			String[] pictures = new String[len];
			for (int i=0; i<len; ++i) {
				JSONObject f = data.getJSONObject(i);
				ids[i] = f.getString("id");
				names[i] = f.getString("name");
				pictures[i] = f.getJSONObject("picture").getJSONObject("data").getString("url");
				Log.Info("FacebookConnector.getFriends id: " + ids[i] + " name: " + names[i] + " picture: " + pictures[i]);
			}
			JniWrapper.nativeFbFriends(true, ids, names, pictures);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getFriends json failed");
			JniWrapper.nativeFbFriends(false, null, null, null);
		}
	}
	
	@Override
	public String getToken() {
		// May be null or empty when the session has no token yet; the value is passed through
		// unchanged.
		return session.getAccessToken();
	}

	@Override
	public void inviteFriends(String title, String message, String[] excludeIds) {
		Log.Info("FacebookConnector.inviteFriends request");
		if (isSessionError("inviteFriends")) return;
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);
		if (excludeIds != null) {
            // Formats the ids as a bracketed list, e.g. {"11","22"} becomes "[11,22]" and an empty
            // array becomes "[]". When excludeIds is null, the key is omitted.
            String exclude_ids = "[" + TextUtils.join(",", excludeIds) + "]";
			params.putString("exclude_ids", exclude_ids);
			Log.Info("FacebookConnector.inviteFriends exclude_ids: " + exclude_ids);
		}

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					ArrayList<String> ids = new ArrayList<String>();
					// The dialog returns recipients under keys such as "to[0]", "to[1]". They are
					// collected in keySet order, which Bundle does not guarantee to be numeric.
					// Other keys, such as the request id, are skipped.
					for (String key : values.keySet()) {
						if (key.startsWith("to[")) ids.add(values.get(key).toString());
					}					
					Log.Info("FacebookConnector.inviteFriends succeded: " + ids.toString());
					JniWrapper.nativeFbInvite(true, ids.toArray(new String[ids.size()]));
				} else {
					Log.Info("FacebookConnector.inviteFriends failed: " + error);
					JniWrapper.nativeFbInvite(false, null);
				}
			}
		}).build();
		requestsDialog.show();
		
	}

	@Override
	public void performAction(String action, String object, String url) {
		Log.Info("FacebookConnector.performAction request:" + action);
		if (isSessionError("performAction")) return;
		if (session.isPermissionGranted(publishPermission)) {
			performActionRequest(action, object, url);
		} else {
			pendingActions.add(new PendingAction(action, object, url));
			Log.Error("FacebookConnector.performAction failed: no permission");
			// Only the first call in the process prompts for publish permission. If that prompt is
			// declined, later actions stay queued without a new prompt.
			if (!publishPermissionRequest) {
				Log.Info("FacebookConnector.performAction request for \"" + publishPermission + "\" permission once");
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, publishPermission);
				session.requestNewPublishPermissions(request);
				publishPermissionRequest = true;
			}
		}
	}

	private void performActionRequest(String action, String object, String url) {
		// Builds an Open Graph path from the namespace and action, e.g. namespace "mygame" and
		// action "cook" give "me/mygame:cook".
		String graphPath = "me/" + getNamespace() + ":" + action;
		Request r = new Request(session, graphPath, null, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.Info("FacebookConnector.performAction response: " + response);
			}
		});
		Bundle bundle = new Bundle();
		// The object type is the parameter name and the URL its value, e.g. object "meal" with a
		// URL gives meal=<url> in the POST.
		bundle.putString(object, url);
		r.setParameters(bundle);
		r.executeAsync();
	}
	
	@Override
	public void getScores() {
		Log.Info("FacebookConnector.getScores request");
		if (isSessionError("getScores")) return;
		Bundle parameters = new Bundle();
		// Queries the scores edge of the application itself, which lists scores of the player and
		// friends. The empty bundle is passed both to the constructor and to setParameters.
		Request r = new Request(session, applicationId + "/scores", parameters, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetScoresCompleted(response);
			}
		});
		r.setParameters(parameters);
		r.executeAsync();
	}

	/**
	 * Each entry nests the player under "user". getInt also accepts numeric strings, but a missing
	 * score field fails the whole batch.
	 */
	private void onGetScoresCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getScores failed", error);
			JniWrapper.nativeFbScores(false, null, null, null);
			return;
		}
		JSONObject jsonObject = go.getInnerJSONObject();
		try {
			JSONArray data = jsonObject.getJSONArray("data");
			int len = data.length();
			String[] ids = new String[len];
			String[] names = new String[len];
			int[] scores = new int[len];
			for (int i=0; i<len; ++i) {
				JSONObject f = data.getJSONObject(i);
				ids[i] = f.getJSONObject("user").getString("id");
				names[i] = f.getJSONObject("user").getString("name");
				scores[i] = f.getInt("score");
				Log.Info("FacebookConnector.getScores id: " + ids[i] + " name :" + names[i] + " score: " + scores[i]);
			}
			Log.Info("FacebookConnector.getScores succeded");
			JniWrapper.nativeFbScores(true, ids, names, scores);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getScores json failed: " + e);
			JniWrapper.nativeFbScores(false, null, null, null);
		}
	}

	@Override
	public void setScore(int score) {
		Log.Info("FacebookConnector.setScore request: " + score);
		if (isSessionError("setScore")) return;
		Request request = new Request(session, "me/scores", null, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onSetScoreCompleted(response);
			}
		});
		Bundle bundle = new Bundle();
        // The score is sent as its decimal text, e.g. 1500 becomes "1500".
        bundle.putString("score", Integer.toString(score));
		request.setParameters(bundle);
		request.executeAsync();
	}
	
	/**
	 * Only the error is checked here; the response body is not inspected.
	 */
	private void onSetScoreCompleted(Response response) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logRequestError("FacebookConnector.setScore failed", error);
			JniWrapper.nativeFbSetScore(false);
		} else {
			Log.Info("FacebookConnector.setScore succeded");
			JniWrapper.nativeFbSetScore(true);
		}
	}

	@Override
	public void getAchievements() {
		Log.Info("FacebookConnector.getAchievements request");
		if (isSessionError("getAchievements")) return;
		Request r = new Request(session, "me/achievements", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetAchievementsCompleted(response);
			}
		});
		Bundle parameters = new Bundle();
		// A very large limit is used so that a single page returns all achievements; no paging
		// follows.
		parameters.putString("limit", "100000");
		r.setParameters(parameters);
		r.executeAsync();
	}

	private void onGetAchievementsCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getAchievements failed", error);
			JniWrapper.nativeFbGetAchievements(false, null);
			return;
		}
		JSONObject jsonObject = go.getInnerJSONObject();
		try {
			JSONArray data = jsonObject.getJSONArray("data");
			int len = data.length();
			String[] urls = new String[len];
			for (int i=0; i<len; ++i) {
				JSONObject f = data.getJSONObject(i);
				// Each entry yields its achievement URL from data.achievement.url. These URLs are
				// what setAchievement and delAchievement take as input.
				urls[i] = f.getJSONObject("data").getJSONObject("achievement").getString("url");
			}
			Log.Info("FacebookConnector.getAchievements succeded");
			JniWrapper.nativeFbGetAchievements(true, urls);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getAchievements json failed");
			JniWrapper.nativeFbGetAchievements(false, null);
		}
	}

	@Override
	public void setAchievement(final String url) {
		Log.Info("FacebookConnector.setAchievement request: " + url);
		if (isSessionError("setAchievement")) return;
		Request request = new Request(session, "me/achievements", null, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onSetAchievementCompleted(response, url);
			}
		});
		Bundle bundle = new Bundle();
        bundle.putString("achievement", url);
		request.setParameters(bundle);
		request.executeAsync();
	}
	
	private void onSetAchievementCompleted(Response response, String url) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logRequestError("FacebookConnector.setAchievement failed", error);
			JniWrapper.nativeFbSetAchievement(false, url);
		} else {
			Log.Info("FacebookConnector.setAchievement succeded: " + url);
			JniWrapper.nativeFbSetAchievement(true, url);
		}
	}

	@Override
	public void delAchievement(final String url) {
		Log.Info("FacebookConnector.delAchievement request: " + url);
		if (isSessionError("delAchievement")) return;
		Request request = new Request(session, "me/achievements", null, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onDelAchievementCompleted(response, url);
			}
		});
		Bundle bundle = new Bundle();
        bundle.putString("achievement", url);
		request.setParameters(bundle);
		request.executeAsync();
	}
	
	private void onDelAchievementCompleted(Response response, String url) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logRequestError("FacebookConnector.delAchievement failed", error);
			JniWrapper.nativeFbDelAchievement(false, url);
		} else {
			Log.Info("FacebookConnector.delAchievement succeded: " + url);
			JniWrapper.nativeFbDelAchievement(true, url);
		}
	}
	
	/**
	 * requestIds is sent unchanged as the request_ids query parameter of me/apprequests.
	 */
	@Override
	public void getRequestsIds(String requestIds) {
		Log.Info("FacebookConnector.getRequestsIds request, ids = " + requestIds);
		if (isSessionError("getRequestsIds")) return;
		Request r = new Request(session, "me/apprequests", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetRequestsIdsCompleted(response);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("request_ids", requestIds);
		r.setParameters(parameters);
		r.executeAsync();
	}
		
	@Override
	public void getRequests() {
		Log.Info("FacebookConnector.getRequests request");
		if (isSessionError("getRequests")) return;
		Request r = new Request(session, "me/apprequests", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onGetRequestsCompleted(response);
			}
		});
		Bundle parameters = new Bundle();
		r.setParameters(parameters);
		r.executeAsync();
	}

	/**
	 * Same shape as onGetRequestsCompleted, except that the fourth array is read from each
	 * request's "message" field instead of "data".
	 */
	private void onGetRequestsIdsCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getRequestsIds failed", error);
			JniWrapper.nativeFbGetRequestsIds(false, null, null, null, null);
			return;
		}
		JSONObject jsonObject = go.getInnerJSONObject();
		try {
			JSONArray data = jsonObject.getJSONArray("data");
			int len = data.length();
			String[] ids = new String[len];
			String[] froms = new String[len];
			String[] from_ids = new String[len];
			String[] datas = new String[len];
			for (int i=0; i<len; ++i) {
				JSONObject f = data.getJSONObject(i);
				ids[i] = f.getString("id");
				JSONObject from = f.getJSONObject("from");
				froms[i] = from.getString("name");
				from_ids[i] = from.getString("id");
				datas[i] = f.getString("message");
				Log.Info("FacebookConnector.getRequestIds id: " + ids[i] + " sender: " + froms[i] + " senderId: " + from_ids[i] + " message: " + datas[i]);
			}
			JniWrapper.nativeFbGetRequestsIds(true, ids, froms, from_ids, datas);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getRequestsIds json failed");
			JniWrapper.nativeFbGetRequestsIds(false, null, null, null, null);
		}
	}
	
	/**
	 * Reads each request's "data" payload. A request sent without data makes getString throw, so
	 * the whole list is reported as a failure.
	 */
	private void onGetRequestsCompleted(Response response) {
		FacebookRequestError error = response.getError();
		GraphObject go = response.getGraphObject();
		if (error != null || go == null) {
			logRequestError("FacebookConnector.getRequests failed", error);
			JniWrapper.nativeFbGetRequests(false, null, null, null, null);
			return;
		}
		JSONObject jsonObject = go.getInnerJSONObject();
		try {
			JSONArray data = jsonObject.getJSONArray("data");
			int len = data.length();
			String[] ids = new String[len];
			String[] froms = new String[len];
			String[] from_ids = new String[len];
			String[] datas = new String[len];
			for (int i=0; i<len; ++i){
				JSONObject f = data.getJSONObject(i);
				ids[i] = f.getString("id");
				JSONObject from = f.getJSONObject("from");
				froms[i] = from.getString("name");
				from_ids[i] = from.getString("id");
				datas[i] = f.getString("data");
				Log.Info("FacebookConnector.getRequest id: " + ids[i] + " sender: " + froms[i] + " senderId: " + from_ids[i] + " data: " + datas[i]);
			}
			JniWrapper.nativeFbGetRequests(true, ids, froms, from_ids, datas);
		} catch (JSONException e) {
			Log.Error("FacebookConnector.getRequests json failed");
			JniWrapper.nativeFbGetRequests(false, null, null, null, null);
		}
	}

	@Override
	public void deleteRequest(final String ids) {
		Log.Info("FacebookConnector.deleteRequest request: " + ids);
		if (isSessionError("deleteRequest")) return;
		// The ids string is used directly as the Graph path, so the request object is deleted by
		// addressing it by id.
		Request r = new Request(session, ids, null, HttpMethod.DELETE, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				onDeleteRequestCompleted(response, ids);
			}
		});
		Bundle parameters = new Bundle();
		r.setParameters(parameters);
		r.executeAsync();
	}
	
	private void onDeleteRequestCompleted(Response response, String ids) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			logRequestError("FacebookConnector.deleteRequest failed", error);
			JniWrapper.nativeFbDelRequest(false, ids);
		} else {
			Log.Info("FacebookConnector.deleteRequest succeded: " + ids);
			JniWrapper.nativeFbDelRequest(true, ids);
		}
	}

	@Override
	public void sendRequests(String toId, String message, String data, final long senderObj) {
		Log.Info("FacebookConnector.sendRequests request" + (toId!=null ? (", to " + toId) : ""));
		if (isSessionError("sendRequests")) return;

		Bundle params = new Bundle();
		// With no recipient, the dialog lets the user choose recipients; with one, it is addressed
		// to that id.
		if (toId != null) params.putString("to", toId);
		params.putString("message", message);
		params.putString("data", data);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					ArrayList<String> ids = new ArrayList<String>();
					// Recipient ids are collected from the "to[n]" keys in the same way as in
					// inviteFriends.
					for (String key : values.keySet()) {
						if (key.startsWith("to[")) {
							ids.add(values.get(key).toString());
						}
					}
					Log.Info("FacebookConnector.sendRequests succeded to: " + ids.toString());
					JniWrapper.nativeFbSendRequests(true, ids.toArray(new String[ids.size()]), senderObj);
				} else {
					Log.Error("FacebookConnector.sendRequests failed: " + error);
					JniWrapper.nativeFbSendRequests(false, null, senderObj);
				}
			}
		}).build();
		requestsDialog.show();
	}

	@Override
	public void postTimeline(String name, String caption, String description, String link, String image) {
		if (isSessionError("postTimeline")) return;
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", image);
		// Nothing is reported to the engine from this dialog; the outcome is only logged.
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// A dialog that closes without an error but without a post_id, for example when
				// the user cancels, is logged as a failure as well.
				if (error == null) {
					String postId = values.getString("post_id");
					if (postId != null) {
						Log.Info("FacebookConnector.postFeed succeded post_id:" + postId);
						return;
					}
				} 
				Log.Error("FacebookConnector.postFeed failed"); 
			}
		}).build();
		feedDialog.show();
	}
	
	@Override
	public void reportPayment(String productId, String currency, float price, String item, int amount) {
		Log.Info("FacebookConnector.reportPayment");
		Bundle params = new Bundle();
		params.putString("fb_num_items", Integer.toString(amount));
		params.putString("fb_content_type", item);
		params.putString("fb_content_id", productId);
		params.putString("fb_currency", currency);
		logger.logEvent("fb_mobile_purchase", price, params);
	}
	
	public void reportPayment(String payment, String currencyCode, float buyAmount) {
		Log.Info("FacebookConnector.reportPayment");
		Bundle parameters = new Bundle();
		parameters.putString("fb_content_type", payment);
		// new BigDecimal(float) widens the float to double and keeps its exact binary value, so
		// 0.99f yields 0.9900000095367431640625 rather than 0.99.
		BigDecimal purchaseAmount = new BigDecimal(buyAmount);
		// Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217 and
		// NullPointerException for null, before any event is logged.
		Currency c = Currency.getInstance(currencyCode);
		logger.logPurchase(purchaseAmount, c, parameters);
	}
	
	@Override
	public void reportTutorialComplete() {
		Log.Info("FacebookConnector.reportTutorialComplete");
		logger.logEvent("fb_mobile_tutorial_completion");
	}

	@Override
	public void reportNewLevel(final int number) {
		Log.Info("FacebookConnector.reportNewLevel: " + number);
		Bundle parameters = new Bundle();
		// The level number is sent as text, e.g. level 7 becomes fb_level "7".
		parameters.putString("fb_level", Integer.toString(number));
		logger.logEvent("fb_mobile_level_achieved", parameters);
	}
	
	public void reportSpent(final String type, final int amount) {
		Log.Info("FacebookConnector.reportSpent: type = " + type + " , amount = " + amount);
		Bundle parameters = new Bundle();
		parameters.putString("fb_content_type", type);
		// The int amount is widened to the double value to sum, with the spend type as the content
		// type.
		logger.logEvent("fb_mobile_spent_credits", amount, parameters);
	}
}
