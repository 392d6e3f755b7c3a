/*
 * Holds one restriction record read from a database row and carries it between Android components
 * as a Parcelable. Restriction.Builder reads the row's columns by name and splits the encoded
 * point column into groups of LatLon. Its build() derives one normalized bearing per group when
 * the path type is 2 or 3, then calls the field constructor. Each pipe-and-comma text field is
 * kept verbatim next to a list of integer pairs parsed by parseIntPairs. writeToParcel and
 * Restriction(Parcel) must walk the fields in the same order for an object to survive a round
 * trip.
 */
package com.albetia.route_lib.model;

import app.ui.DelegatingHelper;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import creators.ModelCreator;

import app.geo.GeoUtils;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is final and set once by one of the two constructors. equals and hashCode cover
 * every field, including the parsed pair lists, so two instances built from the same text compare
 * equal.
 */
public final class Restriction implements Parcelable {

	/**
	 * The vehicle values are single bits, so several can be combined with | and tested with &.
	 * NO_RESTRICT is zero, meaning no bit is set.
	 */
	public static final int CDMSXX_VEHICLE_NO_RESTRICT = 0x00000000; // value 0
	public static final int CDMSXX_VEHICLE_CAR = 0x00000001; // value 1
	public static final int CDMSXX_VEHICLE_RV = 0x00000002; // value 2
	public static final int CDMSXX_VEHICLE_BUS = 0x00000004; // value 4
	public static final int CDMSXX_VEHICLE_TRUCK = 0x00000008; // value 8

	/**
	 * The class flags are also single bits, but the sequence jumps from 0x100 to 0x10000, so bits
	 * 9 to 15 carry no named class here.
	 */
	public static final int CDMS39_CLASS1 = 0x00000001; // value 1
	public static final int CDMS39_CLASS2 = 0x00000002; // value 2
	public static final int CDMS39_CLASS3 = 0x00000004; // value 4
	public static final int CDMS39_CLASS4 = 0x00000008; // value 8
	public static final int CDMS39_CLASS5 = 0x00000010; // value 16
	public static final int CDMS39_CLASS6 = 0x00000020; // value 32
	public static final int CDMS39_CLASS7 = 0x00000040; // value 64
	public static final int CDMS39_CLASS8 = 0x00000080; // value 128
	public static final int CDMS39_CLASS9 = 0x00000100; // value 256
	public static final int CDMS39_CLASS20 = 0x00010000; // value 65536
	public static final int CDMS39_CLASS21 = 0x00020000; // value 131072
	public static final int CDMS39_CLASS22 = 0x00040000; // value 262144
	public static final int CDMS39_CLASS23 = 0x00080000; // value 524288
	public static final int CDMS39_CLASS24 = 0x00100000; // value 1048576
	public static final int CDMS39_CLASS28 = 0x00200000; // value 2097152
	public static final int CDMS39_CLASS32 = 0x00400000; // value 4194304
	public static final int CDMS39_CLASS34 = 0x00800000; // value 8388608

	/**
	 * These are plain values rather than bit flags. TOLL and BEGIN_CUSTOM_VALUE are both 1000, so
	 * a stored value alone cannot tell the two names apart.
	 */
	public static final int CDMS53_TOLL = 0x000003E8; // value 1000
	public static final int CDMS53_BEGIN_CUSTOM_VALUE = 0x000003E8; // value 1000
	public static final int CDMS53_TUNNEL = 0x00000002; // value 2
	public static final int CDMS53_UNPAVED = 0x00002710; // value 10000

