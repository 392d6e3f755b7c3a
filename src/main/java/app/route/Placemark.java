/*
 * Holds one immutable route placemark: names, masks, slope and elevation, a maneuver type, lane
 * data, distances and times to the destination, the next placemark and the next via, a position
 * and place, up to three highway shields, and region data. The main constructor turns a
 * comma-separated lane string into three checked lane integers. Both constructors then copy
 * several fields into extra final alias fields, so callers can read the same value under other
 * names. writeToParcel and the Parcel constructor must handle the fields in exactly the same
 * order. PlacemarkBuilder in this package calls the main constructor and passes defaults for the
 * route-position fields.
 */
package app.route;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelCreator;
import app.ui.DelegatingHelper;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;

import java.util.Objects;

/**
 * Every field is final and set once in one of the two constructors. equals, hashCode and toString
 * cover the primary fields but not the aliases, which only copy them.
 */
@SuppressWarnings({"JavadocDeclaration", "JavadocReference", "unused"})
public final class Placemark implements Parcelable
{
	// Also exposed as roadName and roadInfo.
	public final String targetName;

	public final String exitName;

	// Nullable and also exposed as ordinal and exitDirection; the Parcel constructor reads a
	// presence byte before the int, so null comes back as null.
	public final Integer exitOrdinal;

	public final String dayMask;

	public final String monthMask;

	// Boxed so it can be absent, like elevation; on read a presence byte of 0 yields null.
	public final Double slope;

	public final Double elevation;

	// Also exposed as maneuverType and laneTurnType.
	public final int type;

	// Lane info, as a comma-separated string
	public final String laneInfo;

	// Total lanes, parsed from the lane info string
	public final int laneInfoTotal;

	// First lane of the range, parsed from the lane info string
	public final int laneInfoStart;

	// Last lane of the range, parsed from the lane info string
	public final int laneInfoEnd;

	// equals compares doubles with Double.compare, so NaN matches NaN while 0.0 and -0.0 differ.
	public final double distToDest;

	public final double timeToDest;

	// Also exposed as latLon, point and location, all holding this same reference.
	public final LatLon position;

	// PlacemarkBuilder passes -1 here, as it does for index, nextVia and prevVia.
	public final int routeShapeId;

	// Both headings are written straight to the Parcel rather than through the helper, and are
	// read back with readFloat in the same slot.
	public final float initialHeading;

	public final float finalHeading;

	// Also exposed as destination, place and nextPlace.
	public final GeoPlace geoPlace;

	// Also exposed as id.
	public final int index;

	// Also exposed as distance.
	public final double distToNext;

	public final double timeToNext;

	// Also exposed as nextIndex.
	public final int nextVia;

	// Also exposed as matchedDistance.
	public final double distToNextVia;

	public final double timeToNextVia;

	public final int prevVia;

	public final String timeZoneId;

	// Three shield slots filled from indices 0, 1 and 2 of the constructor's shield arrays; each
	// slot is parceled as type, route number, heading and aux before the next slot.
	public final Integer hwyShieldType1, hwyShieldType2, hwyShieldType3;
	public final String hwyShieldRtNum1, hwyShieldRtNum2, hwyShieldRtNum3;
	public final String hwyShieldHeading1, hwyShieldHeading2, hwyShieldHeading3;
	public final String hwyShieldAux1, hwyShieldAux2, hwyShieldAux3;

	public final String country;

	// Also exposed as state.
	public final String region;

	public final int layoverTime;

	// Nullable and also exposed as nodeId.
	public final Integer sharpTurn;

	// Parceled as the int 1 or 0 and read back as true for any nonzero value.
	public final boolean isForStreetView;

	/*
	 * Other names of fields above: the road name, exit ordinal, maneuver type, the lane count and
	 * first and last lane with their turn type, the position, the place reached, the region, the
	 * index and the next via index, the distances to the next placemark and to the next via, and
	 * the sharp turn value.
	 */
	public final String roadName, roadInfo;
	public final Integer ordinal, exitDirection;
	public final int maneuverType, laneTurnType;
	// These hold the checked lane values, so they are 0 whenever the lane string was rejected.
	public final int laneCount, firstLane, lastLane;
	public final LatLon latLon, point, location;
	public final GeoPlace destination, place, nextPlace;
	public final String state;
	public final int id, nextIndex;
	public final double distance, matchedDistance;
	public final Integer nodeId;

