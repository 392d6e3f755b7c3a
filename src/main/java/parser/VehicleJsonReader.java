package parser;

// Reads the preconfigured vehicles of vehicles.json (category label -> list of labelled vehicles).

import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleJsonReader {
	private VehicleJsonReader() {
	}

	/**
	 * Form: {"vehicles": {"<category label>": [{"label": "...", "alwaysAskBeforeRoute": true,
	 * "vehicle": {<Vehicle JSON>}}, ...], ...}}. Reads the members of the "vehicles" object the
	 * reader is in; each gives one bundle with
	 * "category_label", "label", "vehicle" (the vehicle's JSON text) and "alwaysAskBeforeRoute".
	 * Entries without a label or a vehicle are skipped.
	 */
	public static ArrayList<Bundle> readVehicles(JsonReader reader) throws IOException {
		ArrayList<Bundle> vehicles = new ArrayList<>();
		// The caller has already entered the "vehicles" object; this returns at its end and leaves
		// endObject to the caller.
		while (reader.hasNext()) {
			String category = reader.nextName();
			// A category whose value is not an array is skipped whole.
			if (reader.peek() != JsonToken.BEGIN_ARRAY) {
				reader.skipValue();
				continue;
			}
			reader.beginArray();
			while (reader.hasNext()) {
				// Array members that are not objects are skipped.
				if (reader.peek() != JsonToken.BEGIN_OBJECT) {
					reader.skipValue();
					continue;
				}
				Bundle bundle = new Bundle();
				bundle.putString("category_label", category);
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// The token type is checked before reading, because JsonReader throws when
					// asked for a type the next token does not have; a mismatched value is skipped
					// instead.
					if ("label".equals(name) && reader.peek() == JsonToken.STRING) {
						bundle.putString("label", reader.nextString());
					} else if ("alwaysAskBeforeRoute".equals(name) && reader.peek() == JsonToken.BOOLEAN) {
						bundle.putBoolean("alwaysAskBeforeRoute", reader.nextBoolean());
					} else if ("vehicle".equals(name) && reader.peek() == JsonToken.BEGIN_OBJECT) {
						bundle.putString("vehicle", readObject(reader).toString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// alwaysAskBeforeRoute is optional; when absent, Bundle.getBoolean gives false.
				if (bundle.getString("label") != null && bundle.getString("vehicle") != null) {
					vehicles.add(bundle);
				}
			}
			reader.endArray();
		}
		return vehicles;
	}

	/** One flat JSON object (numbers, strings, booleans); nested values are skipped. */
	private static JSONObject readObject(JsonReader reader) throws IOException {
		JSONObject object = new JSONObject();
		reader.beginObject();
		try {
			while (reader.hasNext()) {
				String name = reader.nextName();
				switch (reader.peek()) {
					case NUMBER:
						// Numbers are read as text so whole numbers stay exact: "12" becomes Long
						// 12, and "12.5" fails the long parse and becomes Double 12.5.
						String number = reader.nextString();
						try {
							object.put(name, Long.parseLong(number));
						} catch (NumberFormatException e) {
							object.put(name, Double.parseDouble(number));
						}
						break;
					case STRING:
						object.put(name, reader.nextString());
						break;
					case BOOLEAN:
						object.put(name, reader.nextBoolean());
						break;
					// Nested objects, arrays and nulls are dropped.
					default:
						reader.skipValue();
						break;
				}
			}
		} catch (JSONException | NumberFormatException e) {
			throw new IOException(e);
		}
		reader.endObject();
		return object;
	}
}
