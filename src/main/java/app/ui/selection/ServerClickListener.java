/*
 * Handles a tap on a country row. It picks a VPN config for that country, stores the config,
 * country name and flag in the country preferences, and navigates to the selected-server screen
 * with the same three values. Both the storage and the navigation use the context and nav
 * controller held by the adapter.
 */
package app.ui.selection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.navigation.NavController;

import app.storage.CountryConfigStore;
import app.api.model.City;
import app.api.model.Country;

import java.util.List;

import selreno.vpn.app.R;

public final class ServerClickListener implements View.OnClickListener {
    public final ServersAdapter adapter;
    public final Country server;

    public ServerClickListener(ServersAdapter adapter, Country server) {
        this.adapter = adapter;
        this.server = server;
    }

    @Override
    public final void onClick(View view) {
        // the first config of the first city is used for the selected country
        List<City> cities = server.getCities();
        String currentConfig;
        if (cities != null && !cities.isEmpty()) {
            // Only index 0 is read at both levels, so a country with cities A and B always uses
            // A's first config.
            currentConfig = server.getCities().get(0).getOvpn().get(0).getConfig();
        } else {
            // A country without cities stores and passes a null config.
            currentConfig = null;
        }

        CountryConfigStore store = CountryConfigStore.getInstance(adapter.context);
        String country = server.getName();
        String flag = server.getFlag();
        SharedPreferences sharedPreferences = store.mCtx.getSharedPreferences(store.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(store.configKey, currentConfig);
        editor.putString(store.countryKey, country);
        editor.putString(store.flagKey, flag);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process already see the new values.
        editor.apply();

        Bundle bundle = new Bundle(3);
        bundle.putString("serverCurrentConfig", currentConfig);
        bundle.putString("serverCurrentFlag", server.getFlag());
        bundle.putString("serverCountry", server.getName());

        NavController navController = adapter.navController;
        // With no nav controller the choice is still saved; only the screen change is skipped.
        if (navController != null) {
            navController.navigate(R.id.action_select_server, bundle, null);
        }
    }
}
