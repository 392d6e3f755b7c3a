// Part of the host (a Robolectric plugin, named in src/test/resources/META-INF/services): each test starts as a
// new app process. Robolectric runs the tests that share a configuration in one class loader, so the process
// singletons of the androidx process lifecycle and startup library would outlive a test's application. Before
// each test's Application is created, the process lifecycle is back to one that has no observers and has seen no
// activity, and the startup library has initialised nothing, as at a process start; the manifest's startup
// provider (created by StartApp.startProcess) then starts them for this application. AppCompat's list of live
// activities (a night mode change recreates each) and its night mode start empty too: an earlier test's activity
// is not one of this process.
package stubs.host;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

public final class NewProcess implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
		ReflectionHelpers.setField(owner, "startedCounter", 0);
		ReflectionHelpers.setField(owner, "resumedCounter", 0);
		ReflectionHelpers.setField(owner, "pauseSent", true);
		ReflectionHelpers.setField(owner, "stopSent", true);
		ReflectionHelpers.setField(owner, "handler", null);
		ReflectionHelpers.<AtomicBoolean>getStaticField(LifecycleDispatcher.class, "initialized").set(false);
		ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
		ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
		ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
	}
}
