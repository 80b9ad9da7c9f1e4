/*
 * Backs the server list: each row shows a country name and a flag image fetched from the
 * remote-config siteUrl, and its container gets a ServerClickListener for that country. Callers
 * assign servers. The context is captured from the parent when rows are inflated, so the click
 * listener and the image cache can use it.
 */
package app.ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.api.model.Country;
import app.ui.image.ImageTarget;

import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import selreno.vpn.app.R;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.ServerViewHolder> {
    public List<Country> servers;
    /**
     * Null until the first onCreateViewHolder; ServerClickListener passes it to
     * CountryConfigStore.
     */
    public Context context;
    /**
     * May be null, in which case the click listener saves the selection without navigating.
     */
    public NavController navController;
    public final FirebaseRemoteConfig config;

    public ServersAdapter(NavController navController) {
        this.navController = navController;
        this.config = FirebaseRemoteConfig.getInstance();
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_list_item, parent, false);
        context = parent.getContext();
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        Country server = servers.get(position);
        // The container receives clicks rather than the flag alone, so tapping anywhere on the row
        // selects the country.
        holder.container.setOnClickListener(new ServerClickListener(this, server));
        holder.country.setText(server.getName());

        // Example: siteUrl base and flag flags/x.png give base/flags/x.png.
        String url = config.getString("siteUrl") + "/" + server.getFlag();

        // flag is downloaded through a disk-cached client and set on the view by the callback
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(context.getCacheDir(), 5191680L))
                .build();
        Request request = new Request.Builder().url(url).build();
        // The tag lets a late download for a recycled row see that the row shows another country.
        holder.flag.setTag(request.url());
        client.newCall(request).enqueue(new ImageTarget(holder.flag));
    }

    @Override
    public int getItemCount() {
        List<Country> servers = this.servers;
        // A null servers list yields zero rows, so binding never reads it while unset.
        return servers != null ? servers.size() : 0;
    }

    public final class ServerViewHolder extends RecyclerView.ViewHolder {
        public TextView country;
        public ImageView flag;
        public LinearLayout container;

        public ServerViewHolder(View itemView) {
            super(itemView);
            country = itemView.findViewById(R.id.server_country);
            flag = itemView.findViewById(R.id.server_image);
            container = itemView.findViewById(R.id.serverContainer);
        }
    }
}
