// Part of the stand-ins for what needs the Play services app (this folder): their static state
// (fed locations, Drive files, purchases ...) lives as long as one test's Application, so each test
// starts from the stand-ins' defaults; Robolectric calls no @Resetter of shadows given in
// robolectric.properties.
package stubs.host;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

final class HostState {

	private static final Map<Class<?>, Application> owners = new HashMap<>();

	private HostState() {
	}

	/** True the first time a stand-in asks during a test (or run): its state must start afresh. */
	static synchronized boolean isNew(Class<?> standIn) {
		Application now = RuntimeEnvironment.getApplication();
		if (owners.get(standIn) == now) {
			return false;
		}
		owners.put(standIn, now);
		return true;
	}
}
