package com.albetia.smarttruckroute4;

import callbacks.OnMapReadyCallback2;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.map.BaseActivity;
import app.map.InfoDialog;
import mapbase.MapHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import routing.RoutePoint;
import app.route.RouteRepository;
import app.ui2.Marker2;
import app.ui2.NavPanelListener;
import app.ui2.MainActionRunnable;
import app.ui2.MainCancelListener;
import app.ui2.MainActivityTask;

import app.overlay.MarkerCacheHelper;
import app.overlay.DistanceFormatter;
import app.overlay.LocationSink;

import helpers.DistanceUtils;

import app.settings.VehiclePrefsFragment;
import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;
import app.location.service.RouteUpdateBinder;

import app.map.util.MapItem;
import app.map.util.MapUtils;

import dialogs.AppDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import j$.util.DesugarCollections;
import j$.util.Objects;

/**
 * Главная активити приложения.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback2, MapHost, DistanceFormatter, LocationSink, NavPanelListener, Marker2 {
    public View bottomSheetView2;
    public RouteUpdateBinder geoLoader;
    /**
     * The task is created with this activity and mode 2, at construction time.
     */
    public final MainActivityTask routeCallback = new MainActivityTask(this, 2);
    public Marker startMarker;
    public InfoDialog progressDialog;
    public AppDialog dialog;
    public Bundle activityResultBundle;
    public View bottomBarView2;
    public TextView distanceView2;
    public Handler handler;

    // Определяем обработчик активити для получения результата
    public ActivityResultLauncher settingsLauncher2;
    public ActivityResultLauncher itineraryLauncher;

    public ActivityResultLauncher importFileLauncher;
    public ActivityResultLauncher detailsLauncher;
    public GoogleMap googleMap;
    public Marker destinationMarker;
    public MarkerCacheHelper markerManager;
    public boolean isSearchPending;
    public int defaultZoomLevel;
    public Point screenSize;
    public int mapPaddingTop;
    public Toolbar toolbar;
    public boolean pendingFlag;
    public int routeColor;
    public DrawerLayout drawerLayout;
    public NavPanelFragment navPanelFragment;
    /**
     * Starts false.
     */
    public boolean deferredFlag = false;

    /**
     * Обрабатывает сохранённый результат дочерней активити. Если результат обработан,
     * сохранённый bundle очищается.
     */
    public final void processPendingActivityResult() {
        // The request and result codes come from the saved bundle, not from a live callback. This
        // is what lets processing be deferred and repeated.
        int requestCode;
        int resultCode;
        Intent data;
        // Starts true: a result counts as consumed unless a branch explicitly asks to keep it.
        boolean navigationBundle = true;

        // Nothing is processed, and the saved result is kept, while the activity is finishing or
        // destroyed.
        if(!MapUtils.isActivityGone(this)) {
            Bundle bundle = activityResultBundle;
            if(bundle != null) {
                requestCode = bundle.getInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE");
                resultCode = activityResultBundle.getInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE");
                data = (Intent)MapUtils.getParcelableFromBundle(activityResultBundle, "BUNDLE_ACTIVITYRESULT_DATA", Intent.class);

                switch(requestCode){
                    case 243: {
                        // Only the first recognised phrase is searched. Empty results or an empty
                        // first phrase are treated as handled without opening search.
                        if(resultCode == RESULT_OK && data != null) {
                            ArrayList<String> voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                            if(voiceResults != null && !voiceResults.isEmpty()) {
                                String searchHint = voiceResults.get(0);
                                if(!TextUtils.isEmpty(searchHint)) {
                                    // Открываем поисковое активити:
                                    Intent voiceResultIntent = new Intent(this, SearchActivity.class)
                                            .putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_HINT", searchHint);
                                    GoogleMap map = googleMap;
                                    if(map != null) {
                                        // The search is launched through this launcher field. If
                                        // it is null, nothing opens, yet the result is still
                                        // cleared.
                                        ActivityResultLauncher searchLauncher = importFileLauncher;
                                        if(searchLauncher != null) {
                                            // The map camera centre is passed as the search
                                            // origin. This is why a missing map defers the result
                                            // instead of dropping it.
                                            LatLng cameraTarget = map.getCameraPosition().target;
                                            voiceResultIntent.putExtra(
                                                    "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LAT",
                                                    cameraTarget.latitude)
                                                    .putExtra(
                                                            "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_LON",
                                                            cameraTarget.longitude);
                                            searchLauncher.launch(voiceResultIntent);
                                        }
                                    } else {
                                        // Карта ещё не готова: результат остаётся до следующей попытки.
                                        navigationBundle = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 254: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_destination")) {
                                GeoPlace destination = (GeoPlace)MapUtils.getParcelableExtraTyped(data,
                                        "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_destination",
                                        GeoPlace.class);
                                if(destination != null) {
                                    // Проверяем наличие начальной точки маршрута:
                                    GeoPlace sourceLocation = (GeoPlace)MapUtils.getParcelableExtraTyped(data,
                                            "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_start",
                                            GeoPlace.class);
                                    // Проверяем транзитные точки маршрута:
                                    GeoPlace[] transferLocations = null;
                                    if(data.hasExtra("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
                                        List<GeoPlace> additionalLocationsList = MapUtils.getParcelableListExtra(data,
                                                "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list",
                                                GeoPlace.class);
                                        if(additionalLocationsList != null) {
                                            // The waypoint array is sized to the list. An absent
                                            // extra or a null list passes null, not an empty
                                            // array.
                                            transferLocations = new GeoPlace[additionalLocationsList.size()];
                                            additionalLocationsList.toArray(transferLocations);
                                        }
                                    }
                                    // A start point from the itinerary is used only when the
                                    // show-start preference is on. Otherwise the route starts at
                                    // the current location and the start is ignored.
                                    if(sourceLocation != null && SettingsPrefs.isRouteShowStart(this)) {
                                        // Строим маршрут из заданной начальной точки.
                                        startRouteWithTolls(sourceLocation, destination, transferLocations, null);
                                    } else {
                                        // Строим маршрут из текущего местоположения.
                                        startRouteFromCurrentLocation(destination, transferLocations, null);
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано дополнительное поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 272: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            // The extra is written into the result data before handing it on, so
                            // handleSearchResult can tell this request apart from the plain search
                            // requests that share the same extra.
                            data.putExtra("BUNDLE_ACTIVITYRESULT_RESULT_CODE", 272);
                            navigationBundle = handleSearchResult(data);
                            // The break sits inside the if on purpose. When the result is not OK,
                            // the data is null, or the search extra is absent, control falls
                            // through into the next case and that case's checks run on the same
                            // data.
                            break;
                        }
                        // Иначе обрабатывается так же, как результат поиска:
                    }
                    // This case also receives fall-through from the previous case. Both the
                    // single-result and the from/to branches must tolerate data that was
                    // originally returned for that other request.
                    case 244: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано базовое поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT")) {
                                // SearchActivity требует маршрут от начальной позиции до конечной позиции.
                                Bundle r = data.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_FROM_TO_RESULT");
                                GeoPlace startLocation;
                                GeoPlace targetLocation;
                                if(r != null) {
                                    startLocation = (GeoPlace)MapUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_FROM_RESULT", GeoPlace.class);
                                    targetLocation = (GeoPlace)MapUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_TO_RESULT", GeoPlace.class);
                                } else {
                                    targetLocation = null;
                                    startLocation = null;
                                }
                                // All four view objects must exist before a route is started. If
                                // any is missing, the parsed places are not used now and the whole
                                // saved result is kept for a later call.
                                if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null) {
                                    if(startLocation != null && targetLocation != null) {
                                        // Строительство маршрута:
                                        Route.Builder builder = new Route.Builder();
                                        builder.startPosition = startLocation;
                                        builder.endPosition = targetLocation;
                                        // The start point is a place picked in search, not the
                                        // device position, so it is marked to be kept as given.
                                        builder.preserveStart = true;
                                        builder.setType(RoutePreferencesFragment.getRouteType(this));
                                        builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                        builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                        builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                        builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                        builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                        builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                        builder.dropAvoidPoints = DistanceUtils.isDropAvoidPoints(this);
                                        builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                        builder.maxSpeed = MapUtils.getClockOffset(this);
                                        Route newRoute = builder.build();
                                        // Строительство транспортного средства для планирования маршрута:
                                        Vehicle vehicle;
                                        // Route types 1, 2 and 21 use the default vehicle of type
                                        // 0. Every other type uses the vehicle stored in
                                        // preferences.
                                        if((newRoute.type == 1) || (newRoute.type == 2) || (newRoute.type == 21)) {
                                            vehicle = Vehicle.forDefaultType(0);
                                        } else {
                                            vehicle = VehiclePrefsFragment.readVehicle(this);
                                        }
                                        // Закрываем инфокарточку:
                                        closeInfocard();
                                        // This order clears the old route's UI and data before the
                                        // progress dialog and the service request. The new route's
                                        // callbacks then start from an empty repository and a
                                        // reset panel.
                                        applyNavigationMode(false, false);
                                        // Очищаем данные предыдущего маршрута:
                                        RouteRepository.getInstance2().clearRouteData();
                                        drawMainRoute(null, null, true);
                                        // Возвращаем панель маршрута в начальное состояние:
                                        navPanelFragment.resetViews();
                                        updateMenuVisibility();
                                        clearInfoCard();
                                        scheduleEntranceSurvey(null);
                                        // The dialog is set up as non-cancelable by touch outside.
                                        // Cancelling then goes only through the listener, whose
                                        // mode argument differs per request (2 here, 0 and 1 in
                                        // the other cases).
                                        progressDialog = InfoDialog.showInfoDialog(this,
                                                getString(2132018897),
                                                new MainCancelListener(this, 2));
                                        if(progressDialog != null) {
                                            progressDialog.setCanceledOnTouchOutside(false);
                                        }
                                        // Запуск службы для создания маршрута:
                                        RouteJobIntentService.enqueueRoute(this,
                                                newRoute,
                                                vehicle,
                                                null,
                                                null,
                                                0,
                                                null);
                                    }
                                } else {
                                    // Карта ещё не готова: результат остаётся до следующей попытки.
                                    navigationBundle = false;
                                }
                            }
                        }
                        break;
                    }
                    case 248: {
                        if(resultCode == RESULT_OK && data != null) {
                            // The flag starts false for this request and each exit path sets it
                            // back to true. The one path that leaves it false is a non-empty field
                            // while the map is still null, so that result is retried later.
                            navigationBundle = false;
                            try {
                                Uri contactData = data.getData();
                                if(contactData != null) {
                                    Cursor cursor = null;
                                    try {
                                        String[] fields = new String[]{"data1"};
                                        cursor = getContentResolver().query(contactData, fields, null, null, null);
                                        if(cursor != null) {
                                            String number;
                                            if(MapUtils.moveToFirstSafely(cursor)) {
                                                // Only the first row of the "data1" column is read.
                                                // Extra rows are ignored, and an empty cursor is
                                                // treated the same as an empty value.
                                                number = cursor.getString(cursor.getColumnIndex("data1"));
                                            } else {
                                                number = null;
                                            }
                                            if(!TextUtils.isEmpty(number)) {
                                                GoogleMap map = googleMap;
                                                if(map != null) {
                                                    // Пытаемся разобрать координаты перед тем, как искать в GeoCoder:
                                                    Pattern coordinatesRegex = Pattern.compile("^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|(?:1[0-7]\\d|[1-9]?\\d)(?:\\.\\d+)?))\\s*$", Pattern.DOTALL);
                                                    Matcher matcher = coordinatesRegex.matcher(number);
                                                    if(matcher.matches()) {
                                                        // Нашли строку с координатами:
                                                        try {
                                                            String latitudeString = matcher.group(1);
                                                            // The regex always captures both groups on a match.
                                                            // These checks only turn an unexpected null into the
                                                            // NullPointerException caught below, which drops the
                                                            // input without geocoding it.
                                                            Objects.requireNonNull(latitudeString);
                                                            double latitude = Double.parseDouble(latitudeString);

                                                            String longitudeString = matcher.group(2);
                                                            Objects.requireNonNull(longitudeString);
                                                            double longitude = Double.parseDouble(longitudeString);

                                                            onMapPicked(new LatLng(latitude, longitude));
                                                        } catch(NumberFormatException | NullPointerException x) {
                                                            // Некорректные координаты игнорируются.
                                                        }
                                                    } else {
                                                        // Обычная поисковая строка:
                                                        GeocoderJobIntentService.startGeocode(this, number, 10, 248L, false, false);
                                                    }
                                                    // This is reached after either a coordinate pick or
                                                    // a geocode request, so the contact result is
                                                    // consumed whichever way the text was read.
                                                    navigationBundle = true;
                                                }
                                            } else {
                                                // Строка не найдена:
                                                navigationBundle = true;
                                            }
                                        } else {
                                            // В содержимом не нашли указанные поля:
                                            navigationBundle = true;
                                        }
                                    } finally {
                                        // The cursor is closed on every path out of the query,
                                        // including a failed parse and the
                                        // IllegalArgumentException caught below.
                                        if(cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                } else {
                                    // URI отсутствует:
                                    navigationBundle = true;
                                }
                            } catch(IllegalArgumentException x) {
                                // Ошибка запроса к контенту: результат считается обработанным.
                                navigationBundle = true;
                            }
                        }
                        break;
                    }
                    case 251: {
                        if(resultCode == RESULT_OK && data != null) {
                            // Закрываем инфокарточку в любом случае:
                            closeInfocard();
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination")) {
                                // Указан новый пункт назначения.
                                GeoPlace destination = (GeoPlace)MapUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_destination", GeoPlace.class);
                                if(destination != null) {
                                    GeoPlace sourceLocation = (GeoPlace)MapUtils.getParcelableExtraTyped(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_start", GeoPlace.class);

                                    // Транзитные точки маршрута:
                                    GeoPlace[] waypoints = null;
                                    if(data.hasExtra("com.albetia.smarttruckroute4.au.viaactivity.extra_via_list")) {
                                        List<GeoPlace> waypointsList = MapUtils.getParcelableListExtra(data, "com.albetia.smarttruckroute4.au.viaactivity.extra_via_list", GeoPlace.class);
                                        if(waypointsList != null) {
                                            waypoints = new GeoPlace[waypointsList.size()];
                                            waypointsList.toArray(waypoints);
                                        }
                                    }

                                    Route currentRoute = RouteRepository.getInstance2().getRoute();
                                    if(currentRoute != null) {
                                        // Переносим список из текущего маршрута:
                                        int avoidCount = currentRoute.avoid.size();
                                        GeoPlace[] avoidAreas = null;
                                        if(avoidCount > 0) {
                                            List<GeoPlace> tmp = DesugarCollections.unmodifiableList(currentRoute.avoid);
                                            avoidAreas = new GeoPlace[tmp.size()];
                                            tmp.toArray(avoidAreas);
                                        }

                                        if(sourceLocation != null) {
                                            // A start whose name equals this marker string goes to
                                            // the no-tolls start path. Any other named start goes
                                            // to the tolls path.
                                            if("!@YOUR_PREVIOUS_START_LOCATION@!".equals(sourceLocation.name)) {
                                                // Начальная точка - предыдущее начало маршрута.
                                                startRouteWithoutTolls(sourceLocation, destination, waypoints, avoidAreas);
                                            } else {
                                                // Строим маршрут из заданной точки.
                                                startRouteWithTolls(sourceLocation, destination, waypoints, avoidAreas);
                                            }
                                        } else {
                                            // Строим маршрут из текущего местоположения.
                                            startRouteFromCurrentLocation(destination, waypoints, avoidAreas);
                                        }
                                    } else {
                                        // Текущего маршрута нет.
                                        if(sourceLocation != null) {
                                            if("!@YOUR_PREVIOUS_START_LOCATION@!".equals(sourceLocation.name)) {
                                                // Начальная точка - предыдущее начало маршрута.
                                                startRouteWithoutTolls(sourceLocation, destination, waypoints, null);
                                            } else {
                                                // Строим маршрут из заданной точки.
                                                startRouteWithTolls(sourceLocation, destination, waypoints, null);
                                            }
                                        } else {
                                            // Строим маршрут из текущего местоположения.
                                            startRouteFromCurrentLocation(destination, waypoints, null);
                                        }
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Обработано дополнительное поисковое активити:
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 246: {
                        if(resultCode == RESULT_OK && data != null) {
                            if(data.hasExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_route_details_result")) {
                                int pointIndex = data.getIntExtra("com.albetia.smarttruckroute4.au.RouteDetailsActivity.extra_route_details_result", -1);
                                // A missing extra value gives -1. A point that cannot be found is
                                // ignored, and the result is still treated as handled.
                                RoutePoint routePoint = RouteRepository.getInstance2().findPoint(pointIndex, false);
                                if(routePoint != null) {
                                    MapItem mapItem = markerManager.findMapItem(routePoint);
                                    if(mapItem != null) {
                                        selectMarker(mapItem.marker);
                                    }
                                }
                            } else if(data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                                // Navigation mode is switched off before the search result is
                                // applied.
                                applyNavigationMode(false, false);
                                navigationBundle = handleSearchResult(data);
                            }
                        }
                        break;
                    }
                    case 250: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT")) {
                            Bundle r = data.getBundleExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_RESULT");
                            GeoPlace targetLocation;
                            if(r != null) {
                                targetLocation = (GeoPlace)MapUtils.getParcelableFromBundle(r, "com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_BUNDLE_GEOPLACE_RESULT", GeoPlace.class);
                            } else {
                                targetLocation = null;
                            }
                            Location location = Application.getLastLocation();
                            // Unlike the from/to case, this one also needs a last known location,
                            // because the route starts from it. Without one, the result stays
                            // pending.
                            if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null && location != null) {
                                if(targetLocation != null) {
                                    // Строительство маршрута из текущего местоположения:
                                    Route.Builder builder = new Route.Builder();
                                    builder.startPosition = new GeoPlace.Builder(location).build();
                                    builder.endPosition = targetLocation;
                                    builder.setType(RoutePreferencesFragment.getRouteType(this));
                                    builder.setMinimizeTolls(RoutePreferencesFragment.isMinimizeTolls(this));
                                    builder.setAvoidTolls(SettingsPrefs.isAvoidTolls(this));
                                    builder.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
                                    builder.avoidWeighStations = SettingsPrefs.isAvoidWeighStations(this);
                                    builder.avoidBorderCrossings = SettingsPrefs.isAvoidBorderCrossings(this);
                                    builder.simplifiedInstructions = SettingsPrefs.isExtraInstructionsHidden(this);
                                    builder.dropAvoidPoints = DistanceUtils.isDropAvoidPoints(this);
                                    builder.showAlternate = SettingsPrefs.isShowAlternateRoute(this);
                                    builder.maxSpeed = MapUtils.getClockOffset(this);
                                    Route newRoute = builder.build();
                                    // Строительство транспортного средства для планирования маршрута:
                                    Vehicle vehicle;
                                    if((newRoute.type == 1) || (newRoute.type == 2) || (newRoute.type == 21)) {
                                        vehicle = Vehicle.forDefaultType(0);
                                    } else {
                                        vehicle = VehiclePrefsFragment.readVehicle(this);
                                    }
                                    // Закрываем инфокарточку:
                                    closeInfocard();
                                    applyNavigationMode(false, false);
                                    // Очищаем данные предыдущего маршрута:
                                    RouteRepository.getInstance2().clearRouteData();
                                    drawMainRoute(null, null, true);
                                    // Возвращаем панель маршрута в начальное состояние:
                                    navPanelFragment.resetViews();
                                    updateMenuVisibility();
                                    clearInfoCard();
                                    scheduleEntranceSurvey(null);
                                    progressDialog = InfoDialog.showInfoDialog(this,
                                            getString(2132018897),
                                            new MainCancelListener(this, 0));
                                    if(progressDialog != null) {
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                    // Запуск службы для создания маршрута:
                                    RouteJobIntentService.enqueueRoute(this,
                                            newRoute,
                                            vehicle,
                                            location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                                            location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                                            0,
                                            null);
                                }
                            } else {
                                // Карта или местоположение ещё не готовы: результат остаётся до следующей попытки.
                                navigationBundle = false;
                            }
                        }
                        break;
                    }
                    case 273: {
                        if(resultCode == RESULT_OK && data != null
                                && data.hasExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle")) {
                            Bundle entrancesBundle = data.getBundleExtra("com.albetia.smarttruckroute4.au.entrancesactivity.extra_entrances_bundle");
                            Location location = Application.getLastLocation();
                            if(screenSize != null && googleMap != null && startMarker != null && destinationMarker != null && location != null) {
                                if(entrancesBundle != null) {
                                    Route origRoute = (Route)MapUtils.getParcelableFromBundle(entrancesBundle,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_route",
                                            Route.class);
                                    Vehicle origVehicle = (Vehicle)MapUtils.getParcelableFromBundle(entrancesBundle,
                                            "com.albetia.smarttruckroute4.au.services.broadcast.route_intent_service.extra.orig_vehicle",
                                            Vehicle.class);
                                    // The route and vehicle are rebuilt from the values saved in
                                    // the bundle. Only the start moves to the current location;
                                    // all other options keep their original values.
                                    if(origRoute != null && origVehicle != null) {
                                        // Повторяем исходный маршрут из текущего местоположения:
                                        Route.Builder builder = new Route.Builder(origRoute);
                                        builder.startPosition = new GeoPlace.Builder(location).build();
                                        Route newRoute = builder.build();
                                        // Закрываем инфокарточку:
                                        closeInfocard();
                                        applyNavigationMode(false, false);
                                        // Очищаем данные предыдущего маршрута:
                                        RouteRepository.getInstance2().clearRouteData();
                                        drawMainRoute(null, null, true);
                                        // Возвращаем панель маршрута в начальное состояние:
                                        navPanelFragment.resetViews();
                                        updateMenuVisibility();
                                        clearInfoCard();
                                        scheduleEntranceSurvey(null);
                                        progressDialog = InfoDialog.showInfoDialog(this,
                                                getString(2132018897),
                                                new MainCancelListener(this, 1));
                                        if(progressDialog != null) {
                                            progressDialog.setCanceledOnTouchOutside(false);
                                        }
                                        Float speed = location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null;
                                        Float bearing = location.hasBearing() ? Float.valueOf(location.getBearing())
                                                : null;
                                        int routeMode = 0;
                                        if(SettingsPrefs.isEntranceRoutingEnabled(this)) {
                                            // Routing mode 9 is used only when the entrance
                                            // routing preference is on. Otherwise the default mode
                                            // 0 is sent, as in the other cases.
                                            routeMode = 9;
                                        }
                                        // Запуск службы для создания маршрута:
                                        RouteJobIntentService.enqueueRoute(this, newRoute, origVehicle, speed, bearing, routeMode, null);
                                    }
                                }
                            } else {
                                // Карта или местоположение ещё не готовы: результат остаётся до следующей попытки.
                                navigationBundle = false;
                            }
                        }
                        break;
                    }
                    // An unknown request code still clears the saved result, so it is never
                    // retried.
                    default: {
                        // Другие запросы: результат считается обработанным.
                        break;
                    }
                }

                // Очищение обработанного результата:
                if(navigationBundle) {
                    // Clearing only when the flag is true is what keeps a result pending. Any
                    // branch that sets the flag to false leaves the saved bundle in place so a
                    // later call can retry it once the map, markers or last location exist. A
                    // branch that never touches the flag counts as handled, even if it did
                    // nothing.
                    activityResultBundle.clear();
                    activityResultBundle = null;
                }
            }
        }
    }

    /**
     * Обрабатывает действие входящего intent. Для известных действий планирует их выполнение,
     * сбрасывает действие и данные intent и возвращает null; иначе возвращает данные intent.
     */
    public final Uri handleDeepLinkAction(Intent intent) {
        // A null or empty action skips the switch and returns the intent data unchanged.
        String dataAction = intent.getAction();
        if(dataAction != null && !TextUtils.isEmpty(dataAction)) {
            switch(dataAction) {
                case "com.albetia.smarttruckroute4.au.route_to": {
                    // The delays are 1500 ms for route_to and 3500 ms for help and support.
                    // Without a handler nothing is scheduled, but the action is still cleared and
                    // null is returned.
                    long delay = 1500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 0);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Чтобы избежать повторения, действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                case "com.albetia.smarttruckroute4.au.help": {
                    long delay = 3500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 2);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Для предотвращения повторения действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                case "com.albetia.smarttruckroute4.au.support": {
                    long delay = 3500;
                    if(handler != null) {
                        Runnable routeToRunnable = new MainActionRunnable(this, 1);
                        handler.postDelayed(routeToRunnable, delay);
                    }
                    // Для предотвращения повторения действие должно быть сброшено:
                    intent.setAction(null);
                    intent.setData(null);
                    return null;
                }
                default:
                    // Прочие действия обрабатываются по данным intent.
                    break;
            }
        }

        // Unknown actions leave the intent untouched and hand its data to the caller.
        return intent.getData();
    }

}
