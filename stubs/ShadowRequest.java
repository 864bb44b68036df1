/*
 * Stand-in for Android's HTTP client behaviour, for tests only: a Robolectric shadow of the
 * Facebook SDK's Request.createConnection. Android ignores the SDK's chunked streaming mode on
 * GET and DELETE, the JDK's client refuses it; this opens the connection with the same headers,
 * less chunked mode.
 */
package stubs;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