	// Null is accepted for every reference parameter except the four shield arrays, which are
	// indexed 0 to 2 directly. Each of those arrays must therefore be non-null and hold at least
	// three elements, or the constructor throws.
	public Placemark(
			String targetName, String exitName, Integer exitOrdinal, String dayMask, String monthMask,
			Double slope, Double elevation, int type, String laneInfo,
			double distToDest, double timeToDest, LatLon position, int routeShapeId,
			float initialHeading, float finalHeading, GeoPlace geoPlace,
			int index, double distToNext, double timeToNext, int nextVia,
			double distToNextVia, double timeToNextVia, int prevVia, String timeZoneId,
			// Start of shield params
			Integer[] shieldTypes, String[] shieldRtNums, String[] shieldHeadings, String[] shieldAuxes,
			String country, String region, int layoverTime, Integer sharpTurn, boolean isForStreetView)
	{
		this.targetName = targetName;
		this.exitName = exitName;
		this.exitOrdinal = exitOrdinal;
		this.dayMask = dayMask;
		this.monthMask = monthMask;
		this.slope = slope;
		this.elevation = elevation;
		this.type = type;
		this.laneInfo = laneInfo;

		// Parse total, start and end lane from the lane info string when it has at least 3 values
		int laneInfoStart = 0, laneInfoTotal = 0, laneInfoEnd = 0;
		if (laneInfo != null && !laneInfo.isEmpty())
		{
			// split drops trailing empty strings, so "4,2," yields only two values and the lane
			// fields stay at 0.
			String laneVals[] = laneInfo.split(",");
			if (laneVals.length > 2)
			{
				try
				{
					// Example: "4,2,3" gives total 4, start 2 and end 3 and passes the check; a
					// fourth entry, as in "4,2,3,1", is ignored. A blank or non-numeric entry such
					// as "4,,3" makes parseInt throw.
					laneInfoTotal = Integer.parseInt(laneVals[0]);
					laneInfoStart = Integer.parseInt(laneVals[1]);
					laneInfoEnd = Integer.parseInt(laneVals[2]);

					// ...but throw it all out if the values are bogus. If total isn't zero then
					// reject a single lane, a range of all lanes 1..total, start > end, or end > total.
					if (laneInfoTotal > 0 && (laneInfoTotal == 1 ||
							((laneInfoStart == 1 && laneInfoEnd == laneInfoTotal) ||
									laneInfoStart > laneInfoEnd || laneInfoEnd > laneInfoTotal)))
					{
						// Examples: "4,1,4" covers every lane and "1,1,1" has a single lane, so
						// both are rejected, as are "4,3,2" and "4,2,5". With total 0, as in
						// "0,3,1", the check is skipped and 0, 3 and 1 are kept.
						throw new NumberFormatException("bad lane info");
					}
				}
				catch (NumberFormatException e)
				{
					// Reached from both a parse failure and the rejection above. Resetting all
					// three keeps a value parsed before a later entry failed from reaching the
					// fields.
					laneInfoStart = 0;
					laneInfoTotal = 0;
					laneInfoEnd = 0;
				}
			}
		}
		// The locals, not the raw string, feed both these fields and the laneCount, firstLane and
		// lastLane aliases set below.
		this.laneInfoTotal = laneInfoTotal;
		this.laneInfoStart = laneInfoStart;
		this.laneInfoEnd = laneInfoEnd;

		this.distToDest = distToDest;
		this.timeToDest = timeToDest;
		this.position = position;
		this.routeShapeId = routeShapeId;
		this.initialHeading = initialHeading;
		this.finalHeading = finalHeading;
		this.geoPlace = geoPlace;
		this.index = index;
		this.distToNext = distToNext;
		this.timeToNext = timeToNext;
		this.nextVia = nextVia;
		this.distToNextVia = distToNextVia;
		this.timeToNextVia = timeToNextVia;
		this.prevVia = prevVia;
		this.timeZoneId = timeZoneId;

		// Only indices 0 to 2 are read, so any extra array elements are ignored.
		hwyShieldType1 = shieldTypes[0];
		hwyShieldType2 = shieldTypes[1];
		hwyShieldType3 = shieldTypes[2];

		hwyShieldRtNum1 = shieldRtNums[0];
		hwyShieldRtNum2 = shieldRtNums[1];
		hwyShieldRtNum3 = shieldRtNums[2];

		hwyShieldHeading1 = shieldHeadings[0];
		hwyShieldHeading2 = shieldHeadings[1];
		hwyShieldHeading3 = shieldHeadings[2];

		hwyShieldAux1 = shieldAuxes[0];
		hwyShieldAux2 = shieldAuxes[1];
		hwyShieldAux3 = shieldAuxes[2];

		this.country = country;
		this.region = region;
		this.layoverTime = layoverTime;
		this.sharpTurn = sharpTurn;
		this.isForStreetView = isForStreetView;

		// The Parcel constructor repeats these alias assignments, so a new alias must be added in
		// both constructors.
		this.roadName = this.roadInfo = targetName;
		this.ordinal = this.exitDirection = exitOrdinal;
		this.maneuverType = this.laneTurnType = type;
		this.laneCount = laneInfoTotal;
		this.firstLane = laneInfoStart;
		this.lastLane = laneInfoEnd;
		this.latLon = this.point = this.location = position;
		this.destination = this.place = this.nextPlace = geoPlace;
		this.state = region;
		this.id = index;
		this.nextIndex = nextVia;
		this.distance = distToNext;
		this.matchedDistance = distToNextVia;
		this.nodeId = sharpTurn;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	// Compares every primary field, the primitives first and then the objects through
	// Objects.equals, which treats two nulls as equal. Alias fields are skipped because each one
	// copies a compared field.
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// The class is final, so comparing getClass behaves the same as an instanceof test here.
		if (o == null || getClass() != o.getClass()) return false;

		Placemark placemark = (Placemark) o;

		if (type != placemark.type) return false;
		if (laneInfoTotal != placemark.laneInfoTotal) return false;
		if (laneInfoStart != placemark.laneInfoStart) return false;
		if (laneInfoEnd != placemark.laneInfoEnd) return false;
		if (Double.compare(placemark.distToDest, distToDest) != 0) return false;
		if (Double.compare(placemark.timeToDest, timeToDest) != 0) return false;
		if (routeShapeId != placemark.routeShapeId) return false;
		if (Float.compare(placemark.initialHeading, initialHeading) != 0) return false;
		if (Float.compare(placemark.finalHeading, finalHeading) != 0) return false;
		if (index != placemark.index) return false;
		if (Double.compare(placemark.distToNext, distToNext) != 0) return false;
		if (Double.compare(placemark.timeToNext, timeToNext) != 0) return false;
		if (nextVia != placemark.nextVia) return false;
		if (Double.compare(placemark.distToNextVia, distToNextVia) != 0) return false;
		if (Double.compare(placemark.timeToNextVia, timeToNextVia) != 0) return false;
		if (prevVia != placemark.prevVia) return false;
		if (layoverTime != placemark.layoverTime) return false;
		if (!Objects.equals(targetName, placemark.targetName)) return false;
		if (!Objects.equals(exitName, placemark.exitName)) return false;
		if (!Objects.equals(exitOrdinal, placemark.exitOrdinal)) return false;
		if (!Objects.equals(dayMask, placemark.dayMask)) return false;
		if (!Objects.equals(monthMask, placemark.monthMask)) return false;
		if (!Objects.equals(slope, placemark.slope)) return false;
		if (!Objects.equals(elevation, placemark.elevation)) return false;
		if (!Objects.equals(laneInfo, placemark.laneInfo)) return false;
		if (!Objects.equals(position, placemark.position)) return false;
		if (!Objects.equals(geoPlace, placemark.geoPlace)) return false;
		if (!Objects.equals(timeZoneId, placemark.timeZoneId)) return false;
		if (!Objects.equals(hwyShieldType1, placemark.hwyShieldType1)) return false;
		if (!Objects.equals(hwyShieldType2, placemark.hwyShieldType2)) return false;
		if (!Objects.equals(hwyShieldType3, placemark.hwyShieldType3)) return false;
		if (!Objects.equals(hwyShieldRtNum1, placemark.hwyShieldRtNum1)) return false;
		if (!Objects.equals(hwyShieldRtNum2, placemark.hwyShieldRtNum2)) return false;
		if (!Objects.equals(hwyShieldRtNum3, placemark.hwyShieldRtNum3)) return false;
		if (!Objects.equals(hwyShieldHeading1, placemark.hwyShieldHeading1)) return false;
		if (!Objects.equals(hwyShieldHeading2, placemark.hwyShieldHeading2)) return false;
		if (!Objects.equals(hwyShieldHeading3, placemark.hwyShieldHeading3)) return false;
		if (!Objects.equals(hwyShieldAux1, placemark.hwyShieldAux1)) return false;
		if (!Objects.equals(hwyShieldAux2, placemark.hwyShieldAux2)) return false;
		if (!Objects.equals(hwyShieldAux3, placemark.hwyShieldAux3)) return false;
		if (!Objects.equals(country, placemark.country)) return false;
		if (!Objects.equals(region, placemark.region)) return false;
		if (!Objects.equals(sharpTurn, placemark.sharpTurn)) return false;
		return isForStreetView == placemark.isForStreetView;
	}

