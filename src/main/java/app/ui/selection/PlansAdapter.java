/*
 * Shows purchasable plans as rows, each with the product's localized title and a price-and-trial
 * line, and gives every row a PlanClickListener bound to its product. The paywall manager and nav
 * controller are kept here only for that listener, and plans is assigned from outside.
 */
package app.ui.selection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.PaywallManager;

import com.adapty.api.entity.paywalls.ProductModel;

import java.util.List;

import selreno.vpn.app.R;

public final class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanViewHolder> {
    public List<ProductModel> plans;
    public PaywallManager adapty;
    public final NavController navigation;

    public PlansAdapter(PaywallManager adapty, NavController navigation) {
        this.adapty = adapty;
        this.navigation = navigation;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plans_list_item, parent, false);
        return new PlanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        ProductModel plan = plans.get(position);
        holder.title.setText(plan.getLocalizedTitle());

        ProductModel.ProductSubscriptionPeriodModel subscriptionPeriod = plan.getSubscriptionPeriod();
        // The null-safe chain keeps a product without a subscription or trial period from
        // throwing; the missing part is concatenated as the text null.
        ProductModel.PeriodUnit unit = subscriptionPeriod != null ? subscriptionPeriod.getUnit() : null;
        String period = unit != null ? unit.getPeriod() : null;
        ProductModel.ProductSubscriptionPeriodModel freeTrialPeriod = plan.getFreeTrialPeriod();
        Integer trialUnits = freeTrialPeriod != null ? freeTrialPeriod.getNumberOfUnits() : null;
        // Example: price 4.99, period month and a trial of 7 give the text 4.99/month free 7 days.
        holder.description.setText(plan.getLocalizedPrice() + "/" + period + " free " + trialUnits + " days");

        // The whole row is clickable, unlike the payment list, where only the icon is.
        holder.itemView.setOnClickListener(new PlanClickListener(this, plan));
    }

    @Override
    public int getItemCount() {
        List<ProductModel> plans = this.plans;
        // A null plans list yields zero rows, so binding never reads it while unset.
        return plans != null ? plans.size() : 0;
    }

    public final class PlanViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;

        public PlanViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.planItem_title);
            description = itemView.findViewById(R.id.planItem_description);
        }
    }
}
