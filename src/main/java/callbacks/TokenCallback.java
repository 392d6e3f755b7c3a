// Takes the messaging token fetched at start and queues it to be saved on the server.
package callbacks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;
import com.google.android.gms.tasks.OnSuccessListener;

import java.lang.ref.WeakReference;

public final class TokenCallback implements OnSuccessListener<String> {
    public final int kind;
    /**
     * Holds the context weakly, so a token task still pending does not keep it alive; once it is
     * collected the token is dropped.
     */
    public final WeakReference<Context> reference;

    public TokenCallback(WeakReference<Context> reference, int kind) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public void onSuccess(String token) {
        Context context = reference.get();
        // Nothing is queued when the context is gone or the token is null or empty.
        if (context == null || TextUtils.isEmpty(token)) {
            return;
        }
        // The application context starts the intent and the queued work, so the work is not bound
        // to the component that asked for the token.
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, FirebaseJobIntentService.class);
        intent.setAction("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.action.SAVE_TOKEN_TO_SERVER");
        intent.putExtra("com.albetia.smarttruckroute4.au.services.broadcast.firebase_intent_service.extra.param_token", token);
        // Every token save is queued under this one job id for the service.
        JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);
    }
}
