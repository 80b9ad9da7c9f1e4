/*
 * Backs the payment-method list: each row shows a logo fetched over HTTP, and its icon gets a
 * click listener that starts payment for that row's position. The adapter holds the plan id, both
 * payment view models, the lifecycle owner and the nav controller so the listener can reach them.
 * Callers assign items, and the context is captured from the parent that inflates rows.
 */
package app.ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.api.model.PaymentMethod;
import app.data.network.viewModel.InvoiceViewModel;
import app.data.network.viewModel.SubscriptionViewModel;
import app.ui.image.ImageTarget;

import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import selreno.vpn.app.R;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public final class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.PaymentMethodViewHolder> {
    /**
     * Set in onCreateViewHolder, so it is null until the first row is created; the click listener
     * and the HTTP cache directory both read it.
     */
    public Context context;
    /**
     * Assigned by callers; while it is null the list shows no rows.
     */
    public List<PaymentMethod> items;
    public final String planId;
    public final InvoiceViewModel invoiceViewModel;
    public final SubscriptionViewModel subscriptionViewModel;
    public final LifecycleOwner activity;
    public final NavController navController;
    public final FirebaseRemoteConfig config;

    public PaymentMethodsAdapter(String planType, String planId, InvoiceViewModel invoiceViewModel,
            SubscriptionViewModel subscriptionViewModel, LifecycleOwner activity, NavController navController) {
        this.planId = planId;
        this.invoiceViewModel = invoiceViewModel;
        this.subscriptionViewModel = subscriptionViewModel;
        this.activity = activity;
        this.navController = navController;
        // Remote config supplies siteUrl, the base of every logo URL.
        this.config = FirebaseRemoteConfig.getInstance();
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_method_list_item, parent, false);
        context = parent.getContext();
        return new PaymentMethodViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PaymentMethodViewHolder holder, int position) {
        // A new listener on each bind keeps the captured position matched to the row currently
        // shown.
        holder.icon.setOnClickListener(new PaymentMethodClickListener(this, position));

        // Example: siteUrl base and logo img/card.png give base/img/card.png.
        String url = config.getString("siteUrl") + "/" + items.get(position).getLogo();

        // logo is downloaded through a disk-cached client and set on the view by the callback
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(context.getCacheDir(), 5191680L))
                .build();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new ImageTarget(holder.icon));
    }

    @Override
    public int getItemCount() {
        List<PaymentMethod> items = this.items;
        // Returning 0 for a null list means onBindViewHolder never runs before items is set.
        return items != null ? items.size() : 0;
    }

    public final Context getContext() {
        return context;
    }

    public final class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.payment_method_image);
        }
    }
}