	/**
	 * Parses text of the form a,b|c,d into integer pairs in input order. Null yields an empty
	 * list, never null. For example "1,2|3,x|4|5,6,7" gives [(1,2)]: "3,x" fails parseInt, while
	 * "4" has one part and "5,6,7" has three, so both are skipped by the length check.
	 */
	public static ArrayList<Pair<Integer, Integer>> parseIntPairs(String str) {
		if (str == null) return new ArrayList<>();

		// The pipe is escaped because String.split takes a regular expression, where a bare |
		// would match the empty string.
		final String[] rows = str.split("\\|");

		final ArrayList<Pair<Integer, Integer>> result = new ArrayList<>(rows.length);

		for (String row : rows) {
			final String[] time = row.split(",");
			if (time.length != 2) continue;

			try {
				// The Pair is built only after both parseInt calls return, so a row with one bad
				// half adds nothing. parseInt does not trim, so a row such as " 1,2" is rejected
				// like any other malformed row.
				result.add(new Pair<>(Integer.parseInt(time[0]), Integer.parseInt(time[1])));
			} catch (NumberFormatException ignored) {
				// 不正な値は無視
			}

		}
		return result;
	}

	// _data15
	public final String title;

	// _data20
	public final Integer typeCode;

	// _cdms38
	public final Integer vehicleClass;

	// _cdms39
	public final Integer weightLimit;

	// _cdms41
	public final Integer heightLimit;

	// _cdms45
	public final Integer speedLimit;

	// _cdms42
	public final Integer widthLimit;

	// _cdms43
	public final Integer lengthLimit;

	// _cdms53
	public final Integer seasonLimit;

	// _cdms82
	public final Integer minuteLimit;

	// _cdms81
	public final Integer hourLimit;

	// _cdms46
	public final Integer dayLimit;

	// _cdms44
	public final Integer axleLimit;

	// _cdms75
	public final Integer vehicleMask;

	// _cdms39wt
	public final String descriptionText;
	/**
	 * This is the parsed form of descriptionText, derived once at construction. It is never null
	 * because parseIntPairs returns an empty list for null text; the same holds for the other pair
	 * lists below.
	 */
	public final ArrayList<Pair<Integer, Integer>> descriptionPairs;

	// _cdms75wt
	public final String noteText;
	public final ArrayList<Pair<Integer, Integer>> notePairs;

	// _cdms46wt
	public final String timeSpec;
	/**
	 * timeSpec and timeSpecPairs always agree, because both constructors assign the text and parse
	 * it in the same expression.
	 */
	public final ArrayList<Pair<Integer, Integer>> timeSpecPairs;

	// _cdms75l
	public final String routeText;
	public final ArrayList<Pair<Integer, Integer>> routePairs;

	// _cdms46l
	public final String zoneText;
	public final ArrayList<Pair<Integer, Integer>> zonePairs;

	// _data5
	public final ArrayList<List<LatLon>> pointGroups;
	/**
	 * When built by Builder.build for path types 2 or 3, this holds one entry per group in
	 * pointGroups. Each entry is a normalized bearing in degrees from Location.distanceBetween,
	 * not a length, and is null where a group's first and last points coincide. Otherwise the list
	 * is empty.
	 */
	public final ArrayList<Double> distances;

