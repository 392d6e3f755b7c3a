/*
 * Serves three callbacks with one object whose meaning depends on the call. As an accessibility
 * command it moves a SideSheetBehavior to a stored state. As a Places task listener it loads the
 * resolved photo URI through Glide. As Glide's target it shows the bitmap and stores it at the
 * stored position.
 */
package sidesheet;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import app.ui2.PlacePhotoFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.net.FetchResolvedPhotoUriResponse;
import com.google.android.material.sidesheet.SideSheetBehavior;

public final class PhotoLoadListener extends CustomTarget<Bitmap> implements AccessibilityViewCommand, OnCompleteListener {
    /**
     * Cast to SideSheetBehavior in perform and to PlacePhotoFragment in the other callbacks; a
     * target of the wrong type throws ClassCastException.
     */
    public final Object target;
    /**
     * Used as a sheet state in perform and as an index into photoBitmaps in onResourceReady.
     */
    public final int position;

    public PhotoLoadListener(Object target, int position) {
        this.target = target;
        this.position = position;
    }

    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        ((SideSheetBehavior) target).setState(position);
        // Returning true reports the command as handled.
        return true;
    }

    @Override
    public void onComplete(Task task) {
        PlacePhotoFragment placePhotoFragment = (PlacePhotoFragment) target;
        // The spinner is hidden whether the fetch succeeded or failed.
        placePhotoFragment.progressBar.setVisibility(View.GONE);
        if (task.isSuccessful()) {
            FetchResolvedPhotoUriResponse fetchPhotoResponse = (FetchResolvedPhotoUriResponse) task.getResult();
            // A successful task with a null response leaves the image unchanged.
            if (fetchPhotoResponse != null) {
                // This same object receives the loaded bitmap in onResourceReady.
                Glide.with(placePhotoFragment).asBitmap().load(fetchPhotoResponse.getUri()).into(this);
            }
            return;
        }
        // On failure the previous image is cleared.
        placePhotoFragment.photoView.setImageBitmap(null);
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        PlacePhotoFragment placePhotoFragment = (PlacePhotoFragment) target;
        placePhotoFragment.photoView.setImageBitmap(bitmap);
        // set replaces an existing entry, so photoBitmaps must already hold this index.
        placePhotoFragment.photoBitmaps.set(position, bitmap);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
