/*
 * Lists points of interest near a chosen center in a RecyclerView and turns cursor rows into model
 * objects. onLocationChosen stores the category and center and drops loader 4. It then starts a
 * new load from PoiContract.CONTENT_URI, with the center's latitude and longitude as query
 * parameters and a selection built from the category and an optional subtype. The two static
 * helpers read one row of the fragment's cursor: getGeoPlace builds a GeoPlace, and
 * getPoiAmenities collects the amenity columns. onAttach requires the host to implement
 * EmptyMarker2, and onDestroyView enqueues a cancel for PoiJobIntentService's queued work and
 * drops the loader.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import app.route.PoiContract;

import androidx.core.app.JobIntentService;

import app.settings.SettingsPrefs;

import app.ui2.EmptyMarker2;
import app.ui2.PoiListAdapter;
import app.ui2.PlaceListFragment;

public class POIsAlongTheRouteFragment extends PlaceListFragment {
  /**
   * Category code of the latest query, written by onLocationChosen.
   */
  public int category;
  /**
   * The host context, cast in onAttach.
   */
  public EmptyMarker2 listener;
  public LatLng center;
  /**
   * Result of SettingsPrefs.isUseMetric, read when the view is built and again on every resume, so
   * a settings change made on another screen is picked up on return.
   */
  public boolean displayOption;
  /**
   * Style 1 is Typeface.BOLD.
   */
  public final StyleSpan boldSpan = new StyleSpan(1);

  /**
   * Returns null when there is no cursor or the position is outside 0 to count-1 or cannot be
   * reached. Otherwise it moves the shared cursor to that row, so callers must not rely on the
   * cursor's earlier position.
   */
  public static GeoPlace getGeoPlace(POIsAlongTheRouteFragment fragment, int position) {
    Cursor cursor = fragment.cursor;
    if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
      GeoPlace.Builder builder = new GeoPlace.Builder(cursor);
      // Only rows whose _data23 is 10000001 get their title replaced by format string 2132018887
      // filled with _data3; a null or empty _data3 keeps the title from the builder.
      if (cursor.getInt(cursor.getColumnIndexOrThrow("_data23")) == 10000001) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
        if (!TextUtils.isEmpty(value)) {
          builder.title = fragment.getString(2132018887, value);
        }
      }
      return builder.build();
    }
    return null;
  }

  /**
   * Columns are matched by name, so their order does not matter and absent ones are skipped. The
   * builder is made on the first non-null amenity column only, so a row where all of them are null
   * or missing yields null rather than an empty object. Example: a row whose only amenity value is
   * _data105 = "12" yields amenities with data105 = 12 and the other fields as the builder leaves
   * them.
   */
  public static PoiAmenities getPoiAmenities(POIsAlongTheRouteFragment fragment, int position) {
    Cursor cursor = fragment.cursor;
    PoiAmenities amenities = null;
    if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
      int columnCount = cursor.getColumnCount();
      PoiAmenities.Builder builder = null;
      for (int column = 0; column < columnCount; column++) {
        String columnName = cursor.getColumnName(column);
        switch (columnName) {
          case "_data100":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              // Any non-null text other than "0" counts as true: "1" gives true, "0" gives false.
              builder.data100 = !"0".equals(cursor.getString(column));
            }
            break;
          case "_data101":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data101 = !"0".equals(cursor.getString(column));
            }
            break;
          case "_data102":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data102 = !"0".equals(cursor.getString(column));
            }
            break;
          case "_data103":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data103 = !"0".equals(cursor.getString(column));
            }
            break;
          case "_data104":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data104 = !"0".equals(cursor.getString(column));
            }
            break;
          case "_data105":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              // Text that does not parse leaves the field as the builder had it, yet the builder
              // already exists, so a row with only "abc" in _data105 still returns a non-null
              // PoiAmenities.
              try {
                builder.data105 = Integer.parseInt(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data106":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data106 = Integer.parseInt(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data107":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data107 = cursor.getString(column);
            }
            break;
          case "_data108":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data108 = Double.parseDouble(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data109":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data109 = Double.parseDouble(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data110":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data110 = Double.parseDouble(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data111":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data111 = Double.parseDouble(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data200":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data200 = Integer.parseInt(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data201":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                // _data201 and _data106b are parsed as long; the int columns throw and skip any
                // value above Integer.MAX_VALUE.
                builder.data201 = Long.parseLong(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data202":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data202 = cursor.getString(column);
            }
            break;
          case "_data203":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              builder.data203 = cursor.getString(column);
            }
            break;
          case "_data106a":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data106a = Integer.parseInt(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          case "_data106b":
            if (!cursor.isNull(column)) {
              if (builder == null) {
                builder = new PoiAmenities.Builder();
              }
              try {
                builder.data106b = Long.parseLong(cursor.getString(column));
              } catch (NumberFormatException ignored) {
              }
            }
            break;
          // Columns outside the amenity set, such as _data23, are ignored here.
          default:
            break;
        }
      }
      if (builder != null) {
        amenities = builder.build();
      }
    }
    return amenities;
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Fails at attach time with a ClassCastException when the host does not implement
      // EmptyMarker2.
      listener = (EmptyMarker2) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context
          + " must implement POIsAlongTheRouteFragment.OnPOIsAlongTheRouteListener");
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    Context context = inflater.getContext();
    RecyclerView recyclerView = this.list;
    // list is filled in by super.onCreateView; the adapter must go onto that existing view.
    if (recyclerView == null) {
      throw new RuntimeException("onCreateView() not called yet");
    }
    recyclerView.setAdapter(new PoiListAdapter(this, context));
    displayOption = SettingsPrefs.isUseMetric(context);
    return view;
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    Context context = getContext();
    if (context != null) {
      Context applicationContext = context.getApplicationContext();
      // Ask the POI service to drop the requests still waiting in its queue
      synchronized (PoiJobIntentService.cancelLock) {
        PoiJobIntentService.queuedIntentsCancelled = true;
      }
      JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647,
          new Intent(applicationContext, PoiJobIntentService.class).setAction(
          "com.albetia.smarttruckroute4.au.services.broadcast.pois_intent_service.action.cancel_queued_intents"));
    }
    // Drops loader 4 so no result is delivered once the view is gone.
    LoaderManager.getInstance(this).destroyLoader(4);
  }

  @Override
  public final void onResume() {
    super.onResume();
    Context context = getContext();
    if (context != null) {
      displayOption = SettingsPrefs.isUseMetric(context);
    }
  }

  @Override
  public final void onLocationChosen(int category, Integer subtype, LatLng center, float distance) {
    this.category = category;
    this.center = center;
    // center must not be null, since its fields are read at once.
    double latitude = center.latitude;
    double longitude = center.longitude;
    // Discards any earlier load under id 4 before the new query.
    LoaderManager.getInstance(this).destroyLoader(4);
    Context context = getContext();
    // While detached, category and center are still stored, but nothing loads.
    if (context != null) {
      Uri.Builder builder = PoiContract.CONTENT_URI.buildUpon().appendQueryParameter("PARAM_LAT", Double.toString(latitude))
          .appendQueryParameter("PARAM_LON", Double.toString(longitude));
      // Category 9710 always requires _data28 = "3" and ignores subtype. Any other category
      // requires a non-null _data28 and adds a _data22 filter when a subtype is given; for
      // example, category 9522 with subtype 2 gives the args {"9522", "2"}.
      if (this.category == 9710) {
        startLoad(context, builder.build(), "`_data23` = ? AND `_data28` = ?",
            new String[]{Integer.toString(this.category), "3"});
        return;
      }
      if (subtype == null) {
        startLoad(context, builder.build(), "`_data23` = ? AND `_data28` IS NOT NULL",
            new String[]{Integer.toString(this.category)});
        return;
      }
      startLoad(context, builder.build(), "`_data23` = ? AND `_data28` IS NOT NULL AND `_data22` = ?",
          new String[]{Integer.toString(this.category), Integer.toString(subtype.intValue())});
    }
  }
}