	/**
	 * The parameter order matches the order that writeToParcel and Restriction(Parcel) use, not
	 * the field declaration order. A new field must go in at the same position in all three
	 * places.
	 */
	public Restriction(
		final String title,
		final Integer typeCode,
		final Integer vehicleClass,
		final Integer weightLimit,
		final String descriptionText,
		final Integer heightLimit,
		final Integer widthLimit,
		final Integer lengthLimit,
		final Integer axleLimit,
		final Integer speedLimit,
		final Integer dayLimit,
		final String timeSpec,
		final String zoneText,
		final Integer seasonLimit,
		final Integer vehicleMask,
		final String noteText,
		final String routeText,
		final Integer hourLimit,
		final Integer minuteLimit,
		final ArrayList<List<LatLon>> pointGroups,
		final ArrayList<Double> distances
	) {
		this.title = title;
		this.typeCode = typeCode;

		this.weightLimit = weightLimit;
		this.heightLimit = heightLimit;
		// The assignment inside the call stores the raw text and parses it in one step, so the
		// text field and its pairs cannot drift apart.
		this.timeSpecPairs = Restriction.parseIntPairs(this.timeSpec = timeSpec);

		this.lengthLimit = lengthLimit;
		this.widthLimit = widthLimit;
		this.axleLimit = axleLimit;
		this.speedLimit = speedLimit;

		this.vehicleClass = vehicleClass;
		this.vehicleMask = vehicleMask;

		this.descriptionPairs = Restriction.parseIntPairs(this.descriptionText = descriptionText);
		this.notePairs = Restriction.parseIntPairs(this.noteText = noteText);

		this.dayLimit = dayLimit;
		this.seasonLimit = seasonLimit;

		this.routePairs = Restriction.parseIntPairs(this.routeText = routeText);
		this.zonePairs = Restriction.parseIntPairs(this.zoneText = zoneText);

		this.hourLimit = hourLimit;
		this.minuteLimit = minuteLimit;

		// The incoming lists are copied into fresh ArrayLists, so later changes to a builder's
		// outer lists do not reach this object; the inner point lists are shared, not copied. Null
		// becomes an empty list, which writeToParcel relies on when it calls size().
		this.pointGroups = new ArrayList<>();

		if (pointGroups != null) {
			this.pointGroups.addAll(pointGroups);
		}

		this.distances = new ArrayList<>();

		if (distances != null) {
			this.distances.addAll(distances);
		}

	}

	/**
	 * Returns read-only views. When there are groups, a new outer list wraps each inner list in an
	 * unmodifiable view, so callers can neither add groups nor edit points through the result.
	 */
	public List<List<LatLon>> getPointGroups() {
		final ArrayList<List<LatLon>> tmp = this.pointGroups;
		final int n;

		// With no groups there is nothing to wrap inside, so the field itself is wrapped directly
		// and the copy is skipped.
		if ((n = tmp.size()) == 0) {
			return Collections.unmodifiableList(tmp);
		}

		final ArrayList<List<LatLon>> list = new ArrayList<>(n);

		for (List<LatLon> e : tmp) {
			list.add(Collections.unmodifiableList(e));
		}

		return Collections.unmodifiableList(list);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;

		// This uses an exact class match rather than instanceof. The class is final, so the two
		// tests give the same answer here.
		if (obj == null || Restriction.class != obj.getClass()) {
			return false;
		}

		final Restriction restriction = (Restriction) obj;

		// The parsed pairs are compared as well as their source text. Because the pairs follow
		// from the text, they never decide the result on their own.
		return Objects.equals(this.title, restriction.title)
		    && Objects.equals(this.typeCode, restriction.typeCode)
		    && Objects.equals(this.weightLimit, restriction.weightLimit)
		    && Objects.equals(this.heightLimit, restriction.heightLimit)
		    && Objects.equals(this.timeSpec, restriction.timeSpec)
		    && Objects.equals(this.timeSpecPairs, restriction.timeSpecPairs)
		    && Objects.equals(this.lengthLimit, restriction.lengthLimit)
		    && Objects.equals(this.widthLimit, restriction.widthLimit)
		    && Objects.equals(this.axleLimit, restriction.axleLimit)
		    && Objects.equals(this.speedLimit, restriction.speedLimit)
		    && Objects.equals(this.vehicleClass, restriction.vehicleClass)
		    && Objects.equals(this.vehicleMask, restriction.vehicleMask)
		    && Objects.equals(this.descriptionText, restriction.descriptionText)
		    && Objects.equals(this.descriptionPairs, restriction.descriptionPairs)
		    && Objects.equals(this.noteText, restriction.noteText)
		    && Objects.equals(this.notePairs, restriction.notePairs)
		    && Objects.equals(this.dayLimit, restriction.dayLimit)
		    && Objects.equals(this.seasonLimit, restriction.seasonLimit)
		    && Objects.equals(this.routeText, restriction.routeText)
		    && Objects.equals(this.routePairs, restriction.routePairs)
		    && Objects.equals(this.zoneText, restriction.zoneText)
		    && Objects.equals(this.zonePairs, restriction.zonePairs)
		    && Objects.equals(this.hourLimit, restriction.hourLimit)
		    && Objects.equals(this.minuteLimit, restriction.minuteLimit)
		    && Objects.equals(this.pointGroups, restriction.pointGroups)
		    && Objects.equals(this.distances, restriction.distances);
	}

