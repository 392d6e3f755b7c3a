/*
 * Holds an immutable snapshot of a route leg: points, headings, types, length and duration, end
 * names, five placemarks with distance and time values, a place, a latitude and longitude, a label
 * and a timestamp. The copy constructor delegates to the field-by-field constructor. That
 * constructor and the Parcel constructor each finish by filling a second set of final fields,
 * which expose some of these values under navigation-panel names. writeToParcel and the Parcel
 * constructor must keep the same field order, and the alias fields are never written but
 * recomputed on every read.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

// A leg of a route with its end points, headings, names and placemarks, passed around as a Parcelable.
public final class RouteLeg implements Parcelable
{
	public final int routeId;
	public final String name;

	public final LatLon startPoint;
	/**
	 * startHeading is exposed again as speed, and endHeading as both alternateSpeed and course.
	 */
	public final float startHeading;
	public final float endHeading;
	/**
	 * startType is exposed again as speedLimitKmh, and endType as speedLimitMph.
	 */
	public final int startType;
	public final int endType;

	public final LatLon endPoint;
	public final double length;
	/**
	 * Also exposed as distanceAlongRoute, widened from int to long.
	 */
	public final int duration;

	public final LatLon midPoint;

	public final String fromName;
	public final String toName;

	public final int stepCount;

	/**
	 * Also exposed as laneInfo.
	 */
	public final Placemark firstPlacemark;
	public final double distance;
	public final double time;

	public final Placemark secondPlacemark;
	public final double leadDistance;
	public final double leadTime;
	/**
	 * Also exposed as both nextStopPlacemark and nextPlacemark.
	 */
	public final Placemark leadPlacemark;

	/**
	 * tailDistance is exposed again as nextStopMinutes, and tailPlacemark as destinationPlacemark.
	 */
	public final double tailDistance;
	public final double tailTime;
	public final Placemark tailPlacemark;

	/**
	 * midDistance is exposed again as destinationMinutes.
	 */
	public final double midDistance;
	public final double midTime;
	public final Placemark midPlacemark;

	public final GeoPlace geoPlace;

	public final double latitude;
	public final double longitude;

	/**
	 * Also exposed as currentTargetName.
	 */
	public final String label;

	public final long timestamp;

	/*
	 * Other names of fields above, as the navigation panel reads them: the speed in m/s and the
	 * course in degrees (startHeading, endHeading), the speed limits (startType km/h, endType mph),
	 * the route shape id reached (duration), minutes to the next stop and to the destination with
	 * their placemarks, the next maneuver with its lanes, and the current road name.
	 */
	public final float speed, alternateSpeed, course;
	public final int speedLimitKmh, speedLimitMph;
	public final long distanceAlongRoute;
	public final double nextStopMinutes, destinationMinutes;
	public final Placemark nextStopPlacemark, destinationPlacemark, laneInfo;
	// the next stop's placemark once more, as the main screen reads it
	public final Placemark nextPlacemark;
	public final String currentTargetName;

	/**
	 * Passes every primary field to the main constructor, which recomputes the aliases.
	 * Placemarks, points and the place are shared by reference, not duplicated.
	 */
	public RouteLeg(RouteLeg routeLeg)
	{
		this(
				routeLeg.routeId, routeLeg.name, routeLeg.startPoint, routeLeg.startHeading, routeLeg.endHeading,
				routeLeg.startType, routeLeg.endType, routeLeg.endPoint, routeLeg.length, routeLeg.duration,
				routeLeg.midPoint, routeLeg.fromName, routeLeg.toName, routeLeg.stepCount,
				routeLeg.firstPlacemark, routeLeg.distance, routeLeg.time,
				routeLeg.secondPlacemark, routeLeg.leadDistance, routeLeg.leadTime, routeLeg.leadPlacemark,
				routeLeg.tailDistance, routeLeg.tailTime, routeLeg.tailPlacemark,
				routeLeg.midDistance, routeLeg.midTime, routeLeg.midPlacemark,
				routeLeg.geoPlace,
				routeLeg.latitude, routeLeg.longitude,
				routeLeg.label, routeLeg.timestamp);
	}

	/**
	 * Stores each argument unchanged, with no checks and nulls allowed, and then derives the alias
	 * fields from those arguments.
	 */
	public RouteLeg(
			int routeId, String name,
			LatLon startPoint, float startHeading, float endHeading, int startType, int endType,
			LatLon endPoint, double length, int duration, LatLon midPoint,
			String fromName, String toName, int stepCount,
			Placemark firstPlacemark, double distance, double time,
			Placemark secondPlacemark, double leadDistance, double leadTime, Placemark leadPlacemark,
			double tailDistance, double tailTime, Placemark tailPlacemark,
			double midDistance, double midTime, Placemark midPlacemark,
			GeoPlace geoPlace,
			double latitude, double longitude,
			String label, long timestamp)
	{
		this.routeId = routeId;
		this.name = name;

		this.startPoint = startPoint;
		this.startHeading = startHeading;
		this.endHeading = endHeading;
		this.startType = startType;
		this.endType = endType;

		this.endPoint = endPoint;
		this.length = length;
		this.duration = duration;

		this.midPoint = midPoint;

		this.fromName = fromName;
		this.toName = toName;

		this.stepCount = stepCount;
		this.firstPlacemark = firstPlacemark;
		this.distance = distance;
		this.time = time;
		this.secondPlacemark = secondPlacemark;
		this.leadDistance = leadDistance;
		this.leadTime = leadTime;
		this.leadPlacemark = leadPlacemark;
		this.tailDistance = tailDistance;
		this.tailTime = tailTime;
		this.tailPlacemark = tailPlacemark;
		this.midDistance = midDistance;
		this.midTime = midTime;
		this.midPlacemark = midPlacemark;

		this.geoPlace = geoPlace;

		this.latitude = latitude;
		this.longitude = longitude;

		this.label = label;
		this.timestamp = timestamp;

		// The aliases are final, so every constructor that does not delegate must assign them; the
		// Parcel constructor repeats this block.
		this.speed = startHeading;
		this.alternateSpeed = this.course = endHeading;
		this.speedLimitKmh = startType;
		this.speedLimitMph = endType;
		this.distanceAlongRoute = duration;
		this.nextStopMinutes = tailDistance;
		this.nextStopPlacemark = leadPlacemark;
		this.destinationMinutes = midDistance;
		this.destinationPlacemark = tailPlacemark;
		this.nextPlacemark = leadPlacemark;
		this.laneInfo = firstPlacemark;
		this.currentTargetName = label;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Each placemark is rebuilt
	 * through Placemark's own CREATOR, found with its class loader.
	 */
	public RouteLeg(Parcel in)
	{
		routeId = in.readInt();
		name = in.readString();

		startPoint = in.readParcelable(LatLon.class.getClassLoader());
		startHeading = in.readFloat();
		endHeading = in.readFloat();
		startType = in.readInt();
		endType = in.readInt();

		endPoint = in.readParcelable(LatLon.class.getClassLoader());
		length = in.readDouble();
		duration = in.readInt();

		midPoint = in.readParcelable(LatLon.class.getClassLoader());

		fromName = in.readString();
		toName = in.readString();

		stepCount = in.readInt();
		firstPlacemark = in.readParcelable(Placemark.class.getClassLoader());
		distance = in.readDouble();
		time = in.readDouble();
		secondPlacemark = in.readParcelable(Placemark.class.getClassLoader());
		leadDistance = in.readDouble();
		leadTime = in.readDouble();
		leadPlacemark = in.readParcelable(Placemark.class.getClassLoader());
		tailDistance = in.readDouble();
		tailTime = in.readDouble();
		tailPlacemark = in.readParcelable(Placemark.class.getClassLoader());
		midDistance = in.readDouble();
		midTime = in.readDouble();
		midPlacemark = in.readParcelable(Placemark.class.getClassLoader());

		geoPlace = in.readParcelable(GeoPlace.class.getClassLoader());

		latitude = in.readDouble();
		longitude = in.readDouble();

		label = in.readString();
		timestamp = in.readLong();

		// Aliases are recomputed from the fields just read because writeToParcel never writes
		// them.
		speed = startHeading;
		alternateSpeed = course = endHeading;
		speedLimitKmh = startType;
		speedLimitMph = endType;
		distanceAlongRoute = duration;
		nextStopMinutes = tailDistance;
		nextStopPlacemark = leadPlacemark;
		destinationMinutes = midDistance;
		destinationPlacemark = tailPlacemark;
		nextPlacemark = leadPlacemark;
		laneInfo = firstPlacemark;
		currentTargetName = label;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Writes only the primary fields. Each placemark is nested with writeParcelable, which runs
	 * Placemark.writeToParcel with the same flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(routeId);
		dest.writeString(name);

		dest.writeParcelable(startPoint, flags);
		dest.writeFloat(startHeading);
		dest.writeFloat(endHeading);
		dest.writeInt(startType);
		dest.writeInt(endType);

		dest.writeParcelable(endPoint, flags);
		dest.writeDouble(length);
		dest.writeInt(duration);

		dest.writeParcelable(midPoint, flags);

		dest.writeString(fromName);
		dest.writeString(toName);

		dest.writeInt(stepCount);
		dest.writeParcelable(firstPlacemark, flags);
		dest.writeDouble(distance);
		dest.writeDouble(time);
		dest.writeParcelable(secondPlacemark, flags);
		dest.writeDouble(leadDistance);
		dest.writeDouble(leadTime);
		dest.writeParcelable(leadPlacemark, flags);
		dest.writeDouble(tailDistance);
		dest.writeDouble(tailTime);
		dest.writeParcelable(tailPlacemark, flags);
		dest.writeDouble(midDistance);
		dest.writeDouble(midTime);
		dest.writeParcelable(midPlacemark, flags);

		dest.writeParcelable(geoPlace, flags);

		dest.writeDouble(latitude);
		dest.writeDouble(longitude);

		dest.writeString(label);
		dest.writeLong(timestamp);
	}

	/**
	 * Android looks up the Parcelable factory through this public static CREATOR field.
	 */
	public static final Creator<RouteLeg> CREATOR = new ParcelCreator(26);
}