	// Folds the same fields that equals compares into a running sum with multiplier 31, so equal
	// placemarks get equal hashes.
	@Override
	public int hashCode()
	{
		int result;
		long temp;
		result = (targetName != null ? targetName.hashCode() : 0);
		result = 31 * result + (exitName != null ? exitName.hashCode() : 0);
		result = 31 * result + (exitOrdinal != null ? exitOrdinal.hashCode() : 0);
		result = 31 * result + (dayMask != null ? dayMask.hashCode() : 0);
		result = 31 * result + (monthMask != null ? monthMask.hashCode() : 0);
		result = 31 * result + (slope != null ? slope.hashCode() : 0);
		result = 31 * result + (elevation != null ? elevation.hashCode() : 0);
		result = 31 * result + type;
		result = 31 * result + (laneInfo != null ? laneInfo.hashCode() : 0);
		result = 31 * result + laneInfoTotal;
		result = 31 * result + laneInfoStart;
		result = 31 * result + laneInfoEnd;
		// Folds a double's 64 bits into an int by XORing the high half into the low half, the same
		// result Double.hashCode gives.
		temp = Double.doubleToLongBits(distToDest);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(timeToDest);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (position != null ? position.hashCode() : 0);
		result = 31 * result + routeShapeId;
		// -0.0f compares equal to +0.0f, so both hash to 0; every other value uses its raw int
		// bits.
		result = 31 * result + (initialHeading != +0.0f ? Float.floatToIntBits(initialHeading) : 0);
		result = 31 * result + (finalHeading != +0.0f ? Float.floatToIntBits(finalHeading) : 0);
		result = 31 * result + (geoPlace != null ? geoPlace.hashCode() : 0);
		result = 31 * result + index;
		temp = Double.doubleToLongBits(distToNext);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(timeToNext);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + nextVia;
		temp = Double.doubleToLongBits(distToNextVia);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(timeToNextVia);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + prevVia;
		result = 31 * result + (timeZoneId != null ? timeZoneId.hashCode() : 0);
		result = 31 * result + (hwyShieldType1 != null ? hwyShieldType1.hashCode() : 0);
		result = 31 * result + (hwyShieldType2 != null ? hwyShieldType2.hashCode() : 0);
		result = 31 * result + (hwyShieldType3 != null ? hwyShieldType3.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum1 != null ? hwyShieldRtNum1.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum2 != null ? hwyShieldRtNum2.hashCode() : 0);
		result = 31 * result + (hwyShieldRtNum3 != null ? hwyShieldRtNum3.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading1 != null ? hwyShieldHeading1.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading2 != null ? hwyShieldHeading2.hashCode() : 0);
		result = 31 * result + (hwyShieldHeading3 != null ? hwyShieldHeading3.hashCode() : 0);
		result = 31 * result + (hwyShieldAux1 != null ? hwyShieldAux1.hashCode() : 0);
		result = 31 * result + (hwyShieldAux2 != null ? hwyShieldAux2.hashCode() : 0);
		result = 31 * result + (hwyShieldAux3 != null ? hwyShieldAux3.hashCode() : 0);
		result = 31 * result + (country != null ? country.hashCode() : 0);
		result = 31 * result + (region != null ? region.hashCode() : 0);
		result = 31 * result + layoverTime;
		result = 31 * result + (sharpTurn != null ? sharpTurn.hashCode() : 0);
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = 31 * result + (isForStreetView ? 1231 : 1237);
		return result;
	}

