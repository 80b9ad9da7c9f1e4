/*
 * Starts a purchase of the tapped plan through PaywallManager using the product's vendor id.
 * Whatever the outcome, it navigates to the connect screen once the purchase callback fires.
 */
package app.ui.selection;

import android.view.View;

import app.billing.PaywallManager;

import com.adapty.api.entity.paywalls.ProductModel;

import java.util.Objects;

import kotlin.Unit;

import selreno.vpn.app.R;

public final class PlanClickListener implements View.OnClickListener {
    public final PlansAdapter adapter;
    public final ProductModel plan;

    public PlanClickListener(PlansAdapter adapter, ProductModel plan) {
        this.adapter = adapter;
        this.plan = plan;
    }

    @Override
    public final void onClick(View view) {
        PaywallManager paywallManager = adapter.adapty;
        String vendorProductId = plan.getVendorProductId();
        // A product without a vendor id throws here, so no purchase starts and no navigation
        // happens.
        Objects.requireNonNull(vendorProductId);
        // the purchase result is not inspected; the app always returns to the connect screen
        paywallManager.purchase(vendorProductId, error -> {
            adapter.navigation.navigate(R.id.nav_connect, null, null);
            return Unit.INSTANCE;
        });
    }
}
