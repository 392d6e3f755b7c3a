/*
 * Supplies a map scale view with the current map projection and localized scale labels. The
 * projection comes from the activity's map and is null until that map exists. A label first
 * formats the scale number, then wraps it in a unit string chosen by the unit mode.
 */
package app.ui2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.albetia.common.widget.MapScaleView;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.R;

public final class MapScaleListener implements MapScaleView.OnMapScaleViewListener {

	public final MainActivity activity;

	public MapScaleListener(MainActivity owner) {
		activity = owner;
	}

	@Override
	public final Projection getProjection() {
		GoogleMap googleMap = activity.googleMap;
		if (googleMap == null) {
			return null;
		}
		return googleMap.getProjection();
	}

	@Override
	public final String formatScaleText(int scale, int unitMode) {
		Object[] formatArgs = new Object[1];
		formatArgs[0] = Integer.valueOf(scale);
		String scaleText = activity.getString(R.string.map_scale, formatArgs);
		// Modes 0 to 3 pick the mi_us, meter, km and nmi strings. Scale 500 with mode 2 formats
		// map_scale with 500, then wraps that text in km. Any other mode returns the bare number
		// text.
		switch (unitMode) {
			case 0:
				scaleText = activity.getString(R.string.mi_us, scaleText);
				break;
			case 1:
				scaleText = activity.getString(R.string.meter, scaleText);
				break;
			case 2:
				scaleText = activity.getString(R.string.km, scaleText);
				break;
			case 3:
				scaleText = activity.getString(R.string.nmi, scaleText);
				break;
			default:
				break;
		}
		return scaleText;
	}

}
