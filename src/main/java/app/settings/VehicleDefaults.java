package app.settings;

// Default vehicles by unit system; the US customary one is Vehicle.createDefault(DEFAULT_TRUCK_US).

import com.albetia.route_lib.model.Vehicle;

/**
 * Static factories only; the private constructor prevents instances.
 */
public final class VehicleDefaults {
	private VehicleDefaults() {
	}

	/** The metric default truck. */
	public static Vehicle createMetricVehicle() {
		return Vehicle.createDefault(Vehicle.DEFAULT_TRUCK_EUROPE);
	}
}
