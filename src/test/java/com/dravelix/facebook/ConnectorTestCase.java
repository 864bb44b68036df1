package com.dravelix.facebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.FacebookServer;
import stubs.ShadowJniWrapper;

/**
 * Starts the Facebook stand-in with a player (1001, Ann) and two friends, and plays the engine's
 * and the user's part around the example activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectorTestCase {
	protected static final String cacheKey = "com.dravelix.facebook.FacebookConnector.TOKEN";
	protected static final String annPicture = "https://pics.localhost/ann.png";
	protected static final String bobPicture = "https://pics.localhost/bob.png";
	protected FacebookServer server;
	protected ActivityController<GameActivity> game;
	protected FacebookConnector facebook;

	@Before
	public void startServer() throws Exception {
		server = new FacebookServer();
		Settings.setFacebookDomain(server.domain());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ShadowJniWrapper.calls.clear();
		// Each test runs as a new process would: the connector's once-only flags start unset.
		ReflectionHelpers.setStaticField(FacebookConnector.class, "friendsPermissionRequest", false);
		ReflectionHelpers.setStaticField(FacebookConnector.class, "publishPermissionRequest", false);
		server.addUser("1001", "Ann", annPicture);
		server.addUser("1002", "Bob", bobPicture);
		server.addUser("1003", "Cy", "https://pics.localhost/cy.png");
		server.befriend("1001", "1002");
		server.befriend("1001", "1003");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the game with a token of the user cached, as an earlier sign-in leaves it. */
	protected String startWithCachedToken(String userId, String... permissions) {
		String token = server.issueToken(userId, permissions);
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationMilliseconds(bundle, System.currentTimeMillis() + 3600000);
		TokenCachingStrategy.putLastRefreshMilliseconds(bundle, System.currentTimeMillis());
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList(permissions));
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication(), cacheKey).save(bundle);
		startGame();
		return token;
	}

	protected void startGame() {
		game = Robolectric.buildActivity(GameActivity.class).setup();
		facebook = game.get().facebook;
	}

	/** The user signs in from the cached token, with the permissions granted. */
	protected void loggedIn(String userId, String... permissions) throws Exception {
		startWithCachedToken(userId, permissions);
		facebook.login();
		called("nativeFbSession[true]");
		ShadowJniWrapper.calls.clear();
	}

	/** Waits until done, running the main looper meanwhile. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the first native callback that starts with prefix, and takes it from the record. */
	protected static String called(String prefix) throws InterruptedException {
		await(() -> calls(prefix) != null);
		String call = calls(prefix);
		ShadowJniWrapper.calls.remove(call);
		return call;
	}

	protected static String calls(String prefix) {
		for (String call : ShadowJniWrapper.calls) {
			if (call.startsWith(prefix)) return call;
		}
		return null;
	}

	/** Answers the latest dialog as the user would: picks as FacebookServer.dialog says, or cancels when picked is null. */
	protected void answerDialog(String... picked) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView view = ReflectionHelpers.callInstanceMethod(dialog, "getWebView");
		String url = shadowOf(view).getLastLoadedUrl();
		String redirect = picked == null ? server.cancel(url) : server.dialog(url, picked);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
	}

	/** Plays the sign-in or permission dialog that the connector started, as FacebookServer.dialog says (null refuses). */
	protected void signIn(String... picked) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(login.get()).setCallingPackage(game.get().getPackageName());
		login.setup();
		answerDialog(picked);
		await(() -> login.get().isFinishing());
		shadowOf(game.get()).receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
