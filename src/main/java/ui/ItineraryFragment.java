package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.GeoPlace;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.ArrayList;
import java.util.regex.Pattern;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.diskcache.MultiTaskHandler;
import androidx.core.content.ContextCompat;
import app.preference.dialog.EditPairDialog;
import androidx.core.app.JobIntentService;
import app.settings.SettingsPrefs;
import app.settings.RoutePreferencesFragment;
import app.broadcast.ServiceResultReceiver;
import app.map.util.GpsUtils;
import app.ui2.ActivityMenuProvider;
import app.ui2.OffsetDecoration;
import app.ui2.MenuUpdateObserver;
import app.ui2.ItineraryAdapter;
import app.ui2.RouteDialogClickListener;
import app.ui2.PlaceDragCallback;
import app.ui2.ConfirmDialogClickListener;
import app.ui2.DialogShowListener2;

/**
 * Fragment for editing an Itinerary list of stops.
 * <p>
 * Contains an {@link ItineraryAdapter} and uses an ItemTouchHelper with a PlaceDragCallback to reorder the
 * RecyclerView items.
 */
public class ItineraryFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Accepts "lat, lon" with optional sign and spaces around the comma, e.g. "-33.86, 151.2".
	 * Latitude is limited to 0 to 90 and longitude to 0 to 180 in magnitude. Only latitude 90 and
	 * longitude 180 may carry a fraction made of zeros.
	 */
	public static final Pattern COORDINATE_PATTERN = Pattern.compile(
			"^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:180(?:\\.0+)?|1[0-7]\\d(?:\\.\\d+)?|[1-9]?\\d(?:\\.\\d+)?))\\s*$",
			Pattern.DOTALL
	);
	
	public final ActivityMenuProvider menuProvider = new ActivityMenuProvider(this, 2);
	
	public final ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), new MultiTaskHandler(this, 11) );
	
	public final MenuUpdateObserver adapterObserver = new MenuUpdateObserver(this);
	
	public final ServiceResultReceiver geoPlacesReceiver = new ServiceResultReceiver(this, 8);
	
	public String itineraryLabel;
	
	public ItemTouchHelper touchHelper;
	
	public ItineraryAdapter itineraryAdapter;
	
	public Button addStopButton,
			optimizeButton,
			saveButton;
	
	public EditPairDialog labelDialog;
	
	public MenuItem menuItem;
	
	public Drawable tintedIcon;
	
	public Drawable plainIcon;
	
	/**
	 * If there is an ongoing (to launch, queued and running) service to optimize via stops. Prevents multiple service
	 * launches.
	 */
	public boolean optimizing;
	
	/** The stops as the screen holds them now. */
	public final Intent getHostIntent() {
		return buildItineraryIntent();
	}

	/**
	 * Creates an Intent holding a copy of the current list of stops.
	 * @return	An Intent with the list put as a Parcelable array-list when the list is not empty.
	 */
	public final Intent buildItineraryIntent() {
		final Intent result = new Intent();
		final int size = itineraryAdapter.items.size();
		// An empty list puts no extra at all, so readers of the Intent get null rather than an
		// empty list.
		if( size > 0 ) {
			final ArrayList<GeoPlace> geoPlaces = new ArrayList<>( size );
			geoPlaces.addAll( itineraryAdapter.items );
			result.putParcelableArrayListExtra( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", geoPlaces );
		}
		return result;
	}
	
	@Override
	public final void onClick(View view) {
		
		final int id = view.getId();
		// Stops are added through SearchActivity, and its result comes back through
		// searchLauncher. The extra lets the user pick "Your location" as a stop.
		if( id == R.id.itinerary_button_add ) {
			final FragmentActivity activity = getActivity();
			if (!GpsUtils.isActivityGone(activity)) {
				// Create a new Intent to launch the SearchActivity to search for the new Itinerary stop
				final Intent searchIntent = new Intent(activity, SearchActivity.class)
						.putExtra("com.albetia.smarttruckroute4.au.SearchActivity.EXTRA_SEARCH_YOUR_LOCATION", true);
				// Start the SearchActivity
				searchLauncher.launch(searchIntent);
			}
		}
		else if( id == R.id.itinerary_button_optimize ) {
			try {
				// Re-enables the button when nothing was started, e.g. for a list under 4 stops.
				if( optimizeViaStops() ) {
					optimizeButton.setEnabled( false );
					optimizeButton.setText( R.string.ri_button_label_optimizing );
				} else {
					optimizeButton.setEnabled( true );
					optimizeButton.setText( R.string.ri_button_label_optimize );
				}
			} catch( IllegalArgumentException e ) {
				// The exception message tells which "Your location" stop has no position
				if( "OPTIMIZE".equals( e.getMessage() ) ) {
					// Try to get a local reference to activity to avoid issues
					final FragmentActivity activity = getActivity();
					
					// The dialog needs a live activity. A gone activity means the error is dropped
					// without a message.
					if (GpsUtils.isActivityGone(activity)) return;
					
					// Tell the user that "Your location" has no GPS fix
					final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage("A stop was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for it.");
					dialog.setPositiveButton( android.R.string.ok, null );
					GpsUtils.showDialog(dialog.create());
				}
			}
		}
		else if( id == R.id.itinerary_button_save ) {
			// Try to get a local reference to activity to avoid issues
			final Activity activity = getActivity();
			if (!GpsUtils.isActivityGone(activity)) {
				// Asks before routing only when the list differs from the original. Otherwise it
				// routes straight away with the current stops.
				if (hasUnsavedChanges()) {
					// Ask whether the changes are to be saved before routing
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
					dialogBuilder.setMessage("Do you want to save the changes?");
					dialogBuilder.setPositiveButton( R.string.ytf_dialog_button_save_label, new RouteDialogClickListener(this, 0) );
					dialogBuilder.setNegativeButton( android.R.string.cancel, null );
					dialogBuilder.setNeutralButton( "Ignore changes and route", new RouteDialogClickListener(this, 1) );

					GpsUtils.showDialog(dialogBuilder.create());
				}
				else {
					// Return the Itinerary intent as the activity result
					try {
						// The result is built before finish, so an exception leaves the activity
						// open and shows the error dialog.
						activity.setResult( Activity.RESULT_OK, buildResultIntent() );
						activity.finish();
					} catch( IllegalArgumentException e ) {
						// The exception message tells which "Your location" stop has no position
						if( "VIA".equals( e.getMessage() ) ) {
							final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							dialog.setMessage("A Via stop was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Via.");
							dialog.setPositiveButton( android.R.string.ok, null );
							GpsUtils.showDialog(dialog.create());
						} else if( "DEST".equals( e.getMessage() ) ) {
							final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							dialog.setMessage("The Destination was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Destination.");
							dialog.setPositiveButton( android.R.string.ok, null );
							GpsUtils.showDialog(dialog.create());
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// We need to retrieve the list to recreate the Itinerary
		if( savedInstanceState != null ) {
			if (savedInstanceState.containsKey("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
				 final ArrayList<GeoPlace> list = GpsUtils.getParcelableListFromBundle(savedInstanceState, "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class);
				// An empty saved list is ignored and falls through to the arguments or a fresh
				// adapter.
				if( list!=null && !list.isEmpty() )
					itineraryAdapter = new ItineraryAdapter(this, list);
			}
			if( savedInstanceState.containsKey( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label" ) )
				itineraryLabel = savedInstanceState.getString( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label" );
		}
		
		// Get the arguments to see if the list was passed and retrieve it
		final Bundle args = getArguments();
		// The arguments are used only when saved state gave no stops.
		if( itineraryAdapter == null && args != null) {
			if (args.containsKey("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list")) {
				final ArrayList<GeoPlace> list = GpsUtils.getParcelableListFromBundle(args, "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class);
				if(list != null && !list.isEmpty()){
					itineraryAdapter = new ItineraryAdapter(this, list);
				}
			}
		}
		
		// if there was no saved label, sets it from arguments
		if( TextUtils.isEmpty(itineraryLabel) && args != null && args.containsKey( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label" ) ) {
			itineraryLabel = args.getString( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label" );
		}
		
		// If there is no valid adapter at this point, builds a new one
		if( itineraryAdapter == null ) {
			// The adapter is never null after onCreate, which the other methods rely on.
			itineraryAdapter = new ItineraryAdapter(this);
		}
	}

	/**
	 * Inflates the layout, sets the listeners and adapters and sets the title to the Itinerary label with
	 * {@link #setTitleLabel(String)} or to the default "Itinerary".
	 *
	 * @param inflater	The LayoutInflater object that can be used to inflate any views in the fragment.
	 * @param container	If non-null, the parent view this fragment UI should be attached to.
	 * @param bundle	If non-null, this fragment is being re-constructed from a previous saved state.
	 * @return Returns the inflated View associated with this fragment.
	 */
	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle bundle ) {
		// Inflate the View from layout XML
		final View rootView = inflater.inflate(R.layout.fragment_itinerary, container, false);
		
		final Context context = rootView.getContext();
		
		// Get a reference for the RecyclerView and assign the Adapter
		final RecyclerView rv = rootView.findViewById( R.id.itinerary_recycler );
		rv.setLayoutManager(new LinearLayoutManager( context, LinearLayoutManager.VERTICAL, false ));
		final int spacing = context.getResources().getDimensionPixelOffset( R.dimen.spacing_small );
		// The same spacing value is used for both gaps between stop rows.
		rv.addItemDecoration( new OffsetDecoration(spacing, spacing, 2) );
		rv.setAdapter(itineraryAdapter);
		
		// Initialize ItemTouchHelper to support dragging the stops
		final PlaceDragCallback touchCallback = new PlaceDragCallback(this, itineraryAdapter);
		touchHelper = new ItemTouchHelper(touchCallback);
		touchHelper.attachToRecyclerView(rv);
		
		// Sets the needed listener in the required Buttons
		addStopButton = rootView.findViewById(R.id.itinerary_button_add);
		addStopButton.setOnClickListener(this);
		
		optimizeButton = rootView.findViewById(R.id.itinerary_button_optimize);
		optimizeButton.setOnClickListener(this);
		
		saveButton = rootView.findViewById(R.id.itinerary_button_save);
		saveButton.setOnClickListener(this);
		
		final int textColor = ContextCompat.getColor( context, R.color.stop_text_color );
		
		// Pick a marker for the current route type to show inside the route button text
		Drawable route;
		switch( RoutePreferencesFragment.getRouteType( context ) ) {
			case 1:
			case 2:
			case 21:
				route = GpsUtils.getTintedDrawable(context, 2131231445, textColor, PorterDuff.Mode.SRC_IN);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 24:
				route = GpsUtils.getTintedDrawable(context, 2131231476, textColor, PorterDuff.Mode.SRC_IN);
				break;
			case 13:
			case 14:
			case 22:
				route = GpsUtils.getTintedDrawable(context, 2131231446, textColor, PorterDuff.Mode.SRC_IN);
				break;
			case 16:
			case 17:
			case 18:
			case 23:
				route = GpsUtils.getTintedDrawable(context, 2131231444, textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				route = null;
				break;
		}
		
		if( route != null ) {
			// Replace the "#@#" marker in the button text with the drawable
			route.setBounds( 0, 0, route.getIntrinsicWidth(), route.getIntrinsicHeight() );
			final ImageSpan image = new ImageSpan(route, DynamicDrawableSpan.ALIGN_BOTTOM);
			// The text is upper-cased before searching, so the marker must contain no letters.
			final String fullSave = getString( R.string.ri_button_label_route ).toUpperCase();
			String markerColon = "#@#";
			// Assumes the route label contains the marker. If it were missing, start would be -1
			// and setSpan would throw.
			final int start = TextUtils.indexOf( fullSave, markerColon );
			final int end = start + markerColon.length();
			final SpannableString wrappedSave = new SpannableString(fullSave);
			wrappedSave.setSpan(image, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			saveButton.setText(wrappedSave);
		}
		
		// Get the plain icon and its tinted variant
		final int button_icon_stops_tint = ContextCompat.getColor(context, R.color.button_icon_stops_tint);
		tintedIcon = GpsUtils.getTintedDrawable( context, R.drawable.ic_save_white_24dp, button_icon_stops_tint, PorterDuff.Mode.SRC_IN);
		plainIcon = GpsUtils.getTintedDrawable( context, R.drawable.ic_save_white_24dp, null, PorterDuff.Mode.SRC_IN);
		
		// Observe adapter for changes
		if( itineraryAdapter != null )
			itineraryAdapter.registerAdapterDataObserver(adapterObserver);
		
		if( TextUtils.isEmpty( itineraryLabel ) ) {
			// Set the default title
			final Activity activity = getActivity();
			if(!GpsUtils.isActivityGone(activity))
				activity.setTitle("Itinerary");
		} else {
			setTitleLabel(itineraryLabel);
		}
		
		return rootView;
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		
		// Stop observing the Adapter
		if( itineraryAdapter != null )
			itineraryAdapter.unregisterAdapterDataObserver(adapterObserver);
		
		// Clean the allocated dialog
		if( labelDialog != null ) {
			labelDialog.cancel();
			labelDialog = null;
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save a copy of the list of stops and the label
		final ArrayList<GeoPlace> geoPlaces = new ArrayList<>(itineraryAdapter.items.size());
		geoPlaces.addAll( itineraryAdapter.items );
		outState.putParcelableArrayList("com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", geoPlaces);
		outState.putString( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_label", itineraryLabel );
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// Listen for the GeoPlaces service results
		final IntentFilter actions = new IntentFilter("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service");
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(geoPlacesReceiver, actions);
		
		// Subscribe to menu operations
		requireActivity().addMenuProvider( menuProvider );
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		// Unregister the broadcast receiver when the activity is no longer in foreground
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(geoPlacesReceiver);
		
		// Remove this fragment subscription to menu operations
		requireActivity().removeMenuProvider( menuProvider );
	}
	
	/**
	 * Builds the result data when the activity finishes.
	 * <p>
	 * A "Your location" destination or Via stop is replaced by the last known location, or by its own stored
	 * position when there is no location.
	 * </p>
	 * @see	#buildLocatedItinerary()
	 * @return	An Intent with the start, the destination and the Via stops when the list has enough stops.
	 * @throws IllegalArgumentException with message "DEST" or "VIA" when a "Your location" stop has no position.
	 */
	public final Intent buildResultIntent() {
		final Intent result = new Intent();
		final Location location = Application.getLastLocation();
		GeoPlace place = null;
		int i;

		final int size = itineraryAdapter.items.size();
		// With fewer than 2 stops the Intent comes back empty, since both a start and a
		// destination are needed to route.
		if( size > 1 ) {
			// First place is the origin of the Itinerary, only passed when it is not "Your location"
			place = itineraryAdapter.items.get(0);
			// A "Your location" start is left out of the result, so the receiver has to treat a
			// missing start as the device position.
			if (!"!@YOUR_LOCATION@!".equals( place.tag ) )
				result.putExtra( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_start", place );

			// Last place is the destination of the Itinerary
			place = itineraryAdapter.items.get(size - 1);
			// Unlike the start, a "Your location" destination must become a real place. The last
			// known location wins; otherwise the stop's own stored position is used, and a stop
			// with neither throws "DEST".
			if( "!@YOUR_LOCATION@!".equals( place.tag ) ) {
				if( location == null ) {
					// If the place has valid coordinates build a place with it
					if( place.position.valid ) {
						final GeoPlace.Builder b = new GeoPlace.Builder( place );
						// The id and address are cleared so the copied place is not taken for a
						// saved place, leaving only its coordinates and name.
						b.id = null;
						b.address = null;
						place = b.build();
					} else {
						throw new IllegalArgumentException( "DEST" );
					}
				} else {
					place = new GeoPlace.Builder(location).build();
				}
			}
			result.putExtra( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_destination", place );

			// Via stops exist only with 3 or more stops; they are every stop strictly between the
			// first and the last, in list order.
			if( size > 2 ) {
				// The rest of stops in the Itinerary are the Via stops
				final ArrayList<GeoPlace> list = new ArrayList<>(size - 2);

				// The loop throws "VIA" on the first "Your location" Via with no position, so a
				// bad destination is reported before any bad Via.
				for( i=1; i<size-1; i++ ) {
					place = itineraryAdapter.items.get(i);
					if( "!@YOUR_LOCATION@!".equals( place.tag ) ) {
						if( location == null ) {
							if( place.position.valid ) {
								final GeoPlace.Builder b = new GeoPlace.Builder( place );
								b.id = null;
								b.address = null;
								list.add(b.build());
							} else{
								throw new IllegalArgumentException( "VIA" );
							}
						} else {
							// Build a new place using the device last known location
							list.add(new GeoPlace.Builder(location).build());
						}
					} else {
						// Store the non "your location" in the list
						list.add(place);
					}
				}

				result.putParcelableArrayListExtra( "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", list );
			}
		}

		return result;
	}
	
	/**
	 * Builds the list of places with the "Your location" stops set to the last known location or their stored position.
	 * @see #buildResultIntent()
	 * @return The list of places, or null when there are less than 2 stops.
	 * @throws IllegalArgumentException with message "DEST" or "VIA" when a "Your location" stop has no position.
	 */
	public final ArrayList<GeoPlace> buildLocatedItinerary() {
	
		GeoPlace old;

		final int size = itineraryAdapter.items.size();
		if( size > 1 ){
			ArrayList<GeoPlace> list = new ArrayList<>(size);
			final Location location = Application.getLastLocation();
			final LatLon coords = location != null ? new LatLon(location.getLatitude(), location.getLongitude()) : null;

			// First place is the origin of the Itinerary
			old = itineraryAdapter.items.get(0);
			// The origin never throws. Its latLon is set to an empty LatLon, and the located
			// position goes in currentLatLon only when one is known, so an origin with no fix is
			// still passed on.
			if( "!@YOUR_LOCATION@!".equals( old.tag ) ){
				// Use the last known location, or the stored position when it is valid
				final LatLon current = coords != null ? coords : ( old.position.valid ? old.position : null );
				final GeoPlace.Builder b = new GeoPlace.Builder( old );
				b.latLon = new LatLon();
				b.id = null;
				b.address = null;
				if( current != null )
					b.currentLatLon = current;
				list.add(b.build());
			} else {
				// Store the non "your location" in the list
				list.add(old);
			}
			
			// The Via stops
			if (size > 2) {
				// subList(1, size-1) excludes the first and last stops. With size 3 this yields
				// exactly one Via stop.
				for( final GeoPlace itemNew : itineraryAdapter.items.subList( 1, size-1 ) ) {
					if( "!@YOUR_LOCATION@!".equals( itemNew.tag ) ) {
						final LatLon loc = itemNew.position;
						// The Via stops are checked before the destination, so here "VIA" is
						// thrown ahead of "DEST". buildResultIntent checks them the other way
						// round.
						if( coords == null && !loc.valid ) {
							throw new IllegalArgumentException( "VIA" );
						}
						final GeoPlace.Builder b = new GeoPlace.Builder( itemNew );
						b.latLon = coords != null ? coords : loc;
						b.id = null;
						b.address = null;
						list.add(b.build());
					} else {
						// Store the non "your location" in the list
						list.add( itemNew );
					}
				}
			}
			
			// Last place is the destination of the Itinerary
			old = itineraryAdapter.items.get(size-1);
			if( "!@YOUR_LOCATION@!".equals( old.tag ) ){
				final LatLon loc = old.position;
				if( coords == null && !loc.valid ) {
					throw new IllegalArgumentException( "DEST" );
				}	else {
					final GeoPlace.Builder b = new GeoPlace.Builder( old );
					b.latLon = coords == null ? loc : coords;
					b.id = null;
					b.address = null;
					list.add(b.build());
				}
			} else {
				list.add(old);
			}

			return list;
		}
		
		return null;
	}
	
	/**
	 * Checks whether the current list of stops differs from the original list passed in the arguments.
	 * Two "Your location" stops at the same index are considered equal.
	 * @return True if there are no arguments or the list has changed.
	 */
	public final boolean hasUnsavedChanges(){

		final Bundle bundle = getArguments();
		// With no arguments there is nothing to compare against, so the list is always treated as
		// changed.
		if( bundle == null )
			return true;

		// Get the original list
		final ArrayList<GeoPlace> geoBackup = GpsUtils.getParcelableListFromBundle(bundle, "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list_orig", GeoPlace.class);

		// Get the current list
		final ArrayList<GeoPlace> geoCurrent = GpsUtils.getParcelableListExtra( buildItineraryIntent(), "com.albetia.smarttruckroute4.au.itineraryfragment.extra_itinerary_list", GeoPlace.class );

		// Compare using the size of the list and every element
		if( ( geoCurrent == null && geoBackup != null ) || ( geoCurrent != null && geoBackup == null ) )
			return true;
		else if( geoCurrent != null ){
			final int size = geoCurrent.size();
			if( size != geoBackup.size() ){
				return true;
			}
			else {
				for (int i = 0; i < size; i++) {
					final GeoPlace place = geoCurrent.get(i);
					final GeoPlace place2 = geoBackup.get(i);
					// If both are "your location", they are not compared
					if ( ( !"!@YOUR_LOCATION@!".equals( place.tag )
							|| !"!@YOUR_LOCATION@!".equals( place2.tag ) )
						 && !geoCurrent.get(i).equals( geoBackup.get(i) ) ) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sends all the stops of the Itinerary to the GeoPlaces service to optimize the Via stops.
	 * <p>With less than 4 stops nothing is sent and a dialog is shown.</p>
	 * @return	True when an optimization is already running or was started, false otherwise.
	 * @throws IllegalArgumentException with message "OPTIMIZE" when a "Your location" stop has no position.
	 */
	public final boolean optimizeViaStops() {
		// Guard against enqueuing a second job while one is pending. The caller then keeps the
		// button disabled, because it gets true back.
		if( optimizing )
			return true;
		
		// Try to get a local reference to activity to avoid issues
		final FragmentActivity activity = getActivity();
		if (GpsUtils.isActivityGone(activity)) return false;
		
		final int size = itineraryAdapter.items.size();
		
		// Fewer than 4 stops means at most one Via between start and destination, which leaves
		// nothing to reorder.
		if( size == 0 || size == 1 || size == 2 || size == 3 ) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
			dialog.setMessage( 2132017900 );
			dialog.setPositiveButton( android.R.string.ok, null );
			GpsUtils.showDialog(dialog.create() );
			return false;
		}
		
		// Copy the list, setting the "your location" stops to the last known location
		final Location location = Application.getLastLocation();
		final ArrayList<GeoPlace> geoPlaces = new ArrayList<>( size );
		for( final GeoPlace place2 : itineraryAdapter.items ) {
			// Unlike the result builders, every stop here is checked, the origin included, and
			// only coordinates are replaced. The name, id and address stay, so the service can
			// match its answer back to each stop.
			if( "!@YOUR_LOCATION@!".equals( place2.tag ) ) {
				if( location == null ) {
					if( place2.position.valid )
						geoPlaces.add( place2 );
					else
						throw new IllegalArgumentException( "OPTIMIZE" );
				} else {
					final GeoPlace.Builder myLocation= new GeoPlace.Builder(place2);
					myLocation.setCoordinates( location.getLatitude(), location.getLongitude() );
					geoPlaces.add(myLocation.build());
				}
			} else {
				geoPlaces.add( place2 );
			}
		}
		
		// Set only after every stop has been resolved, so an "OPTIMIZE" exception leaves the flag
		// false and the user can retry.
		optimizing = true;
		
		final Context applicationContext = activity.getApplicationContext();
		// A fixed job id means the scheduler treats repeated optimize requests as the same unit of
		// work.
		JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647,
				new Intent(applicationContext, GeoPlacesJobIntentService.class)
						.setAction("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.action.optimize_via")
						.putParcelableArrayListExtra("com.albetia.smarttruckroute4.au.services.broadcast.geoplaces_intent_service.extra.param_geoplaces", geoPlaces));

		return true;
	}
	
	public final void showLabelDialog(){

        // Only one label dialog is kept alive at a time. It is also cancelled in onDestroyView so
        // it does not outlive the view.
        if (labelDialog != null) labelDialog.cancel();

		// Try to get a local reference to activity to avoid issues
		final FragmentActivity activity = getActivity();

		if( GpsUtils.isActivityGone( activity ) ) return;
		
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle( R.string.ri_dialog_title_menu_save_stop_list );
		dialogBuilder.setPositiveButton( R.string.ytf_dialog_button_save_label, null );
		dialogBuilder.setNegativeButton( android.R.string.cancel, new ConfirmDialogClickListener(this, activity, 0) );

		AlertDialog dialog = dialogBuilder.create();

		// Wrap the dialog to ask for the label
		labelDialog = new EditPairDialog(dialog);
		labelDialog.setShowListener(new DialogShowListener2(this, activity, 0));

		// Init the first field with the current label, the second field is not used
		labelDialog.firstField.setHint( R.string.ytf_list_message_edittext_label );
		labelDialog.firstField.setInputType(InputType.TYPE_CLASS_TEXT);
		// Clears the field and then appends, so the cursor ends up after the existing label.
		labelDialog.firstField.setText(null);
		if( itineraryLabel != null ) {
			labelDialog.firstField.append( itineraryLabel );
		}
		labelDialog.secondField.setVisibility(View.GONE);

		labelDialog.disableCancelOnTouchOutside();

		labelDialog.builder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		labelDialog.show();
	}
	
	/**
	 * Saves the located Itinerary with the given label through the GeoPlaces service.
	 * @param label		The label of the Itinerary.
	 * @param fetchNow	Passed to the service when the Itinerary is saved with a label other than the current one.
	 */
	public final void routeItinerary(String label, boolean fetchNow) {
		// Does nothing once the activity is gone, so nothing is enqueued for a finished screen.
		final FragmentActivity activity = getActivity();
		if ( !GpsUtils.isActivityGone(activity) ) {
			try {
				final ArrayList<GeoPlace> itinerary = buildLocatedItinerary();
				if (itinerary != null) {
					final String currentLabel = itineraryLabel;
					// Matching the current label ignores case, so "Home" and "home" update the
					// same itinerary instead of saving a second one.
					if (currentLabel != null && currentLabel.compareToIgnoreCase(label) == 0) {
						GeoPlacesJobIntentService.enqueueUpdateItinerary(activity, label, itinerary);
					} else {
						GeoPlacesJobIntentService.enqueueInsertItinerary(activity, label, itinerary, fetchNow);
					}
					// Sync is queued after the save or update so it picks up the new itinerary.
					if (SettingsPrefs.isSyncEnabled(activity)) {
						GeoPlacesJobIntentService.enqueueSyncUpItineraries(activity);
					}
				}
			} catch (IllegalArgumentException e) {
				// The exception message tells which "Your location" stop has no position
				if ("VIA".equals(e.getMessage())) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage("A Via stop was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Via.");
					dialog.setPositiveButton(android.R.string.ok, null);
					GpsUtils.showDialog(dialog.create());
				} else if ("DEST".equals(e.getMessage())) {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setMessage("The Destination was set to \"Your location\" but there is no GPS Fix.\nPlease remove it or manually set a position for the Destination.");
					dialog.setPositiveButton(android.R.string.ok, null);
					GpsUtils.showDialog(dialog.create());
				}
			}
		}
	}
	
	/**
	 * Sets the activity title showing the given Itinerary label in italics.
	 * @param	htmlLabel 	The Itinerary label.
	 */
	public final void setTitleLabel( String htmlLabel ){
		final Activity activity = getActivity();
		// The null check also runs before isActivityGone, so a detached fragment leaves early
		// either way.
		if ( activity == null ) return;

		if( !GpsUtils.isActivityGone( activity ) ){

			final CharSequence spanned = GpsUtils.highlightText( htmlLabel, htmlLabel, new StyleSpan(Typeface.ITALIC) );

			// Build a CharSequence with the label using Spans and then set the title using it
			final String placeholder = "!@PLACEHOLDER@!";
			// The placeholder is passed through the format string so the position of the label can
			// be found in any translation. It is then replaced with the italic label, which keeps
			// the spans that plain formatting would lose.
			final String formatted = getString( R.string.ri_activity_title_itinerary_displaying, placeholder );
			final int markerStart = TextUtils.indexOf( formatted, placeholder );
			final int markerEnd = markerStart + placeholder.length();
			final SpannableStringBuilder dialogTitle = new SpannableStringBuilder( formatted );
			
			// Replace the placeholder with the formatted label
			dialogTitle.replace( markerStart, markerEnd, spanned );
			
			activity.setTitle(dialogTitle);
		}
	}
}
