/*
 * Checks how MainActivity handles the remove-ads purchase. A purchase flow that fails or is
 * cancelled leaves the ad banner in place, and an owned purchase whose signature does not check
 * out is logged and ignored at startup. Each test reads the result from the last child of the main
 * layout and from messages logged under the BillingManager tag. The owned-purchase list is static,
 * so it is emptied after every test to keep one test's purchase out of the next.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void clearStore() {
        BillingClient.clearOwnedPurchases();
    }

    /**
     * When a banner is attached it is the final child of ll_main, so only that child is examined.
     */
    private static boolean hasBanner(MainActivity activity) {
        LinearLayout content = activity.findViewById(R.id.ll_main);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof AdView;
    }

    /**
     * Matches by substring against every message logged under the BillingManager tag, so text
     * logged at any earlier point of the test counts.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void removeAdsFlowEndsUnpaidAndBannerStays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().get();
        // Right after resume no banner is attached yet. The first drawer pick fails with the
        // purchase_flow_error toast, and the banner appears once queued work has run.
        assertFalse(hasBanner(activity));
        AppHost.pickDrawerItem(activity, R.id.drawer_remove_ads);
        assertEquals(activity.getString(R.string.purchase_flow_error), ShadowToast.getTextOfLatestToast());

        AppHost.idle();
        assertTrue(hasBanner(activity));
        // The second pick is logged as cancelled but shows no toast, so the toast count stays at 1
        // and the banner remains.
        assertFalse(logged("user cancelled"));
        AppHost.pickDrawerItem(activity, R.id.drawer_remove_ads);
        AppHost.idle();
        assertTrue(logged("user cancelled"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(hasBanner(activity));
    }

    @Test
    public void purchaseWithBadSignatureIsSkipped() throws Exception {
        // The remove-ads product is owned before the activity starts, but its signature is "bad",
        // so the app logs it and keeps the banner.
        BillingClient.addOwnedPurchase(new Purchase("{\"productId\":\"sku_remove_ads\"}", "bad"), "inapp");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(logged("signature is bad"));
        assertTrue(hasBanner(activity));
    }
}