	@Override
	public int hashCode() {
		final String title = this.title;
		// This is a 31-multiplier chain: each step adds one field's hash, using 0 for null, then
		// multiplies by 31. int overflow simply wraps. The field order differs from equals, which
		// is consistent because both cover the same set of fields.
		final int result = (title != null ? title.hashCode() : 0) * 31;
		final Integer typeCode = this.typeCode;

		final int result1 = (result + (typeCode != null ? typeCode.hashCode() : 0)) * 31;
		final Integer vehicleClass = this.vehicleClass;

		final int result2 = (result1 + (vehicleClass != null ? vehicleClass.hashCode() : 0)) * 31;
		final Integer weightLimit = this.weightLimit;

		final int result3 = (result2 + (weightLimit != null ? weightLimit.hashCode() : 0)) * 31;
		final String descriptionText = this.descriptionText;

		final int result4 = (result3 + (descriptionText != null ? descriptionText.hashCode() : 0)
		) * 31;
		final ArrayList<Pair<Integer, Integer>> descriptionPairs = this.descriptionPairs;

		final int result5 = (result4 + (descriptionPairs != null ? descriptionPairs.hashCode() : 0
		)) * 31;
		final Integer heightLimit = this.heightLimit;

		final int result6 = (result5 + (heightLimit != null ? heightLimit.hashCode() : 0)) * 31;
		final Integer widthLimit = this.widthLimit;

		final int result7 = (result6 + (widthLimit != null ? widthLimit.hashCode() : 0)) * 31;
		final Integer lengthLimit = this.lengthLimit;

		final int result8 = (result7 + (lengthLimit != null ? lengthLimit.hashCode() : 0)) * 31;
		final Integer axleLimit = this.axleLimit;

		final int result9 = (result8 + (axleLimit != null ? axleLimit.hashCode() : 0)) * 31;
		final Integer speedLimit = this.speedLimit;

		final int result10 = (result9 + (speedLimit != null ? speedLimit.hashCode() : 0)) * 31;
		final Integer dayLimit = this.dayLimit;

		final int result11 = (result10 + (dayLimit != null ? dayLimit.hashCode() : 0)) * 31;
		final String timeSpec = this.timeSpec;

		final int result12 = (result11 + (timeSpec != null ? timeSpec.hashCode() : 0)) * 31;
		final ArrayList<Pair<Integer, Integer>> timeSpecPairs = this.timeSpecPairs;

		final int result13 = (result12 + (timeSpecPairs != null ? timeSpecPairs.hashCode() : 0))
		                     * 31;
		final String zoneText = this.zoneText;

		final int result14 = (result13 + (zoneText != null ? zoneText.hashCode() : 0)) * 31;
		final ArrayList<Pair<Integer, Integer>> zonePairs = this.zonePairs;

		final int result15 = (result14 + (zonePairs != null ? zonePairs.hashCode() : 0)) * 31;
		final Integer seasonLimit = this.seasonLimit;

		final int result16 = (result15 + (seasonLimit != null ? seasonLimit.hashCode() : 0)) * 31;
		final Integer vehicleMask = this.vehicleMask;

		final int result17 = (result16 + (vehicleMask != null ? vehicleMask.hashCode() : 0)) * 31;
		final String noteText = this.noteText;

		final int result18 = (result17 + (noteText != null ? noteText.hashCode() : 0)) * 31;
		final ArrayList<Pair<Integer, Integer>> notePairs = this.notePairs;

		final int result19 = (result18 + (notePairs != null ? notePairs.hashCode() : 0)) * 31;
		final String routeText = this.routeText;

		final int result20 = (result19 + (routeText != null ? routeText.hashCode() : 0)) * 31;
		final ArrayList<Pair<Integer, Integer>> routePairs = this.routePairs;

		final int result21 = (result20 + (routePairs != null ? routePairs.hashCode() : 0)) * 31;
		final Integer hourLimit = this.hourLimit;

		final int result22 = (result21 + (hourLimit != null ? hourLimit.hashCode() : 0)) * 31;
		final Integer minuteLimit = this.minuteLimit;

		final int result23 = (result22 + (minuteLimit != null ? minuteLimit.hashCode() : 0)) * 31;
		final ArrayList<List<LatLon>> pointGroups = this.pointGroups;

		final int result24 = (result23 + (pointGroups != null ? pointGroups.hashCode() : 0)) * 31;
		final ArrayList<Double> distances = this.distances;

		// The last field is added without a final multiply.
		return result24 + (distances != null ? distances.hashCode() : 0);
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		// Strings, nullable ints and nullable doubles go through the helper, while the LatLon
		// parcelables are written on its raw delegate.
		final DelegatingHelper helper = new DelegatingHelper(parcel, 14);

		// This sequence must match Restriction(Parcel) field for field. That reader takes title
		// and the other text fields straight from the parcel with readString, so each
		// helper.writeString here must produce what Parcel.readString consumes.
		helper.writeString(this.title);
		helper.writeNullableInt(this.typeCode);
		helper.writeNullableInt(this.vehicleClass);
		helper.writeNullableInt(this.weightLimit);
		helper.writeString(this.descriptionText);
		helper.writeNullableInt(this.heightLimit);
		helper.writeNullableInt(this.widthLimit);
		helper.writeNullableInt(this.lengthLimit);
		helper.writeNullableInt(this.axleLimit);
		helper.writeNullableInt(this.speedLimit);
		helper.writeNullableInt(this.dayLimit);
		helper.writeString(this.timeSpec);
		helper.writeString(this.zoneText);
		helper.writeNullableInt(this.seasonLimit);
		helper.writeNullableInt(this.vehicleMask);
		helper.writeString(this.noteText);
		helper.writeString(this.routeText);
		helper.writeNullableInt(this.hourLimit);
		helper.writeNullableInt(this.minuteLimit);

		// The write order from here on must mirror Restriction(Parcel) exactly: outer count, then
		// for each group its size and its LatLon parcelables, then one distance entry per group.
		helper.writeInt(this.pointGroups.size());

		for (List<LatLon> pointGroup : this.pointGroups) {
			final int n = pointGroup.size();

			helper.writeInt(n);
			// Passing flags on lets each LatLon see the caller's write flags. The reader loads
			// them with LatLon's class loader.
			for (LatLon e : pointGroup) ((Parcel) helper.delegate).writeParcelable(e, flags);
		}

		// 件数は書かず、読み込み側は pointGroups の件数を使う
		for (int i = 0, m = this.pointGroups.size(); i < m; i = i + 1) {
			// With 3 groups and 2 distances, the third entry is written as null. Distances beyond
			// the group count are not written at all, so they are lost across a parcel round trip.
			helper.writeNullableDouble(i < this.distances.size() ? this.distances.get(i) : null);
		}
	}

