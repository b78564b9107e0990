/*
 * Checks that feeds recover when their server goes away. The activity's feeds reconnect to a new
 * ExchangeStandIn, and after the activity is destroyed the count of socket.io requests stops
 * growing. A BitcoinAverageFeed whose INR socket is cancelled keeps streaming USD prices from a
 * fresh socket. Reported errors are found through ShadowLog by reported.
 */
package com.ks.cryptocurrencylive;

import com.ks.cryptocurrencylive.feed.BitcoinAverageFeed;
import com.ks.cryptocurrencylive.fragment.BtcUsdFragment;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.WebSocket;
import standin.ExchangeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    @Test
    public void feedsComeBackAfterTheServerFails() throws Exception {
        // No BitPay line: its rates answer "Not Found", which is no JSON.
        String early = Screen.repeat("1000 1001", 5);
        ExchangeStandIn standIn = Screen.standIn("bitfinex USD" + early + " 6500", "bitstamp USD" + early + " 6500",
                "itbit USD" + early + " 6500");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Both conditions must hold: the three rows show 6500, and a JSONException has been
        // reported.
        assertTrue(Screen.waitFor(() -> rowsShow(activity, "$ 6,500.0000") && reported(JSONException.class), 30));

        // The WebSocket, Pusher and socket.io feeds fail, then connect again to the new server.
        standIn.stop();
        // Gives the feeds time to fail before the new server starts.
        Screen.waitFor(() -> false, 2);
        standIn = Screen.standIn("bitfinex USD 6600", "bitstamp USD 6600", "itbit USD 6600", "bitpay USD 6600");
        try {
            assertTrue(Screen.waitFor(() -> rowsShow(activity, "$ 6,600.0000")
                    && "$ 6,600.0000".equals(Screen.row(activity, BtcUsdFragment.class, R.id.tv_bitpay)), 30));
        } finally {
            controller.pause().stop().destroy();
        }
        try {
            // Destroying closed every feed: no socket.io connection from before the failure still polls.
            Screen.waitFor(() -> false, 2);
            // Two readings 3 s apart must be equal; a connection that still polls would raise the
            // count in between.
            int polls = standIn.socketIoRequests();
            Screen.waitFor(() -> false, 3);
            assertEquals(polls, standIn.socketIoRequests());
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void bitcoinAverageStreamsFromFreshSocketsAfterInrFails() throws Exception {
        ExchangeStandIn standIn = Screen.standIn("bitcoinaverage USD" + Screen.rising(6500, 40));
        List<Double> usd = new CopyOnWriteArrayList<>();
        // The callback collects every USD price the feed forwards, in order.
        BitcoinAverageFeed feed = new BitcoinAverageFeed(priceData -> usd.add(priceData.getPrice()));
        try {
            assertTrue(Screen.waitFor(() -> usd.size() >= 3, 30));
            // The INR socket's connection drops while the USD socket's stays up.
            Field inrSocket = BitcoinAverageFeed.class.getDeclaredField("inrSocket");
            inrSocket.setAccessible(true);
            ((WebSocket) inrSocket.get(feed)).cancel();
            // Example: in [6500, 6501, 6502, 6500, 6501, 6502, 6503] the last 6500 is at index 3,
            // which is above 0, and 7 - 3 = 4 values run from it, so the wait ends.
            assertTrue(Screen.waitFor(() -> usd.lastIndexOf(6500.0) > 0 && usd.size() - usd.lastIndexOf(6500.0) >= 4, 30));
            // Only the new USD socket streams, from its first price again.
            List<Double> restarted = usd.subList(usd.lastIndexOf(6500.0), usd.size());
            // Each value must be above the one before it; a second stream mixed in would break
            // this order.
            for (int i = 1; i < restarted.size(); i++) {
                assertTrue(restarted.toString(), restarted.get(i) > restarted.get(i - 1));
            }
        } finally {
            feed.close();
            standIn.stop();
        }
    }

    private static boolean rowsShow(MainActivity activity, String text) {
        // All three rows must show the text; the first mismatch returns false.
        for (int id : new int[] {R.id.tv_bitfinex, R.id.tv_bitstamp, R.id.tv_itbit}) {
            if (!text.equals(Screen.row(activity, BtcUsdFragment.class, id))) {
                return false;
            }
        }
        return true;
    }

    private static boolean reported(Class<? extends Throwable> type) {
        // A report counts when a log item under the FirebaseCrash tag carries a throwable of the
        // given type.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrash")) {
            if (type.isInstance(item.throwable)) {
                return true;
            }
        }
        return false;
    }
}
