/*
 * Handles a tap on a payment-method row. It logs a start_payment event to three analytics sinks,
 * then asks the server for either a recurring subscription or a one-off invoice for the adapter's
 * plan, depending on the method. Both branches send the session's authorization header and attach
 * a fresh observer to the matching view model's LiveData, scoped to the adapter's lifecycle owner.
 * When a SUCCESS result arrives, the observer navigates to the browser screen with the returned
 * approval link. Everything it reads (items, view models, plan id, lifecycle owner, nav
 * controller) lives on the adapter.
 */
package app.ui.selection;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Observer;

import app.analytics.AnalyticsManager;
import app.storage.SessionStore;
import app.api.model.Invoice;
import app.api.model.PaymentMethod;
import app.api.model.Subscription;
import app.network.response.Resource;
import app.network.response.Status;
import app.data.network.viewModel.InvoiceViewModel;
import app.data.network.viewModel.SubscriptionViewModel;
import app.data.network.request.InvoiceRequest;
import app.data.network.request.SubscriptionRequest;

import java.util.List;
import java.util.Objects;

import selreno.vpn.app.R;

public final class PaymentMethodClickListener implements View.OnClickListener {
    public final PaymentMethodsAdapter adapter;
    /**
     * The adapter position captured when the row was bound; the item itself is looked up only at
     * click time, from whatever list adapter.items holds then.
     */
    public final int position;

    public PaymentMethodClickListener(PaymentMethodsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        List<PaymentMethod> items = adapter.items;
        // Fails fast with NullPointerException when the adapter's list is null at click time.
        Objects.requireNonNull(items);
        PaymentMethod method = items.get(position);

        AnalyticsManager analyticsManager = AnalyticsManager.companion.getInstance(adapter.getContext());
        String name = method.getMethod();
        new Bundle().putString("type", name);
        // All three sinks receive the same start_payment name with no parameters.
        analyticsManager.firebaseAnalytics.logEvent("start_payment", null);
        analyticsManager.tracker.logEvent("start_payment", null);
        analyticsManager.appsFlyer.logEvent(analyticsManager.context, "start_payment", null);

        // Recurrent methods go through the subscription endpoint using the method's operator; all
        // others create an invoice using the method's id.
        if (method.isRecurrent()) {
            SubscriptionViewModel subscriptionViewModel = adapter.subscriptionViewModel;
            String authorization = SessionStore.getInstance(adapter.getContext()).getAuthorizationHeader();
            // The third argument is null, so the request carries only the plan id and the
            // operator.
            SubscriptionRequest request = new SubscriptionRequest(adapter.planId, method.getOperator(), null);
            // The request is sent before the observer is attached; the answer still reaches the
            // new observer because LiveData delivers its latest value to observers that attach
            // later.
            subscriptionViewModel.subscribe(authorization, request);
            // The observer replaces the one an earlier tap added, so one answer navigates once.
            adapter.subscriptionViewModel.getSubscriptionState().removeObservers(adapter.activity);
            adapter.subscriptionViewModel.getSubscriptionState().observe(adapter.activity, new Observer<Resource>() {
                @Override
                public void onChanged(Resource resource) {
                    // Any status other than SUCCESS is ignored, so a failed request leaves the
                    // user on this screen with no navigation.
                    if (resource.status == Status.SUCCESS) {
                        Bundle bundle = new Bundle(1);
                        // The cast relies on the subscription state carrying a Subscription as its
                        // data; the approval link reaches the browser fragment under the key url.
                        bundle.putString("url", ((Subscription) resource.data).getApprovalLink());

                        adapter.navController.navigate(
                                R.id.action_paymentMethodFragment_to_subscribeBrowserFragment,
                                bundle,
                                null
                        );
                    }
                }
            });
        } else {
            InvoiceViewModel invoiceViewModel = adapter.invoiceViewModel;
            String authorization = SessionStore.getInstance(adapter.getContext()).getAuthorizationHeader();
            InvoiceRequest request = new InvoiceRequest(adapter.planId, method.getId());
            invoiceViewModel.invoice(authorization, request);
            // Dropping earlier invoice observers keeps repeated taps from stacking several
            // navigations on one result.
            adapter.invoiceViewModel.getInvoice().removeObservers(adapter.activity);
            adapter.invoiceViewModel.getInvoice().observe(adapter.activity, new Observer<Resource>() {
                @Override
                public void onChanged(Resource resource) {
                    if (resource.status == Status.SUCCESS) {
                        Bundle bundle = new Bundle(1);
                        // Here the data is cast to Invoice; the browser screen reads the same url
                        // key in both branches.
                        bundle.putString("url", ((Invoice) resource.data).getApprovalLink());

                        adapter.navController.navigate(
                                R.id.action_paymentMethodFragment_to_subscribeBrowserFragment,
                                bundle,
                                null
                        );
                    }
                }
            });
        }
    }
}