	/**
	 * Reads back exactly what writeToParcel wrote, in the same order. The text fields are
	 * re-parsed into pairs here rather than read as lists.
	 */
	public Restriction(final Parcel parcel) {
		final DelegatingHelper helper = new DelegatingHelper(parcel, 14);

		this.title = parcel.readString();
		this.typeCode = helper.readNullableInt();
		this.vehicleClass = helper.readNullableInt();
		this.weightLimit = helper.readNullableInt();
		this.descriptionPairs =
			Restriction.parseIntPairs(this.descriptionText = parcel.readString());
		this.heightLimit = helper.readNullableInt();
		this.widthLimit = helper.readNullableInt();
		this.lengthLimit = helper.readNullableInt();
		this.axleLimit = helper.readNullableInt();
		this.speedLimit = helper.readNullableInt();
		this.dayLimit = helper.readNullableInt();
		this.timeSpecPairs = Restriction.parseIntPairs(this.timeSpec = parcel.readString());
		this.zonePairs = Restriction.parseIntPairs(this.zoneText = parcel.readString());
		this.seasonLimit = helper.readNullableInt();
		this.vehicleMask = helper.readNullableInt();
		this.notePairs = Restriction.parseIntPairs(this.noteText = parcel.readString());
		this.routePairs = Restriction.parseIntPairs(this.routeText = parcel.readString());
		this.hourLimit = helper.readNullableInt();
		this.minuteLimit = helper.readNullableInt();

		// pointGroups
		int n;
		// The outer group count is read once and reused below as the distance count, since one
		// distance entry is written per group.
		this.pointGroups = new ArrayList<>(n = parcel.readInt());
		final Parcel source = (Parcel) helper.delegate;

		for (int i = 0; i < n; i = i + 1) {
			final int n1;
			final List<LatLon> list = new ArrayList<>(n1 = source.readInt());
			// LatLon's own loader is passed so readParcelable can find the class when unparceling.
			final ClassLoader classLoader = LatLon.class.getClassLoader();

			for (int j = 0; j < n1; j = j + 1) {
				list.add((LatLon) source.readParcelable(classLoader));
			}

			this.pointGroups.add(list);
		}

		// distances
		this.distances = new ArrayList<>(n);

		for (int i = 0; i < n; i = i + 1) {
			// Each entry is a presence byte, followed by a double only when that byte is non-zero.
			// A zero byte yields null, so the writer's writeNullableDouble must produce this same
			// layout.
			this.distances.add(source.readByte() == 0 ? null : Double.valueOf(source.readDouble()));
		}

	}

