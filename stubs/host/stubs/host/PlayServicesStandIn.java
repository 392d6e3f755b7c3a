// Stand-in for GoogleApiAvailability's check, which needs the Play services app: without it the
// check answers SERVICE_INVALID and the app never sets up its map and services. Here it answers
// SUCCESS (or what a test sets with setStatus), so the app takes its real path onto the stand-ins;
// install puts the Play services package on the device, whose version the app reads.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class PlayServicesStandIn {

	private static int status = ConnectionResult.SUCCESS;

	/** What the availability check answers from now on (a ConnectionResult code); SUCCESS by default. */
	public static void setStatus(int connectionResult) {
		fresh();
		status = connectionResult;
	}

	@Implementation
	public int isGooglePlayServicesAvailable(Context context) {
		fresh();
		return status;
	}

	/**
	 * minApkVersion is ignored here: the answer is the set status even when the installed version
	 * is lower, where the real check compares the two.
	 */
	@Implementation
	public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		fresh();
		return status;
	}

	@Implementation
	public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
		fresh();
		return status == ConnectionResult.SUCCESS ? Tasks.forResult(null)
				: Tasks.forException(new com.google.android.gms.common.api.ApiException(new com.google.android.gms.common.api.Status(status)));
	}

	/** The Play services package in the device's package manager, as on a device that has Play services (the app shows its version). */
	public static void install(Context context) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
		gms.setLongVersionCode(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
		shadowOf(context.getPackageManager()).installPackage(gms);
	}

	/** Starts from the defaults once per test (or run). */
	static void fresh() {
		if (HostState.isNew(PlayServicesStandIn.class)) {
			reset();
		}
	}

	/** Back to the defaults (done by itself when a new test starts). */
	public static void reset() {
		status = ConnectionResult.SUCCESS;
	}
}