	// Lists the primary fields only. String values are wrapped in single quotes, so a null name
	// prints as 'null'.
	@Override
	public String toString()
	{
		return "Placemark{" +
				"targetName='" + targetName + '\'' +
				", exitName='" + exitName + '\'' +
				", exitOrdinal=" + exitOrdinal +
				", dayMask='" + dayMask + '\'' +
				", monthMask='" + monthMask + '\'' +
				", slope=" + slope +
				", elevation=" + elevation +
				", type=" + type +
				", laneInfo='" + laneInfo + '\'' +
				", laneInfoTotal=" + laneInfoTotal +
				", laneInfoStart=" + laneInfoStart +
				", laneInfoEnd=" + laneInfoEnd +
				", distToDest=" + distToDest +
				", timeToDest=" + timeToDest +
				", position=" + position +
				", routeShapeId=" + routeShapeId +
				", initialHeading=" + initialHeading +
				", finalHeading=" + finalHeading +
				", geoPlace=" + geoPlace +
				", index=" + index +
				", distToNext=" + distToNext +
				", timeToNext=" + timeToNext +
				", nextVia=" + nextVia +
				", distToNextVia=" + distToNextVia +
				", timeToNextVia=" + timeToNextVia +
				", prevVia=" + prevVia +
				", timeZoneId='" + timeZoneId + '\'' +
				", hwyShieldType1=" + hwyShieldType1 +
				", hwyShieldType2=" + hwyShieldType2 +
				", hwyShieldType3=" + hwyShieldType3 +
				", hwyShieldRtNum1='" + hwyShieldRtNum1 + '\'' +
				", hwyShieldRtNum2='" + hwyShieldRtNum2 + '\'' +
				", hwyShieldRtNum3='" + hwyShieldRtNum3 + '\'' +
				", hwyShieldHeading1='" + hwyShieldHeading1 + '\'' +
				", hwyShieldHeading2='" + hwyShieldHeading2 + '\'' +
				", hwyShieldHeading3='" + hwyShieldHeading3 + '\'' +
				", hwyShieldAux1='" + hwyShieldAux1 + '\'' +
				", hwyShieldAux2='" + hwyShieldAux2 + '\'' +
				", hwyShieldAux3='" + hwyShieldAux3 + '\'' +
				", country='" + country + '\'' +
				", region='" + region + '\'' +
				", layoverTime=" + layoverTime +
				", sharpTurn=" + sharpTurn +
				", isForStreetView=" + isForStreetView +
				'}';
	}

