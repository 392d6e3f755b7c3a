/*
 * Mutable metadata for a saved place, with three ways in and three ways out. A record is built
 * from fields, from a JSON string through readFromJson, or from a database row whose _data20
 * column holds that JSON. It leaves as column names with parallel string values, as JSON, or as a
 * Parcel. Missing or unparsable JSON falls back to defaults such as -1 for the id, -1.0 for radius
 * and minimum zoom, and an empty folder.
 */
package app.map.util;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import creators.ModelCreator;

import java.util.Objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceRecord implements Parcelable {
    public long id;
    public String drawable;
    public int color;
    public long dateCreated;
    public long dateModified;
    public String notes;
    public boolean avoid;
    public double avoidRadius;
    public double minZoom;
    public String folder;

    public static final Parcelable.Creator<PlaceRecord> CREATOR = new ModelCreator(13);

    public PlaceRecord(long id, String drawable, int color, long dateCreated, long dateModified, String notes, boolean avoid, double avoidRadius, double minZoom, String folder) {
        this.id = id;
        this.drawable = drawable;
        this.color = color;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.notes = notes;
        this.avoid = avoid;
        this.avoidRadius = avoidRadius;
        this.minZoom = minZoom;
        // A null folder becomes an empty string and whitespace is trimmed, so " Home " is stored
        // as "Home".
        this.folder = folder == null ? "" : folder.trim();
    }

    /**
     * Leaves every field at its Java default: id and numbers 0, strings null.
     */
    public PlaceRecord() {
    }

    /**
     * Nine columns; the id is not among them. appendFields must add values in this same order, so
     * a change to one list needs the same change to the other.
     */
    public static void addColumnNames(ArrayList<String> columns) {
        columns.add("drawableUri");
        columns.add("drawableColor");
        columns.add("dateCreated");
        columns.add("dateModified");
        columns.add("notes");
        columns.add("avoid");
        columns.add("avoid_radius");
        columns.add("min_zoom");
        columns.add("folder");
    }

    public void appendFields(ArrayList<String> values) {
        // Null strings become "", the boolean becomes "1" or "0", and doubles use Double.toString,
        // so -1.0 is written as "-1.0".
        values.add(this.drawable == null ? "" : this.drawable);
        values.add(Integer.toString(this.color));
        values.add(Long.toString(this.dateCreated));
        values.add(Long.toString(this.dateModified));
        values.add(this.notes == null ? "" : this.notes);
        values.add(this.avoid ? "1" : "0");
        values.add(Double.toString(this.avoidRadius));
        values.add(Double.toString(this.minZoom));
        values.add(getFolderOrEmpty());
    }

    public JSONObject toJson() {
        // Each put sits in its own try, so a value JSONObject rejects, such as a NaN radius or
        // minimum zoom, leaves out only that key. A null drawable is skipped, and a null notes
        // value adds no key.
        JSONObject json = new JSONObject();
        if (this.drawable != null) {
            try {
                json.put("drawable", this.drawable);
            } catch (JSONException ignored) {
            }
        }
        try {
            json.put("color", color);
        } catch (JSONException ignored) {
        }
        try {
            json.put("dateCreated", this.dateCreated);
        } catch (JSONException ignored) {
        }
        try {
            json.put("dateModified", this.dateModified);
        } catch (JSONException ignored) {
        }
        try {
            json.put("notes", this.notes);
        } catch (JSONException ignored) {
        }
        try {
            json.put("avoid", this.avoid);
        } catch (JSONException ignored) {
        }
        try {
            json.put("avoid_radius", this.avoidRadius);
        } catch (JSONException ignored) {
        }
        try {
            json.put("min_zoom", this.minZoom);
        } catch (JSONException ignored) {
        }
        try {
            json.put("folder", getFolderOrEmpty());
        } catch (JSONException ignored) {
        }
        return json;
    }

    public void readFromJson(JSONObject json) {
        // The id is not part of the JSON, so a record read this way has id -1 until a caller sets
        // it.
        this.id = -1;
        // optString returns "" for a missing key, so a drawable left out by toJson comes back as
        // "" rather than null.
        this.drawable = json.optString("drawable");
        String color = json.optString("color");
        try {
            // "-65536" parses to -65536, while a missing or non-integer color becomes 0.
            this.color = Integer.parseInt(color);
        } catch (NumberFormatException ignored) {
            this.color = 0;
        }
        String dateCreated = json.optString("dateCreated");
        try {
            this.dateCreated = Long.parseLong(dateCreated);
        } catch (NumberFormatException ignored) {
            // A missing or unparsable creation time becomes the current time. The modified time
            // below falls back to the creation time.
            this.dateCreated = System.currentTimeMillis();
        }
        String dateModified = json.optString("dateModified");
        try {
            this.dateModified = Long.parseLong(dateModified);
        } catch (NumberFormatException ignored) {
            this.dateModified = this.dateCreated;
        }
        this.notes = json.optString("notes");
        this.avoid = json.optBoolean("avoid", false);
        // -1.0 marks an absent radius or minimum zoom.
        this.avoidRadius = json.optDouble("avoid_radius", -1.0);
        this.minZoom = json.optDouble("min_zoom", -1.0);
        this.folder = json.optString("folder");
        // Trims the folder read from JSON, keeping it consistent with the field constructor.
        this.folder = getFolderOrEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || PlaceRecord.class != obj.getClass()) {
            return false;
        }
        PlaceRecord placeRecord = (PlaceRecord) obj;
        // Doubles go through Double.compare, so two NaN values count as equal and 0.0 differs from
        // -0.0.
        if (this.id != placeRecord.id || this.color != placeRecord.color || this.dateCreated != placeRecord.dateCreated || this.dateModified != placeRecord.dateModified || this.avoid != placeRecord.avoid || Double.compare(this.avoidRadius, placeRecord.avoidRadius) != 0 || Double.compare(this.minZoom, placeRecord.minZoom) != 0) {
            return false;
        }
        if (!Objects.equals(this.drawable, placeRecord.drawable)) {
            return false;
        }
        if (!Objects.equals(this.notes, placeRecord.notes)) {
            return false;
        }
        if (!Objects.equals(this.folder, placeRecord.folder)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same ten fields that equals compares, so equal records hash alike. The boolean
        // uses 1231 and 1237, as Boolean.hashCode does.
        int hashCode = ((Objects.hashCode(this.drawable) + ((int) (this.id ^ (this.id >>> 32))) * 31) * 31 + this.color) * 31;
        long created = this.dateCreated;
        long modified = this.dateModified;
        int hashCode3 = ((Objects.hashCode(this.notes) + ((hashCode + (int) (created ^ (created >>> 32))) * 31 + (int) (modified ^ (modified >>> 32))) * 31) * 31 + (this.avoid ? 1231 : 1237)) * 31;
        long doubleToLongBits = Double.doubleToLongBits(this.avoidRadius);
        long doubleToLongBits2 = Double.doubleToLongBits(this.minZoom);
        return Objects.hashCode(this.folder) + ((hashCode3 + (int) (doubleToLongBits ^ (doubleToLongBits >>> 32))) * 31 + (int) ((doubleToLongBits2 >>> 32) ^ doubleToLongBits2)) * 31;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Ten values in a fixed order, with the boolean as 1 or 0. A reader must take them back in
        // the same order.
        parcel.writeLong(this.id);
        parcel.writeString(this.drawable);
        parcel.writeInt(this.color);
        parcel.writeLong(this.dateCreated);
        parcel.writeLong(this.dateModified);
        parcel.writeString(this.notes);
        parcel.writeInt(this.avoid ? 1 : 0);
        parcel.writeDouble(this.avoidRadius);
        parcel.writeDouble(this.minZoom);
        parcel.writeString(this.folder);
    }

    public String getFolderOrEmpty() {
        return this.folder == null ? "" : this.folder.trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scans every column and skips SQL NULL cells, so a null _id or _data20 counts as absent. If a
     * name appears twice, the later column wins.
     */
    public static PlaceRecord fromCursor(Cursor cursor) {
        String[] columnNames = cursor.getColumnNames();
        long rowId = -1;
        PlaceRecord placeRecord = null;
        for (int i = 0; i < columnNames.length; i++) {
            if (!cursor.isNull(i)) {
                String columnName = columnNames[i];
                if (columnName.equals("_id")) {
                    rowId = cursor.getLong(i);
                } else if (columnName.equals("_data20")) {
                    placeRecord = new PlaceRecord(cursor.getString(i));
                }
            }
        }
        // No usable _id gives null, and so does a missing _data20 column below.
        if (rowId == -1) {
            return null;
        }
        if (placeRecord != null) {
            // Rebuilt through the full constructor to put in the row id, which also trims the
            // folder again. _id 42 with _data20 {"color":"5"} gives id 42, color 5, drawable ""
            // and both dates set to now.
            return new PlaceRecord(rowId, placeRecord.drawable, placeRecord.color, placeRecord.dateCreated, placeRecord.dateModified, placeRecord.notes, placeRecord.avoid, placeRecord.avoidRadius, placeRecord.minZoom, placeRecord.folder);
        }
        return null;
    }

    public PlaceRecord(String json) {
        try {
            readFromJson(new JSONObject(json));
        } catch (JSONException ex) {
            // Only the JSON parse can throw here, so every field is reset: both dates to now,
            // radius and minimum zoom to -1.0, id to -1, the folder to empty, and drawable and
            // notes to null.
            this.dateModified = this.dateCreated = System.currentTimeMillis();
            this.avoidRadius = this.minZoom = -1.0;
            this.folder = "";
            this.id = -1;
            this.drawable = null;
            this.color = 0;
            this.notes = null;
            this.avoid = false;
        }
    }
}
