/*
 * Implements the billing interface on the RevenueCat SDK, and initialize must run first. It
 * configures the SDK, caches the current offering and records each product's formatted price in
 * PermissionChecker, then loads customer info to set purchase flags and signals the setup
 * listener. purchase, getPrice and isEntitled then read that offering and the PermissionChecker
 * state, while restorePurchases reapplies the same entitlement rules. Results come back
 * asynchronously through the optional BillingView, InitListener and RestoreView callbacks.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

public class RevenueCatBilling implements BillingInterface {
    /**
     * initialize sets this and onDestroy clears it; purchase hands it to the SDK, so purchases
     * belong between those two calls.
     */
    private Activity activity;
    /**
     * The offerings callback in initialize stores the current offering here; it stays null until
     * that callback runs with one.
     */
    private Offering offering;
    /**
     * Read when a purchase callback fires, so a null view just means the outcome goes unreported.
     */
    private BillingView purchaseView;
    /**
     * Read only when setup completes, so it must be set before the asynchronous setup result
     * arrives.
     */
    private InitListener setupListener;

    @Override
    public void onResume() {

    }

    @Override
    public void setPurchaseView(BillingView purchaseView){
        this.purchaseView = purchaseView;
    }


    /**
     * VIP_YEARLY maps to the annual package, AD_FREE to the lifetime one and every other type to
     * the monthly one. This needs initialize to have cached the offering.
     */
    private Package packageFor(ProductType productType){
        Package pkg;
        switch (productType){
            case VIP_YEARLY:
                pkg = offering.getAnnual();
                break;
            case AD_FREE:
                pkg = offering.getLifetime();
                break;
            default:
                pkg = offering.getMonthly();
        }

        return pkg;
    }
    /**
     * Converts the price from micros with double division: 4990000 / 1000000.0 gives 4.99.
     */
    @Override
    public double getPrice(ProductType productType) {
        Package pkg =  packageFor(productType);

        return pkg.getProduct().getPrice().getAmountMicros() / 1000000.0;
    }

    /**
     * The refresh below only helps later calls, so a call made right after an entitlement change
     * can still return the old flag.
     */
    @Override
    public boolean isEntitled(ProductType productType) {
        final ProductType pt = productType;

        // refreshes the cached state in the background; the cached value is returned right away
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // Same rule as setup: subscriptions count only while active.
                boolean isEntitled = (pt.isSubscription() ? customerInfo.getActiveSubscriptions() : customerInfo.getAllPurchasedProductIds()).contains(pt.getProductId());
                PermissionChecker.setPurchased(pt, isEntitled);
            }

            // A failed refresh leaves the stored flag unchanged.
            @Override
            public void onError(@NonNull PurchasesError purchasesError) {

            }
        });

        return PermissionChecker.isPurchased(productType);
    }


    @Override
    public void setSetupListener(InitListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPause() {

    }

    /**
     * Buys the mapped package with the stored activity, which needs initialize done and onDestroy
     * not yet called.
     */
    @Override
    public void purchase(ProductType productType){
        final ProductType pt = productType;
        Package pkg = packageFor(productType);
        Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(activity, pkg).build(), new PurchaseCallback() {
            @Override
            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                // Success marks the type purchased even for subscriptions, and the subscription
                // gets the fresh customer info before the view is told.
                PermissionChecker.setPurchased(pt, true);
                if(pt.isSubscription()) {
                    PermissionChecker.getSubscription(pt).updateStatus(customerInfo);
                }
                if(purchaseView != null) {
                    purchaseView.onPurchaseResult(pt, PurchaseResult.SUCCESS);
                }
            }

            // Cancellation is reported apart from other errors, and no flags change on either
            // path.
            @Override
            public void onError(@NonNull PurchasesError purchasesError, boolean userCancelled) {
                if(purchaseView != null) {
                    if (userCancelled) {
                        purchaseView.onPurchaseResult(pt, PurchaseResult.USER_CANCELLED);
                    }else {
                        purchaseView.onPurchaseResult(pt, PurchaseResult.FAILURE);
                    }
                }


            }
        });
    }

    /**
     * Setup runs in a fixed order: configure, fetch offerings, then fetch customer info. The
     * listener gets true only after both fetches succeed and false if either fails.
     */
    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        Purchases.setDebugLogsEnabled(true);
        Purchases.configure(
                new PurchasesConfiguration.Builder(activity, "YOUR_REVENUECAT_API_KEY")
                .build());

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                // With no current offering, nothing is cached, no prices or flags are set and the
                // listener is not called.
                if(offerings.getCurrent() != null) {
                    RevenueCatBilling.this.offering = offerings.getCurrent();

                    // The break keeps the first package whose product id matches; a type with no
                    // match gets no price.
                    for(ProductType productType : ProductType.values()){
                        for (Package pkg : offering.getAvailablePackages()) {
                            if(productType.getProductId().equals(pkg.getProduct().getId())){
                                PermissionChecker.setPrice(productType, pkg.getProduct().getPrice().getFormatted());
                                if(productType.isSubscription()) {
                                    PermissionChecker.getSubscription(productType).setProduct(pkg.getProduct(), activity);
                                }
                                break;
                            }

                        }
                    }

                    Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                        @Override
                        public void onReceived(@NonNull CustomerInfo customerInfo) {
                            // A subscription counts only while it is active, and any other product
                            // counts once its id appears among all purchased ids.
                            for(ProductType pt : ProductType.values()){
                                if(pt.isSubscription()){
                                     PermissionChecker.setPurchased(pt, (customerInfo.getActiveSubscriptions()).contains(pt.getProductId()));
                                     PermissionChecker.getSubscription(pt).updateStatus(customerInfo);
                                }else{
                                    PermissionChecker.setPurchased(pt, (customerInfo.getAllPurchasedProductIds()).contains(pt.getProductId()));
                                }
                            }

                            if(setupListener != null){
                                setupListener.onSetupFinished(true);
                            }
                        }

                        @Override
                        public void onError(@NonNull PurchasesError purchasesError) {
                            if(setupListener != null){
                                setupListener.onSetupFinished(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                if(setupListener != null){
                    setupListener.onSetupFinished(false);
                }
            }
        });
    }

    /**
     * Applies the setup entitlement rules to every product type, then reports success or failure
     * to restoreView when it is not null.
     */
    @Override
    public void restorePurchases(RestoreView restoreView) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                for(ProductType pt : ProductType.values()){
                    if(pt.isSubscription()){
                        PermissionChecker.setPurchased(pt, (customerInfo.getActiveSubscriptions()).contains(pt.getProductId()));
                        PermissionChecker.getSubscription(pt).updateStatus(customerInfo);
                    }else{
                        PermissionChecker.setPurchased(pt, (customerInfo.getAllPurchasedProductIds()).contains(pt.getProductId()));
                    }
                }

                if(restoreView != null){
                    restoreView.onRestoreFinished(true);
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                if(restoreView  != null){
                    restoreView.onRestoreFinished(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops the Activity reference until initialize sets it again.
        this.activity = null;
    }
}