	/**
	 * Parcelable requires a public static CREATOR field, which Android uses to rebuild instances
	 * from a Parcel.
	 */
	public static final Creator<Restriction> CREATOR = new ModelCreator(7);

	/**
	 * Restriction Builder
	 */
	public static class Builder {
		// _cdms39wt
		public String nameText;

		// _data20
		public Integer tag;

		// _cdms38
		public Integer pathType;

		// _cdms39
		public Integer weightClass;

		// _cdms41
		public Integer heightClass;

		// _cdms45
		public Integer speedClass;

		// _cdms42
		public Integer widthClass;

		// _cdms43
		public Integer lengthClass;

		// _cdms53
		public Integer seasonClass;

		// _cdms82
		public Integer minuteClass;

		// _cdms81
		public Integer hourClass;

		// _cdms46
		public Integer dayClass;

		// _cdms44
		public Integer axleClass;

		// _cdms75
		public Integer vehicleBits;

		// _cdms75wt
		public String descriptionWords;

		// _data15
		public String label;

		// _cdms46wt
		public String nameWords;

		// _cdms75l
		public String descriptionList;

		// _cdms46l
		public String nameList;

		// _data5
		public ArrayList<List<LatLon>> paths;

		/**
		 * This is set only by build(), which appends one entry per group for path types 2 and 3.
		 * It stays null otherwise, and the Restriction constructor turns null into an empty list.
		 */
		public ArrayList<Double> distances;

