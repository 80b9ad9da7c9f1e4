/*
 * Rating bar listener for the rate dialog: a rating of 4 or more opens this app's store page, and
 * any change marks the app as rated and closes the dialog.
 */
package app.splash;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

import app.storage.AppConfigStore;
import selreno.vpn.app.ui.activities.MainActivity;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public RatingChangeListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Half stars count too, so 4.0 and 4.5 open the store while 3.5 does not; fromUser is not
        // checked, so a programmatic change also triggers this.
        if (rating >= 4) {
            try {
                // If no app handles the market URI, the exception is swallowed and the user is
                // still recorded as rated below.
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
            }
        }
        AppConfigStore store = this.activity.getRateManager();
        SharedPreferences preferences = store.mCtx.getSharedPreferences(store.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(store.ratedKey, true);
        editor.apply();
        this.dialog.dismiss();
    }
}
