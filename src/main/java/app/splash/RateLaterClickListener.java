/*
 * Click handler for a rating dialog's later button: it records in the rate manager's preferences
 * that the user chose not now, together with today's date, then closes the dialog.
 */
package app.splash;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.storage.AppConfigStore;
import selreno.vpn.app.ui.activities.MainActivity;

public final class RateLaterClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public RateLaterClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        AppConfigStore store = this.activity.getRateManager();
        // The stored date keeps only the day, formatted yyyy-MM-dd in the device's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences preferences = store.mCtx.getSharedPreferences(store.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(store.notNowKey, true);
        editor.putString(store.notNowDateKey, format.format(new Date()));
        // apply writes asynchronously, so the dialog is dismissed without waiting for the disk
        // write.
        editor.apply();
        this.dialog.dismiss();
    }
}
