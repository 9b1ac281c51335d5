package com.teltano.picross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchSetsUpTheBridges() {
        MainActivity activity = launch();
        assertNotNull(activity.getPlugin(1));
        assertNotNull(activity.getPlugin(3));
        assertTrue(Sugar.isIapEnabled());
        assertEquals("0.4", Sugar.getStringConfig("s_ad_top10percent"));
        Sugar.restorePurchase();
        idle();
        assertEquals("[onIapRestoreFinish()]", ShadowSugar.calls.toString());
    }
}
