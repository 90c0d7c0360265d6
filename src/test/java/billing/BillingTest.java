/*
 * Drives VipUpgradeActivity and the billing object from BillingFactory against the shared
 * Purchases instance. The tests check when a purchase makes PermissionChecker report VIP.
 * Purchases are injected with recordPurchase, and the screen's restore button reports its outcome
 * through the status text.
 */
package billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.view.ViewGroup;

import com.revenuecat.purchases.Purchases;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.VipUpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final VipUpgradeActivity screen = Robolectric.buildActivity(VipUpgradeActivity.class).setup().get();

    /**
     * Presses restore and returns the status line that the press leaves.
     */
    private String restore() {
        screen.findViewById(R.id.vip_upgrade_restore).performClick();
        return ((TextView) screen.findViewById(R.id.vip_upgrade_status)).getText().toString();
    }

    @Test
    public void unpaidPurchaseEndsUnpaidAndIsTheScreensResult() {
        assertFalse(PermissionChecker.isVip(screen));
        Button yearly = (Button) ((ViewGroup) screen.findViewById(R.id.vip_upgrade_products)).getChildAt(0);
        // The first product button is the yearly VIP, labelled with its price.
        assertEquals("VIP for a year: $19.99", yearly.getText().toString());

        yearly.performClick();

        assertFalse(PermissionChecker.isVip(screen));
        assertFalse(screen.isFinishing());
        // The unpaid purchase keeps the screen open and sets a result of VIP_YEARLY with FAILURE.
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("VIP_YEARLY", result.getStringExtra(VipUpgradeActivity.PURCHASE_FEATURE_KEY));
        assertEquals("FAILURE", result.getStringExtra(VipUpgradeActivity.PURCHASE_RESULT_KEY));
    }

    @Test
    public void recordedVipPurchaseIsReportedAndMakesVip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingInterface billing = BillingFactory.create();
        boolean[] setUp = new boolean[1];
        billing.setSetupListener(success -> setUp[0] = success);
        billing.initialize(activity);
        // The listener is set before initialize and has already reported success by the time
        // initialize returns.
        assertTrue(setUp[0]);
        assertFalse(billing.isEntitled(ProductType.VIP_YEARLY));

        // Recording the yearly purchase with true makes it entitled at once on the same billing
        // object and makes the user VIP.
        Purchases.getSharedInstance().recordPurchase(ProductType.VIP_YEARLY.getProductId(), true);

        assertTrue(billing.isEntitled(ProductType.VIP_YEARLY));
        assertTrue(PermissionChecker.isVip(activity));
    }

    @Test
    public void expiredSubscriptionGrantsNothingButAOneTimeProductStays() {
        assertEquals("No purchases to restore.", restore());
        // A monthly purchase recorded with false grants no entitlement and restore still finds
        // nothing, while AD_FREE recorded the same way is restored and counts as VIP.
        Purchases.getSharedInstance().recordPurchase(ProductType.VIP_MONTHLY.getProductId(), false);

        assertFalse(BillingFactory.create().isEntitled(ProductType.VIP_MONTHLY));
        assertEquals("No purchases to restore.", restore());
        assertFalse(PermissionChecker.isVip(screen));

        Purchases.getSharedInstance().recordPurchase(ProductType.AD_FREE.getProductId(), false);
        assertEquals("VIP is active.", restore());
        assertTrue(PermissionChecker.isVip(screen));
    }
}
