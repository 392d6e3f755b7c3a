// Stand-in for Identity's AuthorizationClient, which needs the Play services app: the account
// picker, consent screen and token service live there. Here authorize answers an AuthorizationResult
// granting the scopes asked for, with a fresh access token that DriveStandIn accepts; a test can ask
// for the consent step first (requireConsent), and the intent that step returns then grants.
// clearToken and revokeAccess make a token unusable.
package stubs.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(value = Identity.class, isInAndroidSdk = false)
public class IdentityStandIn {

	static final String CONSENT_ACTION = "stubs.host.AUTHORIZATION_CONSENT";
	static final String EXTRA_SCOPES = "stubs.host.extra.SCOPES";

	private static final Set<String> issued = new HashSet<>();
	private static final List<AuthorizationRequest> asked = new ArrayList<>();
	private static boolean requireConsent;

	/** From now on authorize first answers a result that needs the user's consent (a PendingIntent). */
	public static void requireConsent(boolean required) {
		fresh();
		requireConsent = required;
	}

	/** The intent the consent step returns when the user agrees to these scopes. */
	public static Intent consentResult(List<String> scopes) {
		return new Intent().putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(scopes));
	}

	/** Whether this access token was issued and is still valid. */
	public static synchronized boolean isIssued(String token) {
		fresh();
		return issued.contains(token);
	}

	/** Drops every token, as when access is revoked. */
	public static synchronized void revokeAll() {
		fresh();
		issued.clear();
	}

	/** The authorization requests the app made, in order. */
	public static synchronized List<AuthorizationRequest> requests() {
		fresh();
		return new ArrayList<>(asked);
	}

	@Implementation
	protected static AuthorizationClient getAuthorizationClient(Context context) {
		return client(context);
	}

	@Implementation
	protected static AuthorizationClient getAuthorizationClient(Activity activity) {
		return client(activity);
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(IdentityStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		issued.clear();
		asked.clear();
		requireConsent = false;
	}

	static synchronized AuthorizationResult grant(List<String> scopes) {
		// Tokens made here never expire; only clearToken, revokeAccess or revokeAll end them,
		// unlike real access tokens, which lapse.
		String token = "ya29.stand-in-" + UUID.randomUUID().toString().replace("-", "");
		issued.add(token);
		return new AuthorizationResult(null, token, null, scopes, null, null);
	}

	static AuthorizationClient client(Context context) {
		fresh();
		return StandInMap.proxy(AuthorizationClient.class, (m, a) -> {
			switch (m.getName()) {
				case "authorize": {
					AuthorizationRequest request = (AuthorizationRequest) a[0];
					ArrayList<String> scopes = new ArrayList<>();
					for (Scope s : request.getRequestedScopes()) {
						scopes.add(s.getScopeUri());
					}
					synchronized (IdentityStandIn.class) {
						asked.add(request);
					}
					if (requireConsent) {
						Intent consent = new Intent(CONSENT_ACTION).setPackage(context.getPackageName()).putStringArrayListExtra(EXTRA_SCOPES, scopes);
						PendingIntent pi = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
						return Tasks.forResult(new AuthorizationResult(null, null, null, scopes, null, pi));
					}
					// Already complete, where the real task completes only after Play services
					// answers.
					return Tasks.forResult(grant(scopes));
				}
				case "getAuthorizationResultFromIntent": {
					Intent data = (Intent) a[0];
					List<String> scopes = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
					if (scopes == null) {
						throw new com.google.android.gms.common.api.ApiException(com.google.android.gms.common.api.Status.RESULT_INTERNAL_ERROR);
					}
					return grant(scopes);
				}
				case "clearToken": {
					synchronized (IdentityStandIn.class) {
						issued.remove(((ClearTokenRequest) a[0]).getToken());
					}
					return Tasks.forResult(null);
				}
				case "revokeAccess":
					revokeAll();
					return Tasks.forResult(null);
				default:
					return null;
			}
		});
	}
}
