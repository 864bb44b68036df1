package com.dravelix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The example: the host's part, a game's activity that creates the connector and forwards the
 * lifecycle calls to it, as the engine's activity does.
 */
public class GameActivity extends Activity {
	public static final String appId = "4242424242";
	public static final String namespace = "mygame";
	public FacebookConnector facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = new FacebookConnector(this, appId, namespace);
		facebook.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		facebook.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		facebook.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}
}