	// Writes every primary field in a fixed order that the Parcel constructor reads back one for
	// one. Alias fields are not written because the reader rebuilds them.
	@SuppressWarnings("JavaDoc")
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		DelegatingHelper parcelHelper = new DelegatingHelper(dest, 14);
		parcelHelper.writeString(targetName);
		parcelHelper.writeString(exitName);
		// The Parcel constructor expects a presence byte, 0 for null, before each value written
		// with a writeNullable call.
		parcelHelper.writeNullableInt(exitOrdinal);
		parcelHelper.writeString(dayMask);
		parcelHelper.writeString(monthMask);
		parcelHelper.writeNullableDouble(slope);
		parcelHelper.writeNullableDouble(elevation);
		parcelHelper.writeInt(type);
		parcelHelper.writeString(laneInfo);
		// The lane ints are written as well, so the reader takes them as stored instead of parsing
		// laneInfo again.
		parcelHelper.writeInt(laneInfoTotal);
		parcelHelper.writeInt(laneInfoStart);
		parcelHelper.writeInt(laneInfoEnd);
		parcelHelper.writeDouble(distToDest);
		parcelHelper.writeDouble(timeToDest);
		dest.writeParcelable(position, flags);
		parcelHelper.writeInt(routeShapeId);
		dest.writeFloat(initialHeading);
		dest.writeFloat(finalHeading);
		dest.writeParcelable(geoPlace, flags);
		parcelHelper.writeInt(index);
		parcelHelper.writeDouble(distToNext);
		parcelHelper.writeDouble(timeToNext);
		parcelHelper.writeInt(nextVia);
		parcelHelper.writeDouble(distToNextVia);
		parcelHelper.writeDouble(timeToNextVia);
		parcelHelper.writeInt(prevVia);
		parcelHelper.writeString(timeZoneId);
		// Shields go out slot by slot (type, route number, heading, aux) rather than in
		// field-declaration order, and the reader follows this slot order.
		parcelHelper.writeNullableInt(hwyShieldType1);
		parcelHelper.writeString(hwyShieldRtNum1);
		parcelHelper.writeString(hwyShieldHeading1);
		parcelHelper.writeString(hwyShieldAux1);
		parcelHelper.writeNullableInt(hwyShieldType2);
		parcelHelper.writeString(hwyShieldRtNum2);
		parcelHelper.writeString(hwyShieldHeading2);
		parcelHelper.writeString(hwyShieldAux2);
		parcelHelper.writeNullableInt(hwyShieldType3);
		parcelHelper.writeString(hwyShieldRtNum3);
		parcelHelper.writeString(hwyShieldHeading3);
		parcelHelper.writeString(hwyShieldAux3);
		parcelHelper.writeString(country);
		parcelHelper.writeString(region);
		parcelHelper.writeInt(layoverTime);
		parcelHelper.writeNullableInt(sharpTurn);
		// The boolean goes out as an int, so the reader must use readInt here, not readByte.
		parcelHelper.writeInt(isForStreetView ? 1 : 0);
	}

	// Reads the fields in the order writeToParcel wrote them. Any change to either side's order or
	// to a value's encoding must be made on both sides, or every later field reads shifted data.
	@SuppressWarnings("JavaDoc")
	public Placemark(Parcel in)
	{
		targetName = in.readString();
		exitName = in.readString();
		exitOrdinal = in.readByte() == 0 ? null : in.readInt();
		dayMask = in.readString();
		monthMask = in.readString();
		slope = in.readByte() == 0 ? null : in.readDouble();
		elevation = in.readByte() == 0 ? null : in.readDouble();
		type = in.readInt();
		// The lane ints are read from the parcel rather than derived again from this string, so no
		// lane check runs on this path.
		laneInfo = in.readString();
		laneInfoTotal = in.readInt();
		laneInfoStart = in.readInt();
		laneInfoEnd = in.readInt();
		distToDest = in.readDouble();
		timeToDest = in.readDouble();
		// The LatLon and GeoPlace class loaders are passed so the nested Parcelables can be found
		// when they are unmarshalled.
		position = in.readParcelable(LatLon.class.getClassLoader());
		routeShapeId = in.readInt();
		initialHeading = in.readFloat();
		finalHeading = in.readFloat();
		geoPlace = in.readParcelable(GeoPlace.class.getClassLoader());
		index = in.readInt();
		distToNext = in.readDouble();
		timeToNext = in.readDouble();
		nextVia = in.readInt();
		distToNextVia = in.readDouble();
		timeToNextVia = in.readDouble();
		prevVia = in.readInt();
		timeZoneId = in.readString();
		hwyShieldType1 = in.readByte() == 0 ? null : in.readInt();
		hwyShieldRtNum1 = in.readString();
		hwyShieldHeading1 = in.readString();
		hwyShieldAux1 = in.readString();
		hwyShieldType2 = in.readByte() == 0 ? null : in.readInt();
		hwyShieldRtNum2 = in.readString();
		hwyShieldHeading2 = in.readString();
		hwyShieldAux2 = in.readString();
		hwyShieldType3 = in.readByte() == 0 ? null : in.readInt();
		hwyShieldRtNum3 = in.readString();
		hwyShieldHeading3 = in.readString();
		hwyShieldAux3 = in.readString();
		country = in.readString();
		region = in.readString();
		layoverTime = in.readInt();
		sharpTurn = in.readByte() == 0 ? null : in.readInt();
		isForStreetView = in.readInt() != 0;

		// Aliases are rebuilt from the fields just read, matching the assignments in the main
		// constructor.
		roadName = roadInfo = targetName;
		ordinal = exitDirection = exitOrdinal;
		maneuverType = laneTurnType = type;
		laneCount = laneInfoTotal;
		firstLane = laneInfoStart;
		lastLane = laneInfoEnd;
		latLon = point = location = position;
		destination = place = nextPlace = geoPlace;
		state = region;
		id = index;
		nextIndex = nextVia;
		distance = distToNext;
		matchedDistance = distToNextVia;
		nodeId = sharpTurn;
	}

	// Android looks up the Parcelable factory through this public static CREATOR field.
	public static final Parcelable.Creator<Placemark> CREATOR = new ParcelCreator(27);
}
