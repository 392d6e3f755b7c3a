// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs the Play services app (the
// token and message delivery run there) and a FirebaseApp set up from google-services values that
// this build doesn't have. Here getInstance() answers one messaging object whose getToken() gives a
// local registration token (the same for the run; setToken for tests), and topic and token calls
// succeed. Messages reach the app as a test delivers them: call the app's
// FirebaseMessagingService.onMessageReceived with a RemoteMessage.
package stubs.host;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class FirebaseStandIn {

	private static FirebaseMessaging instance;
	private static String token;
	private static final List<String> topics = new ArrayList<>();
	private static boolean autoInit = true;

	/** The registration token getToken() answers from now on. */
	public static synchronized void setToken(String value) {
		fresh();
		token = value;
	}

	/** The token getToken() answers (made on first use). */
	public static synchronized String token() {
		fresh();
		if (token == null) {
			token = "stand-in-fcm:" + UUID.randomUUID().toString().replace("-", "");
		}
		return token;
	}

	/** The topics the app subscribed to. */
	public static synchronized List<String> topics() {
		fresh();
		return new ArrayList<>(topics);
	}

	@Implementation
	protected static synchronized FirebaseMessaging getInstance() {
		fresh();
		if (instance == null) {
			try {
				ClassLoader loader = FirebaseMessaging.class.getClassLoader();
				instance = ReflectionHelpers.callConstructor(FirebaseMessaging.class,
						ClassParameter.from(FirebaseApp.class, null),
						ClassParameter.from(FirebaseInstanceIdInternal.class, null),
						ClassParameter.from(Provider.class, null),
						ClassParameter.from(Subscriber.class, null),
						ClassParameter.from(Class.forName("com.google.firebase.messaging.Metadata", false, loader), null),
						ClassParameter.from(Class.forName("com.google.firebase.messaging.GmsRpc", false, loader), null),
						ClassParameter.from(FirebaseInstallationsApi.class, null),
						ClassParameter.from(Executor.class, null),
						ClassParameter.from(Executor.class, null),
						ClassParameter.from(Executor.class, null));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/** The messaging object is made here without a FirebaseApp; none of the real set-up runs. */
	@Implementation
	protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
			Subscriber subscriber, @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
			@ClassName("com.google.firebase.messaging.GmsRpc") Object rpc, FirebaseInstallationsApi installations,
			Executor taskExecutor, Executor initExecutor, Executor fileExecutor) {
	}

	@Implementation
	public Task<String> getToken() {
		// The task is already complete here; the real client's token task completes later, after
		// Play services answers.
		return Tasks.forResult(token());
	}

	@Implementation
	public Task<Void> deleteToken() {
		synchronized (FirebaseStandIn.class) {
			token = null;
		}
		return Tasks.forResult(null);
	}

	@Implementation
	public Task<Void> subscribeToTopic(String topic) {
		synchronized (FirebaseStandIn.class) {
			if (!topics.contains(topic)) {
				topics.add(topic);
			}
		}
		return Tasks.forResult(null);
	}

	@Implementation
	public Task<Void> unsubscribeFromTopic(String topic) {
		synchronized (FirebaseStandIn.class) {
			topics.remove(topic);
		}
		return Tasks.forResult(null);
	}

	@Implementation
	public boolean isAutoInitEnabled() {
		fresh();
		return autoInit;
	}

	@Implementation
	public void setAutoInitEnabled(boolean enabled) {
		// Kept only in memory and reset per test; the real setting is stored and outlives the
		// process.
		fresh();
		autoInit = enabled;
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(FirebaseStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static synchronized void reset() {
		instance = null;
		token = null;
		topics.clear();
		autoInit = true;
	}
}
