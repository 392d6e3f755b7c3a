/*
 * Shows a Google Places photo gallery for one place, one photo at a time, paged with previous and
 * next buttons and a "n / total" counter. The photo metadata list and the place come from the
 * fragment arguments. Loaded bitmaps are cached in a list indexed like the metadata, where a null
 * slot means the photo is not loaded yet. showPhoto shows a cached bitmap at once, or otherwise
 * shows the progress bar and asks the Places client for a resolved photo URI, handing the result
 * to PhotoLoadListener with this fragment and the index. On save, only the index and a list of
 * empty slots are kept, so photos are fetched again after restore.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.map.util.GpsUtils;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.net.FetchResolvedPhotoUriRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.albetia.route_lib.model.GeoPlace;
import com.albetia.smarttruckroute4.R;
import sidesheet.PhotoLoadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlacePhotoFragment extends Fragment implements View.OnClickListener {

    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.7f);

    public ArrayList<PhotoMetadata> photoMetadatas;
    public GeoPlace place;
    /**
     * Once set up, this has exactly photoCount slots. Slots stay null until a bitmap is stored at
     * that index.
     */
    public ArrayList<Bitmap> photoBitmaps;
    /**
     * Index of the shown photo. onCreateView and onClick keep it within 0 to photoCount - 1.
     */
    public int currentIndex = 0;
    public int photoCount = 0;
    public ImageView photoView;
    public ProgressBar progressBar;
    public TextView attributionView;
    public Button previousButton;
    public TextView counterView;
    public Button nextButton;

    /**
     * Show image from PhotoMetadata using Places SDK
     */
    public void showPhoto(PhotoMetadata photoMetadata, int index) {
        Context context = getContext();
        // A fragment that is not attached has no context, so nothing is updated.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(photoMetadata.getAttributions())) {
            attributionView.setText(GpsUtils.highlightText("(Images may be subject to copyright.)",
                    "(Images may be subject to copyright.)", smallSizeSpan));
        } else {
            // Before API 24, only the one-argument Html.fromHtml exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions()));
            } else {
                attributionView.setText(Html.fromHtml(photoMetadata.getAttributions(), Html.FROM_HTML_MODE_LEGACY));
            }
            attributionView.append("\n");
            attributionView.append(GpsUtils.highlightText("(Images may be subject to copyright.)",
                    "(Images may be subject to copyright.)", smallSizeSpan));
            // Makes links in the attribution HTML respond to taps.
            attributionView.setMovementMethod(LinkMovementMethod.getInstance());
            attributionView.setVisibility(View.VISIBLE);
        }
        // A cached bitmap is shown without any network request. An index outside the list falls
        // through to a fetch.
        try {
            Bitmap photo = photoBitmaps.get(index);
            if (photo != null) {
                progressBar.setVisibility(View.GONE);
                photoView.setImageBitmap(photo);
                counterView.setText(String.format(Locale.getDefault(),
                        "%d / %d", index + 1, photoCount));
                return;
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        progressBar.setVisibility(View.VISIBLE);
        // The Places SDK is initialized only once per process, with a key read from a string
        // resource.
        if (!Places.isInitialized()) {
            Places.initializeWithNewPlacesApiEnabled(context, getString(2132018162));
        }
        counterView.setText(String.format(Locale.getDefault(),
                "%d / %d", index + 1, photoCount));
        // The request is asynchronous. The progress bar stays visible until the listener handles
        // the result.
        PlacesClient placesClient = Places.createClient(context);

        // Create a FetchPhotoRequest
        FetchResolvedPhotoUriRequest photoRequest = FetchResolvedPhotoUriRequest.builder(photoMetadata).build();
        placesClient.fetchResolvedPhotoUri(photoRequest).
                addOnCompleteListener(new PhotoLoadListener(this, index));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // For example, with currentIndex 1, photo 0 is shown, next is enabled, and then previous
        // is disabled because 0 - 1 < 0.
        if (id == R.id.previous) {
            int index = currentIndex - 1;
            if (index >= 0) {
                currentIndex = index;
                showPhoto(photoMetadatas.get(index), currentIndex);
                nextButton.setEnabled(true);
            }
            if (currentIndex - 1 < 0) {
                previousButton.setEnabled(false);
            }
        } else if (id == R.id.next) {
            // For example, with 3 photos and currentIndex 1, photo 2 is shown, and then next is
            // disabled because 2 + 1 >= 3.
            if (currentIndex + 1 < photoMetadatas.size()) {
                int index = ++currentIndex;
                showPhoto(photoMetadatas.get(index), currentIndex);
                previousButton.setEnabled(true);
            }
            if (currentIndex + 1 >= photoMetadatas.size()) {
                nextButton.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131624064, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // Both extras use PlacesPhotoActivity keys, so callers must put them under exactly
            // these names.
            photoMetadatas = GpsUtils.getParcelableListFromBundle(args,
                    "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.photoMetadatas", PhotoMetadata.class);
            place = (GeoPlace) GpsUtils.getParcelableFromBundle(args,
                    "com.albetia.smarttruckroute4.au.PlacesPhotoActivity.extra.geoPlace", GeoPlace.class);
        }
        photoView = view.findViewById(R.id.photo);
        progressBar = view.findViewById(R.id.progress);
        attributionView = view.findViewById(R.id.attribution);
        previousButton = view.findViewById(R.id.previous);
        counterView = view.findViewById(R.id.counter);
        nextButton = view.findViewById(R.id.next);
        // Without metadata, the buttons get no click listener and nothing is shown.
        if (photoMetadatas != null) {
            previousButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            photoCount = photoMetadatas.size();
            // See how many images we have.
            if (photoCount > 0) {
                // Restored slots are all null, because onSaveInstanceState saves no bitmaps. Only
                // the index is really carried over, and it falls back to 0 if out of range.
                if (savedInstanceState != null) {
                    photoBitmaps = GpsUtils.getParcelableListFromBundle(savedInstanceState,
                            "photoBitmaps", Bitmap.class);
                    currentIndex = savedInstanceState.getInt("currentIndex");
                    if (currentIndex < 0 || currentIndex >= photoCount) {
                        currentIndex = 0;
                    }
                }
                List<Bitmap> bitmaps = photoBitmaps;
                // If the fragment instance survives and only its view is rebuilt, the existing
                // cache and index are kept. A missing list or one of the wrong size is replaced by
                // photoCount null slots, and the index is reset.
                if (bitmaps == null || bitmaps.size() != photoCount) {
                    photoBitmaps = new ArrayList<>(photoCount);
                    for (int i = 0; i < photoCount; i++) {
                        photoBitmaps.add(null);
                    }
                    currentIndex = 0;
                }
                // Sets the buttons' starting state from the index. onClick then updates them on
                // each page change.
                if (currentIndex == 0) {
                    previousButton.setEnabled(false);
                }
                if (currentIndex + 1 >= photoCount) {
                    nextButton.setEnabled(false);
                }
                showPhoto(photoMetadatas.get(currentIndex), currentIndex);
            } else {
                // With zero photos, both buttons are disabled and showPhoto is never called.
                previousButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (place != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The place name becomes the activity title each time the fragment resumes, so it
                // comes back after another screen has changed the title.
                activity.setTitle(place.getName());
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when photoBitmaps is null. onCreateView checks the restored index against
        // photoCount.
        outState.putInt("currentIndex", currentIndex);
        if (photoBitmaps != null) {
            // Only empty slots are saved in the state bundle; bitmaps are fetched again after restore.
            outState.putParcelableArrayList("photoBitmaps",
                    new ArrayList<>(Collections.nCopies(photoBitmaps.size(), (Bitmap) null)));
        }
    }
}
