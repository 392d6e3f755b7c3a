/*
 * A clickable text span whose tap action depends on the mode fixed by the constructor. It either
 * opens WebActivity with a title and URL, or flags a RecentPlacesFragment and has it show its
 * error dialog, or opens the phone dialer from one of two list adapters' fragments. The two Object
 * fields hold different types in each mode, and onClick casts them back.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.WebActivity;

public final class LinkSpan2 extends ClickableSpan {

    /**
     * 0: opens a web page
     * 1: calls back into a RecentPlacesFragment
     * 2: dials a number from a PlaceListAdapter3
     * other: dials a number from a PoiListAdapter
     */
    public final int mode;

    /**
     * Holds the URL string in mode 0, the RecentPlacesFragment in mode 1, and the adapter in the
     * dialer modes.
     */
    public final Object owner;
    /**
     * Holds the page title in mode 0, a Context in mode 1, and the phone number in the dialer
     * modes.
     */
    public final Object text;

    /**
     * The caller's mode picks which adapter type onClick casts owner to: 2 for PlaceListAdapter3,
     * and any value other than 0 or 1 for PoiListAdapter.
     */
    public LinkSpan2(RecyclerView.Adapter owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    public LinkSpan2(RecentPlacesFragment owner, Context text) {
        this.mode = 1;
        this.owner = owner;
        this.text = text;
    }

    /**
     * Creates a new span that opens a URL when tapped.
     */
    public LinkSpan2(String text, String url) {
        this.mode = 0;
        this.text = text;
        // The URL is stored in owner and the title in text, which is the reverse of what the
        // parameter order suggests.
        this.owner = url;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                Context ctx = view.getContext();
                // The title and URL go to WebActivity as the PARAMS_TITLE and PARAMS_URL extras.
                ctx.startActivity(new Intent(ctx, WebActivity.class)
                        .putExtra("PARAMS_TITLE", (String) text).
                        putExtra("PARAMS_URL", (String) owner));
                break;
            }
            case 1: {
                RecentPlacesFragment frag = (RecentPlacesFragment) owner;
                // The flag is set before the dialog is shown, so the fragment sees it while
                // showing the dialog.
                frag.locationEnabled = true;
                frag.showErrorDialog((Context) text);
                break;
            }
            case 2: {
                try {
                    PlaceListAdapter3 adapter = (PlaceListAdapter3) this.owner;
                    // ACTION_DIAL only fills in the dialer and places no call. The activity is
                    // started from the adapter's fragment, not from the view's context.
                    adapter.fragment.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + (String) text)));
                } catch (ActivityNotFoundException e) {
                    // If no app can handle the dial intent, a long toast is shown instead of
                    // crashing.
                    Toast.makeText(view.getContext(), 2132017539, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                try {
                    PoiListAdapter adapter = (PoiListAdapter) this.owner;
                    adapter.poiFragment.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + (String) text)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), 2132017539, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
