/*
 * Drives the two-step marker picker of EditFavoriteFragment. In mode 0, a tap on an icon view
 * stores that icon as owner.initialIconRes and opens a color dialog, which is built on first use
 * and kept in owner.moveDialog. The dialog's eight swatches all show that icon, each tinted in its
 * own color. Each swatch carries a second instance of this class in mode 1, which lands in the
 * default branch. That branch stores the swatch color in owner.initialColor, paints
 * owner.iconButton, calls refreshSaveState and closes both dialogs. The dialog's Cancel button
 * goes to DialogClickListener mode 1, which calls owner.showIconPicker().
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.map.util.GpsUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

import com.albetia.smarttruckroute4.R;

// Handles icon and color picks in the favorite editor
public final class ColorOptionClickListener implements View.OnClickListener {

    /**
     * 0 means an icon was tapped. Every other value, which is mode 1 in the shown code, means a
     * color swatch was tapped.
     */
    public final int mode;
    /**
     * All picker state lives in fields of this fragment, so the icon listener and the swatch
     * listener share it without referring to each other.
     */
    public final EditFavoriteFragment owner;

    public ColorOptionClickListener(EditFavoriteFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            // The default label is written first but still matches only values other than 0,
            // because Java selects a case by value, not by position.
            default: {
                Context context = v.getContext();
                int id = v.getId();
                // Matches the view id against the eight swatches. An id outside the eight leaves
                // initialColor unchanged, and the icon is still applied and the dialogs still
                // closed. Example: a tap on greenIcon stores green_5, resolved for the current
                // theme.
                if (id == R.id.redIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.dark_red_1);
                } else if (id == R.id.orangeIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.dialog_background_2);
                } else if (id == R.id.orangeRedIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.dark_red_3);
                } else if (id == R.id.yellowIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.base_yellow);
                } else if (id == R.id.greenYellowIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.theme_green_1);
                } else if (id == R.id.greenIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.green_5);
                } else if (id == R.id.navyIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.ocean);
                } else if (id == R.id.blueIcon) {
                    owner.initialColor = ContextCompat.getColor(context, R.color.theme_blue_2);
                }
                // Uses the initialIconRes set earlier in mode 0, so this branch relies on an icon
                // tap having come first.
                owner.iconButton.setImageResource(owner.initialIconRes);
                owner.iconButton.setColorFilter(owner.initialColor);
                owner.refreshSaveState();
                // Both dialogs are closed once a color is picked. confirmDialog is not created in
                // this class and must already exist when a swatch is tapped.
                owner.moveDialog.dismiss();
                owner.confirmDialog.dismiss();
                break;
            }
            // Icon tap: the view id selects the icon, then the color dialog shows that icon in all
            // eight colors.
            case 0:
                {
                    int id = v.getId();

                    FragmentActivity activity = owner.getActivity();
                    // Returns before building anything, since both the AlertDialog.Builder and the
                    // getColor calls below need a live activity.
                    if (GpsUtils.isActivityGone(activity)) return;

                    // Built only on the first icon tap. Later taps reuse the dialog, the iconViews
                    // array and the swatch listener, and only repaint the swatches.
                    if (owner.moveDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(2132017486);
                        // Cancel hands control to DialogClickListener mode 1, which reopens the
                        // icon picker through owner.showIconPicker().
                        builder.setNegativeButton(android.R.string.cancel, new DialogClickListener(owner, 1));

                        owner.moveDialog = builder.create();

                        // One shared listener in mode 1 serves all eight swatches and tells them
                        // apart by view id.
                        ColorOptionClickListener listener = new ColorOptionClickListener(owner, 1);
                        // Index order is fixed: red, orange, orange-red, yellow, green-yellow,
                        // green, navy, blue. The tints below use the same order and the same color
                        // resources as the default branch, so each swatch shows the color it
                        // stores when tapped.
                        owner.iconViews = new ImageView[8];
                        // The throwaway ScrollView only supplies layout parameters for inflation.
                        // With attachToRoot false, the layout stays detached until setView adds it
                        // to the dialog.
                        View counterLayout = owner.moveDialog.getLayoutInflater().inflate(R.layout.dialog_marker_options, new ScrollView(activity), false);
                        owner.iconViews[0] = counterLayout.findViewById(R.id.redIcon);
                        owner.iconViews[0].setOnClickListener(listener);
                        owner.iconViews[1] = counterLayout.findViewById(R.id.orangeIcon);
                        owner.iconViews[1].setOnClickListener(listener);
                        owner.iconViews[2] = counterLayout.findViewById(R.id.orangeRedIcon);
                        owner.iconViews[2].setOnClickListener(listener);
                        owner.iconViews[3] = counterLayout.findViewById(R.id.yellowIcon);
                        owner.iconViews[3].setOnClickListener(listener);
                        owner.iconViews[4] = counterLayout.findViewById(R.id.greenYellowIcon);
                        owner.iconViews[4].setOnClickListener(listener);
                        owner.iconViews[5] = counterLayout.findViewById(R.id.greenIcon);
                        owner.iconViews[5].setOnClickListener(listener);
                        owner.iconViews[6] = counterLayout.findViewById(R.id.navyIcon);
                        owner.iconViews[6].setOnClickListener(listener);
                        owner.iconViews[7] = counterLayout.findViewById(R.id.blueIcon);
                        owner.iconViews[7].setOnClickListener(listener);

                        owner.moveDialog.setView(counterLayout);

                        // A stray touch outside the dialog does not dismiss it.
                        owner.moveDialog.setCanceledOnTouchOutside(false);
                    }

                    // Pick the marker icon that matches the clicked view
                    if (id == 2131427864) {
                        // The pending icon is written before any color is chosen, and it stays in
                        // initialIconRes if the dialog is then cancelled. The ids are tested in
                        // the listed order and the first equal one wins.
                        owner.initialIconRes = 2131230945;
                    } else if (id == 2131427891) {
                        owner.initialIconRes = 2131230946;
                    } else if (id == 2131427892) {
                        owner.initialIconRes = 2131230947;
                    } else if (id == 2131427893) {
                        owner.initialIconRes = 2131230948;
                    } else if (id == 2131427894) {
                        owner.initialIconRes = 2131230949;
                    } else if (id == 2131427896) {
                        owner.initialIconRes = 2131230951;
                    } else if (id == 2131427897) {
                        owner.initialIconRes = 2131230952;
                    } else if (id == 2131427898) {
                        owner.initialIconRes = 2131230953;
                    } else if (id == 2131427900) {
                        owner.initialIconRes = 2131230955;
                    } else if (id == 2131427901) {
                        owner.initialIconRes = 2131230956;
                    } else if (id == 2131427902) {
                        owner.initialIconRes = 2131230957;
                    } else if (id == 2131427904) {
                        owner.initialIconRes = 2131230959;
                    } else if (id == 2131427905) {
                        owner.initialIconRes = 2131230960;
                    } else if (id == 2131427906) {
                        owner.initialIconRes = 2131230961;
                    } else if (id == 2131427907) {
                        owner.initialIconRes = 2131230962;
                    } else if (id == 2131427908) {
                        owner.initialIconRes = 2131230963;
                    } else if (id == 2131427909) {
                        owner.initialIconRes = 2131230964;
                    } else if (id == 2131427920) {
                        owner.initialIconRes = 2131230965;
                    } else if (id == 2131427921) {
                        owner.initialIconRes = 2131230966;
                    } else if (id == 2131427922) {
                        owner.initialIconRes = 2131230967;
                    } else if (id == 2131427923) {
                        owner.initialIconRes = 2131230968;
                    } else if (id == 2131427924) {
                        owner.initialIconRes = 2131230969;
                    } else if (id == 2131427926) {
                        owner.initialIconRes = 2131230971;
                    } else if (id == 2131427927) {
                        owner.initialIconRes = 2131230972;
                    } else if (id == 2131427928) {
                        owner.initialIconRes = 2131230973;
                    } else if (id == 2131427930) {
                        owner.initialIconRes = 2131230975;
                    } else if (id == 2131427931) {
                        owner.initialIconRes = 2131230976;
                    } else if (id == 2131427932) {
                        owner.initialIconRes = 2131230977;
                    } else if (id == 2131427933) {
                        owner.initialIconRes = 2131230978;
                    } else if (id == 2131427895) {
                        owner.initialIconRes = 2131230950;
                    } else if (id == 2131427929) {
                        owner.initialIconRes = 2131230974;
                    } else if (id == 2131427903) {
                        owner.initialIconRes = 2131230958;
                    } else if (id == 2131427925) {
                        owner.initialIconRes = 2131230970;
                    } else if (id == 2131427865) {
                        owner.initialIconRes = 2131230839;
                    } else if (id == 2131427866) {
                        owner.initialIconRes = 2131230840;
                    } else if (id == 2131427867) {
                        owner.initialIconRes = 2131230841;
                    } else if (id == 2131427868) {
                        owner.initialIconRes = 2131230842;
                    } else if (id == 2131427869) {
                        owner.initialIconRes = 2131230843;
                    } else if (id == 2131427870) {
                        owner.initialIconRes = 2131230844;
                    } else if (id == 2131427871) {
                        owner.initialIconRes = 2131230845;
                    } else if (id == 2131427872) {
                        owner.initialIconRes = 2131230846;
                    } else if (id == 2131427873) {
                        owner.initialIconRes = 2131230847;
                    } else if (id == 2131427874) {
                        owner.initialIconRes = 2131230848;
                    } else if (id == 2131427875) {
                        owner.initialIconRes = 2131230849;
                    } else if (id == 2131427876) {
                        owner.initialIconRes = 2131230850;
                    } else if (id == 2131427877) {
                        owner.initialIconRes = 2131230851;
                    } else if (id == 2131427878) {
                        owner.initialIconRes = 2131230852;
                    } else if (id == 2131427879) {
                        owner.initialIconRes = 2131230853;
                    } else if (id == 2131427880) {
                        owner.initialIconRes = 2131230854;
                    } else if (id == 2131427881) {
                        owner.initialIconRes = 2131230855;
                    } else if (id == 2131427882) {
                        owner.initialIconRes = 2131230856;
                    } else if (id == 2131427883) {
                        owner.initialIconRes = 2131230857;
                    } else if (id == 2131427884) {
                        owner.initialIconRes = 2131230858;
                    } else if (id == 2131427885) {
                        owner.initialIconRes = 2131230859;
                    } else if (id == 2131427886) {
                        owner.initialIconRes = 2131230860;
                    } else if (id == 2131427887) {
                        owner.initialIconRes = 2131230861;
                    } else if (id == 2131427888) {
                        owner.initialIconRes = 2131230862;
                    } else if (id == 2131427889) {
                        owner.initialIconRes = 2131230863;
                    } else if (id == 2131427890) {
                        owner.initialIconRes = 2131230864;
                    } else if (id == 2131427910) {
                        owner.initialIconRes = 2131231087;
                    } else if (id == 2131427911) {
                        owner.initialIconRes = 2131231088;
                    } else if (id == 2131427912) {
                        owner.initialIconRes = 2131231089;
                    } else if (id == 2131427913) {
                        owner.initialIconRes = 2131231090;
                    } else if (id == 2131427914) {
                        owner.initialIconRes = 2131231091;
                    } else if (id == 2131427915) {
                        owner.initialIconRes = 2131231092;
                    } else if (id == 2131427916) {
                        owner.initialIconRes = 2131231093;
                    } else if (id == 2131427917) {
                        owner.initialIconRes = 2131231094;
                    } else if (id == 2131427918) {
                        owner.initialIconRes = 2131231095;
                    } else if (id == 2131427919) {
                        owner.initialIconRes = 2131231096;
                    } else {
                        // Any view id not listed gets this fallback icon, so initialIconRes always
                        // holds an icon when the swatches are painted.
                        owner.initialIconRes = 2131230954;
                    }

                    // Every swatch gets the same pending icon and only the tint differs, so one
                    // icon is compared across eight colors.
                    owner.iconViews[0].setImageResource(owner.initialIconRes);
                    owner.iconViews[0].setColorFilter(ContextCompat.getColor(activity, R.color.dark_red_1));
                    owner.iconViews[1].setImageResource(owner.initialIconRes);
                    owner.iconViews[1].setColorFilter(ContextCompat.getColor(activity, R.color.dialog_background_2));
                    owner.iconViews[2].setImageResource(owner.initialIconRes);
                    owner.iconViews[2].setColorFilter(ContextCompat.getColor(activity, R.color.dark_red_3));
                    owner.iconViews[3].setImageResource(owner.initialIconRes);
                    owner.iconViews[3].setColorFilter(ContextCompat.getColor(activity, R.color.base_yellow));
                    owner.iconViews[4].setImageResource(owner.initialIconRes);
                    owner.iconViews[4].setColorFilter(ContextCompat.getColor(activity, R.color.theme_green_1));
                    owner.iconViews[5].setImageResource(owner.initialIconRes);
                    owner.iconViews[5].setColorFilter(ContextCompat.getColor(activity, R.color.green_5));
                    owner.iconViews[6].setImageResource(owner.initialIconRes);
                    owner.iconViews[6].setColorFilter(ContextCompat.getColor(activity, R.color.ocean));
                    owner.iconViews[7].setImageResource(owner.initialIconRes);
                    owner.iconViews[7].setColorFilter(ContextCompat.getColor(activity, R.color.theme_blue_2));

                    // Shown on every icon tap, whether the dialog was just built or reused.
                    owner.moveDialog.show();
                }
                break;
        }
    }

}