		/**
		 * Reads only the cursor's current row, so the caller must already have moved it to a row.
		 * Columns are matched by name and unknown names are ignored. SQL NULL values leave the
		 * matching field null because isNull is checked before the switch.
		 */
		public Builder(final Cursor cursor) {
			final String[] columnNames = cursor.getColumnNames();

			for (int i = 0, m = columnNames.length; i < m; i = i + 1) {
				if (!cursor.isNull(i)) {
					switch (columnNames[i]) {
						// Builder field names do not line up with Restriction's: build() passes
						// nameText as descriptionText, label as title, pathType as vehicleClass
						// and descriptionWords as noteText. Trace a column through the argument
						// list in build() rather than by its name.
						case "_cdms39wt": {
							this.nameText = cursor.getString(i);
							break;
						}
						case "_data20": {
							this.tag = cursor.getInt(i);
							break;
						}
						case "_cdms38": {
							this.pathType = cursor.getInt(i);
							break;
						}
						case "_cdms39": {
							this.weightClass = cursor.getInt(i);
							break;
						}
						case "_cdms41": {
							this.heightClass = cursor.getInt(i);
							break;
						}
						case "_cdms45": {
							this.speedClass = cursor.getInt(i);
							break;
						}
						case "_cdms42": {
							this.widthClass = cursor.getInt(i);
							break;
						}
						case "_cdms43": {
							this.lengthClass = cursor.getInt(i);
							break;
						}
						case "_cdms53": {
							this.seasonClass = cursor.getInt(i);
							break;
						}
						case "_cdms82": {
							this.minuteClass = cursor.getInt(i);
							break;
						}
						case "_cdms81": {
							this.hourClass = cursor.getInt(i);
							break;
						}
						case "_cdms46": {
							this.dayClass = cursor.getInt(i);
							break;
						}
						case "_cdms44": {
							this.axleClass = cursor.getInt(i);
							break;
						}
						case "_cdms75": {
							this.vehicleBits = cursor.getInt(i);
							break;
						}
						case "_cdms75wt": {
							this.descriptionWords = cursor.getString(i);
							break;
						}
						case "_data15": {
							this.label = cursor.getString(i);
							break;
						}
						case "_cdms46wt": {
							this.nameWords = cursor.getString(i);
							break;
						}
						case "_cdms75l": {
							this.descriptionList = cursor.getString(i);
							break;
						}
						case "_cdms46l": {
							this.nameList = cursor.getString(i);
							break;
						}
						case "_data5": {
							// '#' で線、'|' で点、',' で緯度・経度を区切る
							final String str = cursor.getString(i);

							if (str != null) {
								// For "35.0,139.0|35.1,139.0#x|y" the first group gets two points.
								// The second group's parts have no comma, so it ends up empty and
								// is dropped. If every group is dropped, paths is an empty list
								// rather than null.
								final String[] areas = str.split("#");

								this.paths = new ArrayList<>(areas.length);

								for (String area : areas) {
									final String[] vertices = area.split("\\|");

									final ArrayList<LatLon> vertex = new ArrayList<>(vertices.length);

									for (String point : vertices) {
										final String[] row = point.split(",");

										// Parts after the second are ignored, so "35.0,139.0,12"
										// still yields one point. A part with a single value is
										// skipped.
										if (row.length > 1) {
											try {
												final double lat = Double.parseDouble(row[0]);
												vertex.add(new LatLon(lat, Double.parseDouble(row[1])));
											} catch (final NumberFormatException ignored) {
												// 不正な値は無視
											}
										}

									}

									// Dropping empty groups means each group in paths has at least
									// one point, which build() needs for get(0).
									if (!vertex.isEmpty()) this.paths.add(vertex);
								}
							}
							break;
						}
						default:
							break;
					}
				}
			}
		}

