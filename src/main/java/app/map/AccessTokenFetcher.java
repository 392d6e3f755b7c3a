/*
 * Supplies a cloud access token to background work. It reuses the token cached in the app's
 * default shared preferences while more than the margin is left, and otherwise POSTs a request
 * with a hashed device serial and the joined scopes, then reads the token and expiry from the JSON
 * reply. Every fetch rewrites the cache: a new token replaces the stored pair, and a failure
 * clears it.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import app.route.RouteRepository;

import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessTokenFetcher {

	public static final List cloudScopes = Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");

	/**
	 * margin (in millis) before expiry within which a stored token is no longer reused
	 */
	public static final long expiryMarginMillis = TimeUnit.MINUTES.toMillis(30L);

	public static AccessToken fetchAccessToken(ReportJobIntentService service, List scope) {
		SharedPreferences prefs = service.getSharedPreferences(service.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		String accessTokenValue = prefs.getString("PREFS_ACCESS_TOKEN_VALUE", null);
		long accessTokenExpires = prefs.getLong("PREFS_ACCESS_TOKEN_EXPIRATION_TIME", -1L);

		// reuse an old token
		if (accessTokenValue != null && accessTokenExpires > 0L) {
			// Reuse needs more than 30 minutes left, so a token expiring 20 minutes from now is
			// fetched again.
			if (accessTokenExpires > System.currentTimeMillis() + expiryMarginMillis) {
				return new AccessToken(accessTokenValue, accessTokenExpires);
			}
		}

		// get a new token
		AccessToken accessToken = null;

		final RouteRepository routeRepository = RouteRepository.getInstance2();

		// The thread check comes after the cache lookup, so a cached token can still be returned
		// on the main thread; only the network path is refused there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Don't run this on the UI thread!");
		}
		{
			HttpFetcher fetcher = new HttpFetcher();
			fetcher.addUrl("https://auth-primary.example/google-auth-php/google-auth.php");
			fetcher.addUrl("https://auth-secondary.example/google-auth-php/google-auth.php");
			fetcher.usePost = true;
			fetcher.addParam("Action", "GetCloudPlatformToken");
			fetcher.addParam("Enable", "1");
			fetcher.addParam("serial", routeRepository.getHashedSerial("ttt"));

			// Scopes are joined with a pipe and no trailing separator, so [a, b] becomes a|b and
			// an empty list sends an empty string.
			StringBuilder scopeBuilder = new StringBuilder();
			for (String scopeItem : (List<String>) scope) {
				if (scopeBuilder.length() > 0) {
					scopeBuilder.append("|");
				}
				scopeBuilder.append(scopeItem);
			}
			fetcher.addParam("scopes", scopeBuilder.toString());

			fetcher.connectTimeout = 500;
			fetcher.readTimeout = 6_000;
			fetcher.doInput = true;

			if (fetcher.execute()) {
				try {
					String text = fetcher.getText();

					JSONObject json = new JSONObject(text);
					int status = json.getInt("status");
					// Any 2xx status counts as success; other statuses are logged with the
					// server's message and leave the token null.
					if (status == 200 || (status / 100) == 2) {
						JSONObject data = json.getJSONObject("data");
						String value = data.getString("access_token");
						if (!value.isEmpty()) {
							// An empty token leaves the result null; a missing field or a
							// non-numeric expires string lands in the catch, also giving null.
							accessToken = new AccessToken(value, Long.parseLong(data.getString("expires")));
						}
					} else {
						Log.w("Auth", "Token retrieval failure with: (" + status + ") " + json.optString("message"));
					}
				} catch (JSONException | NumberFormatException ignored) {
				}
			}
		}

		if (accessToken == null) {
			prefs.edit()
					.remove("PREFS_ACCESS_TOKEN_VALUE")
					.remove("PREFS_ACCESS_TOKEN_EXPIRATION_TIME")
					.apply();
		} else {
			prefs.edit()
					.putString("PREFS_ACCESS_TOKEN_VALUE", accessToken.tokenValue)
					.putLong("PREFS_ACCESS_TOKEN_EXPIRATION_TIME", accessToken.expirationTimeMillis)
					.apply();
		}
		return accessToken;
	}
}
