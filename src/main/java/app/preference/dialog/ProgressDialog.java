/*
 * Shows an indeterminate spinner with a message inside a card as an alert dialog. The views are
 * built only in onCreate, which show triggers. Until then, setMessage and the pending fields hold
 * any values given earlier, and onCreate applies them once the views exist.
 */
package app.preference.dialog;

import com.albetia.smarttruckroute4.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.app.AlertDialog;

public class ProgressDialog extends AlertDialog {
  public CardView cardView;
  public ProgressBar progressBar;
  public TextView messageView;
  public String pendingMessage;
  public Integer pendingBackgroundColor;
  public Integer pendingTextColor;

  /**
   * @param context the context
   * @param cancelable whether the dialog can be canceled
   * @param cancelListener the listener will be called when the dialog is canceled
   */
  public static ProgressDialog show(FragmentActivity context, String message, boolean cancelable,
                                    DialogInterface.OnCancelListener cancelListener) {
    // A theme id of 0 leaves the choice of theme to the alert dialog and the context.
    ProgressDialog progressDialog = new ProgressDialog(context, 0);
    progressDialog.setTitle(null);
    // Called before show, so messageView is still null and the text is kept in pendingMessage.
    progressDialog.setMessage(message);
    progressDialog.setCancelable(cancelable);
    progressDialog.setOnCancelListener(cancelListener);
    progressDialog.show();

    // enlarge the message text by 8 pixels
    View view = progressDialog.findViewById(R.id.text1);
    // This works only after show, because the view exists once onCreate has run. For example, a 42
    // px size becomes 50 px; it is set in pixels so no scaling is applied again.
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      float textSize = textView.getTextSize();
      textSize += 8.0f;
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    return progressDialog;
  }

  public final void setMessage(String message) {
    if (messageView != null) {
      messageView.setText(message);
    } else {
      // Before onCreate there is no view yet, so the text is kept until then.
      pendingMessage = message;
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    Context context = getContext();

    CardView cardView = new CardView(context, null);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // The card is passed only as the parent for layout params. attachToRoot is false, so the
    // inflated view is not added to it.
    View decorView = layoutInflater.inflate(2131624179, cardView, false);

    this.cardView = decorView.findViewById(R.id.cardView);
    progressBar = decorView.findViewById(R.id.progressBar);
    messageView = decorView.findViewById(R.id.text1);
    // Must come before super.onCreate, which installs the alert dialog's content, including this
    // view.
    setView(decorView);
    progressBar.setIndeterminate(true);

    if (pendingMessage != null) {
      // messageView was just assigned, so this call now sets the text directly.
      setMessage(pendingMessage);
    }
    if (pendingTextColor != null) {
      int textColor = this.pendingTextColor;
      if (messageView != null) {
        messageView.setTextColor(textColor);
      } else {
        pendingTextColor = textColor;
      }
    }
    if (pendingBackgroundColor != null) {
      int backgroundColor = this.pendingBackgroundColor;
      if (this.cardView != null) {
        this.cardView.setCardBackgroundColor(backgroundColor);
      } else {
        pendingBackgroundColor = backgroundColor;
      }
    }

    super.onCreate(savedInstanceState);
  }

  public ProgressDialog(ContextThemeWrapper context,
                        int themeResId) {
    super(context, themeResId);
  }
}
