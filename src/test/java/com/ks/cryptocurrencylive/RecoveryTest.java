package com.ks.cryptocurrencylive;

import com.ks.cryptocurrencylive.fragment.BtcUsdFragment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.ExchangeStandIn;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    private static final String EARLY = " 1000 1001 1000 1001 1000 1001 1000 1001 1000 1001";

    @Test
    public void feedsComeBackAfterTheServerFails() throws Exception {
        // No BitPay line: its rates answer "Not Found", which is no JSON.
        ExchangeStandIn standIn = Screen.standIn("bitfinex USD" + EARLY + " 6500", "bitstamp USD" + EARLY + " 6500",
                "itbit USD" + EARLY + " 6500");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Screen.waitFor(() -> rowsShow(activity, "$ 6,500.0000") && reported(JSONException.class), 30));

        // The WebSocket, Pusher and socket.io feeds fail, then connect again to the new server.
        standIn.stop();
        Screen.waitFor(() -> false, 2);
        standIn = Screen.standIn("bitfinex USD 6600", "bitstamp USD 6600", "itbit USD 6600", "bitpay USD 6600");
        try {
            assertTrue(Screen.waitFor(() -> rowsShow(activity, "$ 6,600.0000")
                    && "$ 6,600.0000".equals(Screen.row(activity, BtcUsdFragment.class, R.id.tv_bitpay)), 30));
        } finally {
            controller.pause().stop().destroy();
            standIn.stop();
        }
    }

    private static boolean rowsShow(MainActivity activity, String text) {
        for (int id : new int[] {R.id.tv_bitfinex, R.id.tv_bitstamp, R.id.tv_itbit}) {
            if (!text.equals(Screen.row(activity, BtcUsdFragment.class, id))) {
                return false;
            }
        }
        return true;
    }

    private static boolean reported(Class<? extends Throwable> type) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrash")) {
            if (type.isInstance(item.throwable)) {
                return true;
            }
        }
        return false;
    }
}
