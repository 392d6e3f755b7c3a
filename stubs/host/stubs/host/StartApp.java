// Start command: runs the app under Robolectric as Android starts it (the manifest's <application>
// class, then the launcher activity, or the activity/intent named by -Dstart.activity, -Dstart.action,
// -Dstart.data), with the local server as its hosts and a fed location; prints what the first screen
// shows and writes a screenshot to target/start-<activity>.png. Run through Maven (see README):
//   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.data=geo:40.7,-74.0]
//   [-Dstart.action=...] [-Dstart.activity=...] [-Dapp.location=lat,lon]
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = StartApp.RecordingJobScheduler.class)
public class StartApp {

	/**
	 * The work items that JobIntentService.enqueueWork hands the job scheduler (which Robolectric never
	 * runs), kept so that the run (or a test) can do them through the service's onHandleWork. It
	 * records each JobWorkItem as it is made: the scheduler itself is one object for all the tests of a
	 * run, so a shadow on it would keep the first test's configuration.
	 */
	@Implements(JobWorkItem.class)
	public static class RecordingJobScheduler {
		static final List<Intent> work = new ArrayList<>();

		@RealObject
		private JobWorkItem real;

		@Implementation
		protected void __constructor__(Intent intent) {
			// This runs the real JobWorkItem constructor, so the item still holds its intent as
			// the platform class does; unlike the platform class, each new item also records that
			// intent in work, after dropping what an earlier test left there.
			Shadow.invokeConstructor(JobWorkItem.class, real, ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			synchronized (work) {
				fresh();
				work.add(intent);
			}
		}

		/** The work of an earlier test (or run) is dropped. */
		private static void fresh() {
			if (HostState.isNew(RecordingJobScheduler.class)) {
				work.clear();
			}
		}

		/** Takes the first work enqueued with this action (tests: to run it through the service's onHandleWork), or null. */
		public static Intent take(String action) {
			synchronized (work) {
				fresh();
				for (Intent intent : work) {
					if (action.equals(intent.getAction())) {
						work.remove(intent);
						return intent;
					}
				}
			}
			return null;
		}
	}

	@Test
	public void start() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowLog.stream = System.out;
		LocalServer server = LocalServer.start(0);
		System.setProperty("app.hosts", server.baseUrl());
		try {
			run();
		} finally {
			server.stop();
			System.clearProperty("app.hosts");
		}
	}

	private void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startProcess(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		// the device is online (the local server answers for every host)
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),
				shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
		Location here = LocationStandIn.lastLocation();
		if (here == null) {
			LocationStandIn.feed(40.2732, -76.8867);
		} else {
			LocationStandIn.feed(here);
		}

