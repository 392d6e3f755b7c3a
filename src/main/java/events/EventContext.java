// Small callbacks made with a kind: the response-code check of a download (HttpFetcher.validator), the failure listener of a last-location request, and the tag passed to GpsUtils.clearClickableSpans.
package events;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public final class EventContext implements OnFailureListener {
    public final int kind;

    public EventContext(int kind) {
        this.kind = kind;
    }

    // A response is used only when the server answered 200 OK.
    public boolean validate(int responseCode) {
        return responseCode == 200;
    }

    // A failed last-location request is not an error: the caller keeps the location it has.
    @Override
    public void onFailure(@NonNull Exception e) {
    }
}
