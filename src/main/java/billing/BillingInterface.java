package billing;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's billing: set the listeners, then initialize with the activity that hosts the store's
 * purchase flow; the lifecycle calls follow that activity's.
 */
public interface BillingInterface {
    void setSetupListener(InitListener setupListener);

    void initialize(Activity activity);

    void setPurchaseView(BillingView purchaseView);

    /**
     * A numeric price, unlike the formatted string PermissionChecker.getPrice returns.
     */
    double getPrice(ProductType productType);

    boolean isEntitled(ProductType productType);

    void purchase(ProductType productType);

    void restorePurchases(RestoreView restoreView);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onDestroy();
}