		Intent intent = startIntent(app);
		say("application: " + app.getClass().getName());
		say("intent: " + intent);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		LocationStandIn.feed(LocationStandIn.lastLocation());
		settle();
		// The activity may have been recreated meanwhile (e.g. for the day/night theme): show the one on screen.
		for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			activity = resumed;
		}
		// The device's speech engine answers the screen's voice-data check: its voices are installed.
		List<Intent> started = new ArrayList<>();
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			started.add(next);
		}
		if (started.stream().anyMatch(next -> TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction()))) {
			shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
			settle();
		}

		say("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		say("title: " + activity.getTitle());
		if (activity instanceof FragmentActivity) {
			for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				say("fragment: " + fragment.getClass().getName() + (fragment.isVisible() ? "" : " (hidden)"));
			}
		}
		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		List<Toolbar> toolbars = new ArrayList<>();
		List<NavigationView> drawers = new ArrayList<>();
		walk(decor, texts, toolbars, drawers);
		for (Toolbar toolbar : toolbars) {
			say("toolbar: " + (toolbar.getTitle() == null ? "" : toolbar.getTitle()));
			printMenu("options menu", toolbar.getMenu(), "  ");
		}
		Menu options = shadowOf(activity).getOptionsMenu();
		if (toolbars.isEmpty() && options != null) {
			printMenu("options menu", options, "  ");
		}
		for (NavigationView drawer : drawers) {
			printMenu("drawer", drawer.getMenu(), "  ");
		}
		StandInMap map = MapStandIn.last();
		if (map != null) {
			say("map: camera " + map.camera().target + " zoom " + map.camera().zoom + ", type " + map.mapType() + ", traffic "
					+ map.trafficEnabled() + ", " + map.polylines().size() + " polyline(s)");
			for (com.google.android.gms.maps.model.Marker marker : map.markers()) {
				if (marker.isVisible()) {
					say("  marker " + marker.getPosition() + (marker.getTitle() == null ? "" : " \"" + marker.getTitle() + "\""));
				}
			}
		}
		say("visible texts:");
		for (String text : texts) {
			say("  " + text);
		}
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			started.add(next);
		}
		for (Intent next : started) {
			say("started: " + next);
		}
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			say("started service: " + next);
		}
		if (ShadowToast.shownToastCount() > 0) {
			say("last toast: " + ShadowToast.getTextOfLatestToast() + " (" + ShadowToast.shownToastCount() + " shown)");
		}
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			List<String> lines = new ArrayList<>();
			walk(dialog.getWindow().getDecorView(), lines, new ArrayList<>(), new ArrayList<>());
			say("dialog: " + String.join(" | ", lines));
		}
		shot(activity, decor);
	}

	/**
	 * The app's process as a device with Play services starts it: the Play services package is installed,
	 * and the manifest's providers of the app's process are created (Android creates them before
	 * Application.onCreate; Robolectric creates a provider only on its first query). The startup provider
	 * among them starts the process lifecycle, which tells the app whether it is in the foreground.
	 */
	public static void startProcess(Application app) {
		PlayServicesStandIn.install(app);
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
			for (ProviderInfo provider : info.providers) {
				if (provider.enabled && provider.processName.equals(info.applicationInfo.processName)) {
					Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
				}
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The manifest's launcher intent, or the one the start.* properties name. */
	private static Intent startIntent(Application app) {
		PackageManager pm = app.getPackageManager();
		String activity = System.getProperty("start.activity");
		String action = System.getProperty("start.action");
		String data = System.getProperty("start.data");
		if (activity == null && action == null && data == null) {
			return pm.getLaunchIntentForPackage(app.getPackageName());
		}
		Intent intent = new Intent(action != null ? action : data != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN);
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		if (activity != null) {
			intent.setClassName(app, activity);
		} else {
			ResolveInfo info = pm.resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalArgumentException("no activity of the manifest takes " + intent);
			}
			intent.setClassName(app, info.activityInfo.name);
		}
		return intent;
	}

	/** Lets the main looper run and does the jobs enqueued meanwhile, each on a worker thread as JobIntentService does. */
	private static void settle() throws Exception {
		for (int round = 0; round < 10; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			List<Intent> jobs;
			synchronized (RecordingJobScheduler.work) {
				jobs = new ArrayList<>(RecordingJobScheduler.work);
				RecordingJobScheduler.work.clear();
			}
			if (jobs.isEmpty()) {
				return;
			}
			for (Intent job : jobs) {
				doWork(job.getComponent().getClassName(), job);
			}
		}
	}

	private static void doWork(String serviceName, Intent intent) throws Exception {
		say("job: " + serviceName.substring(serviceName.lastIndexOf('.') + 1) + " " + intent.getAction());
		Object service = Robolectric.buildService(Class.forName(serviceName).asSubclass(android.app.Service.class), intent).create().get();
		Method handle = null;
		for (Class<?> c = service.getClass(); handle == null && c != null; c = c.getSuperclass()) {
			try {
				handle = c.getDeclaredMethod("onHandleWork", Intent.class);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		handle.setAccessible(true);
		Method onHandleWork = handle;
		Throwable[] failed = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				onHandleWork.invoke(service, intent);
			} catch (java.lang.reflect.InvocationTargetException e) {
				failed[0] = e.getCause();
			} catch (Throwable e) {
				failed[0] = e;
			}
		}, "job " + serviceName);
		worker.start();
		while (worker.isAlive()) {
			worker.join(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (failed[0] != null) {
			throw new AssertionError("job " + serviceName + " " + intent.getAction() + " failed", failed[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void walk(View view, List<String> texts, List<Toolbar> toolbars, List<NavigationView> drawers) {
		if (view instanceof Toolbar) {
			toolbars.add((Toolbar) view);
		}
		if (view instanceof NavigationView) {
			drawers.add((NavigationView) view);
		}
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				walk(group.getChildAt(i), texts, toolbars, drawers);
			}
		}
	}

	private static void printMenu(String name, Menu menu, String indent) {
		if (name != null) {
			say(name + ":");
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String state = (item.isVisible() ? "" : " (hidden)") + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : "");
			say(indent + item.getTitle() + state);
			if (item.hasSubMenu()) {
				printMenu(null, item.getSubMenu(), indent + "  ");
			}
		}
	}

	private static void shot(Activity activity, View decor) throws Exception {
		int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		TypedValue background = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
			canvas.drawColor(background.data);
		}
		decor.draw(canvas);
		File dir = new File("target");
		dir.mkdirs();
		File png = new File(dir, "start-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("screenshot: " + png.getAbsolutePath() + " (" + width + "x" + height + ")");
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