		/**
		 * For path type 2 or 3, each call appends one entry per group to distances. The entries
		 * line up with pointGroups by index only when distances starts out null or empty.
		 */
		public Restriction build() {
			final ArrayList<List<LatLon>> pointGroups = this.paths;
			final Integer vehicleType = this.pathType;

			// Any other path type, or a row without parsed points, skips the derivation and leaves
			// distances as it was.
			if (vehicleType != null && (vehicleType == 2 || vehicleType == 3) && pointGroups != null) {

				for (List<LatLon> pointGroup : pointGroups) {
					final int size = pointGroup.size();
					// The direction of a line is judged from its first and last points only:
					// latitude first, then longitude as a tie-break. A one-point group has equal
					// ends, so no branch runs, get(1) is never reached and null is appended. With
					// two points, index 1 is the last point and size - 2 is the first.
					final LatLon interior = pointGroup.get(0);
					final LatLon last = pointGroup.get(size - 1);
					// When the array has at least two slots, distanceBetween puts the distance in
					// meters in result[0] and the initial bearing in degrees in result[1]. Only
					// the bearing is kept.
					final float[] result = new float[2];
					Double distance = null;

					// For points (35.0,139.0), (35.1,139.0), (35.2,139.1), the first latitude is
					// lower, so this northward branch runs. With type 2 the bearing is taken from
					// (35.0,139.0) toward (35.1,139.0), which is due north, about 0 degrees.
					if (interior.latitude < last.latitude) {
						final LatLon exterior;

						// 北向き
						if (vehicleType == 2) {
							exterior = pointGroup.get(1);
							Location.distanceBetween(
								interior.latitude,
								interior.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						} else {
							exterior = pointGroup.get(size - 2);
							Location.distanceBetween(
								last.latitude,
								last.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						}

						// The float bearing in result[1] is passed through
						// GeoUtils.normalizeBearing and widened to Double for storage.
						distance = Float.valueOf(GeoUtils.normalizeBearing(result[1])).doubleValue();
					} else if (interior.latitude > last.latitude) {
						final LatLon exterior;

						// 南向き
						if (vehicleType == 2) {
							exterior = pointGroup.get(size - 2);
							Location.distanceBetween(
								last.latitude,
								last.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						} else {
							exterior = pointGroup.get(1);
							Location.distanceBetween(
								interior.latitude,
								interior.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						}

						distance = Float.valueOf(GeoUtils.normalizeBearing(result[1])).doubleValue();
					} else if (interior.longitude < last.longitude) {
						final LatLon exterior;

						// 東向き
						if (vehicleType == 2) {
							exterior = pointGroup.get(1);
							Location.distanceBetween(
								interior.latitude,
								interior.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						} else {
							exterior = pointGroup.get(size - 2);
							Location.distanceBetween(
								last.latitude,
								last.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						}

						distance = Float.valueOf(GeoUtils.normalizeBearing(result[1])).doubleValue();
					} else if (interior.longitude > last.longitude) {
						final LatLon exterior;

						// 西向き
						if (vehicleType == 2) {
							exterior = pointGroup.get(size - 2);
							Location.distanceBetween(
								last.latitude,
								last.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						} else {
							exterior = pointGroup.get(1);
							Location.distanceBetween(
								interior.latitude,
								interior.longitude,
								exterior.latitude,
								exterior.longitude,
								result
							);
						}

						distance = Float.valueOf(GeoUtils.normalizeBearing(result[1])).doubleValue();
					}

					// The list is created lazily, so a builder that never gets here keeps
					// distances null.
					if (this.distances == null) {
						this.distances = new ArrayList<>(1);
					}

					// A null is still added when the ends coincide, which keeps one entry per
					// group.
					this.distances.add(distance);
				}

			}

			final ArrayList<Double> distances = this.distances;

			// The argument order must match the constructor's parameter list exactly. Several
			// neighbouring parameters share a type, so a swapped pair would still compile.
			return new Restriction(
				this.label,
				this.tag,
				this.pathType,
				this.weightClass,
				this.nameText,
				this.heightClass,
				this.widthClass,
				this.lengthClass,
				this.axleClass,
				this.speedClass,
				this.dayClass,
				this.nameWords,
				this.nameList,
				this.seasonClass,
				this.vehicleBits,
				this.descriptionWords,
				this.descriptionList,
				this.hourClass,
				this.minuteClass,
				pointGroups,
				distances
			);
		}

	}

}
