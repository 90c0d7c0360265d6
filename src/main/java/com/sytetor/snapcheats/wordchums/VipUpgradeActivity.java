/*
 * Shows a buy button for each product, drives a BillingInterface from BillingFactory through this
 * activity's lifecycle, and reports outcomes in a status line. The buttons are drawn at once,
 * showing plain names while PermissionChecker has no price yet, and drawn again when billing setup
 * reports back. Purchase results from the billing arrive in onPurchaseResult, and restore results
 * in onRestoreFinished.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import analytics.Analytics;
import billing.BillingFactory;
import billing.BillingInterface;
import billing.PermissionChecker;
import billing.ProductType;
import billing.PurchaseResult;

/**
 * The upgrade screen: the products with their prices, buying one through the billing, and
 * restoring purchases. Each purchase result is set as this activity's result, with the product
 * and the result as enum names under PURCHASE_FEATURE_KEY and PURCHASE_RESULT_KEY; a bought
 * product closes the screen.
 */
public class VipUpgradeActivity extends Activity {
    public static final String PURCHASE_FEATURE_KEY = "purchase_feature_key";
    public static final String PURCHASE_RESULT_KEY = "purchase_result_key";

    /**
     * PRODUCTS and PRODUCT_NAMES are parallel arrays: index i of one names index i of the other,
     * so they must keep the same length and order.
     */
    private static final ProductType[] PRODUCTS = {ProductType.VIP_YEARLY, ProductType.VIP_MONTHLY, ProductType.AD_FREE};
    private static final int[] PRODUCT_NAMES = {R.string.vip_upgrade_yearly, R.string.vip_upgrade_monthly, R.string.vip_upgrade_ad_free};

    private BillingInterface billing;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_upgrade);
        Analytics.logScreen(this, "VipUpgradeActivity");

        statusView = (TextView) findViewById(R.id.vip_upgrade_status);
        // The lambda reads the billing field when tapped, not now, so it sees the billing created
        // two lines below.
        findViewById(R.id.vip_upgrade_restore).setOnClickListener(view -> billing.restorePurchases(this::onRestoreFinished));

        billing = BillingFactory.create();
        // Setup success and failure both redraw the buttons, so prices learned during setup
        // replace the plain names.
        billing.setSetupListener(success -> showProducts());
        billing.setPurchaseView(this::onPurchaseResult);
        billing.initialize(this);
        showProducts();
    }

    private void showProducts() {
        ViewGroup products = (ViewGroup) findViewById(R.id.vip_upgrade_products);
        // Cleared first because this runs again after setup; without it, each redraw would append
        // another set of buttons.
        products.removeAllViews();
        for (int i = 0; i < PRODUCTS.length; i++) {
            final ProductType productType = PRODUCTS[i];
            String price = PermissionChecker.getPrice(productType);
            Button button = new Button(this);
            // A null price gives the bare product name; otherwise the name and the price are
            // filled into the vip_upgrade_product_price format.
            button.setText(price == null ? getString(PRODUCT_NAMES[i]) : getString(R.string.vip_upgrade_product_price, getString(PRODUCT_NAMES[i]), price));
            button.setOnClickListener(view -> {
                Analytics.logEvent(this, "upgrade", "purchase", productType.getProductId());
                billing.purchase(productType);
            });
            products.addView(button);
        }
        if (PermissionChecker.isVip(this)) {
            statusView.setText(R.string.vip_upgrade_active);
        }
    }

    private void onPurchaseResult(ProductType productType, PurchaseResult result) {
        // The result is set for every outcome, not only for success, so the caller always gets the
        // product and result names; a later purchase result replaces an earlier one.
        setResult(RESULT_OK, new Intent().putExtra(PURCHASE_FEATURE_KEY, productType.name()).putExtra(PURCHASE_RESULT_KEY, result.name()));
        switch (result) {
            case SUCCESS:
            case ALREADY_OWNED:
                finish();
                break;
            case USER_CANCELLED:
                statusView.setText(R.string.vip_upgrade_cancelled);
                break;
            default:
                statusView.setText(R.string.vip_upgrade_failed);
        }
    }

    private void onRestoreFinished(boolean success) {
        if (!success) {
            statusView.setText(R.string.vip_upgrade_restore_failed);
        } else {
            statusView.setText(PermissionChecker.isVip(this) ? R.string.vip_upgrade_active : R.string.vip_upgrade_nothing_restored);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing gets the first look at each result; only results it reports as not handled
        // reach the base class.
        if (!billing.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        billing.onResume();
    }

    @Override
    protected void onPause() {
        // The billing is paused before the activity's own pause and released before its destroy,
        // while onResume resumes it after the activity's own resume.
        billing.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        billing.onDestroy();
        super.onDestroy();
    }
}
