/*
 * Starts MainActivity against an ExchangeStandIn that serves scripted prices, and checks the text
 * of each board row. Each test builds its own server and activity, and tearDown destroys the
 * activity before stopping the server. Rows are named by keys of the form "tab id" and are read
 * through shown, which resolves the view id by name and picks the USD or INR fragment. assertRows
 * polls until every row matches and then asserts once more, so a mismatch prints both maps.
 */
package com.ks.cryptocurrencylive;

import com.ks.cryptocurrencylive.fragment.BtcInrFragment;
import com.ks.cryptocurrencylive.fragment.BtcUsdFragment;
import com.ks.cryptocurrencylive.rates.RateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.ExchangeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every feed's prices, served by the exchange stand-in, reach their rows on the two boards. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    /**
     * Set by each test; tearDown needs both this field and controller to be non-null.
     */
    private ExchangeStandIn standIn;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        // Destroying first lets the activity close its feeds before their server goes away.
        controller.pause().stop().destroy();
        standIn.stop();
    }

    /** Waits until each row, "USD tv_bitfinex" or "INR tv_coindesk", shows its text. */
    private void assertRows(Map<String, String> expected) throws Exception {
        // Waits up to 30 s; if the rows never match, the assert below still fails and shows the
        // expected and shown maps.
        Screen.waitFor(() -> expected.equals(shown(expected)), 30);
        assertEquals(expected, shown(expected));
    }

    private Map<String, String> shown(Map<String, String> expected) {
        MainActivity activity = controller.get();
        Map<String, String> shown = new LinkedHashMap<>();
        for (String row : expected.keySet()) {
            // Example: "INR tv_coindesk" splits into the tab "INR" and the view id name
            // "tv_coindesk".
            String[] tabAndId = row.split(" ");
            // Looking the id up by its resource name lets one key form cover every row.
            int id = activity.getResources().getIdentifier(tabAndId[1], "id", activity.getPackageName());
            // Any tab other than "USD" reads the INR fragment.
            shown.put(row, Screen.row(activity, tabAndId[0].equals("USD") ? BtcUsdFragment.class : BtcInrFragment.class, id));
        }
        return shown;
    }

    @Test
    public void streamsFillTheirRows() throws Exception {
        // Repeated, so that the last price comes after the screen is ready.
        String early = Screen.repeat("1000 1001", 6);
        // Each line names a feed and a currency, followed by its prices; the expected row text
        // comes from the last price.
        standIn = Screen.standIn("bitfinex USD" + early + " 6541.5",
                "bitmex USD" + early + " 6544",
                "bitstamp USD" + early + " 6539.12",
                "cex USD" + early + " 6545.3",
                "gdax USD" + early + " 6542.01",
                "gemini USD" + early + " 6543.99",
                "itbit USD" + early + " 6544.75",
                "hitbtc USD" + early + " 6538.4",
                "okcoin USD" + early + " 6547.1",
                "bitcoinaverage USD" + early + " 6543.87",
                "bitcoinaverage INR" + early + " 423456.78");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, String> rows = new LinkedHashMap<>();
        // USD rows show grouping and four decimals, so 6544 becomes "$ 6,544.0000".
        rows.put("USD tv_bitfinex", "$ 6,541.5000");
        rows.put("USD tv_bitmex", "$ 6,544.0000");
        rows.put("USD tv_bitstamp", "$ 6,539.1200");
        rows.put("USD tv_cex", "$ 6,545.3000");
        rows.put("USD tv_gdax", "$ 6,542.0100");
        rows.put("USD tv_gemini", "$ 6,543.9900");
        rows.put("USD tv_itbit", "$ 6,544.7500");
        rows.put("USD tv_hitbtc", "$ 6,538.4000");
        rows.put("USD tv_okcoin", "$ 6,547.1000");
        rows.put("USD tv_bitcoinavg", "$ 6,543.8700");
        // INR rows use the rupee sign and two decimals, so 423456.78 shows unchanged after
        // grouping.
        rows.put("INR tv_bitcoinavg", "\u20B9 423,456.78");
        assertRows(rows);
    }

    @Test
    public void pollsFillTheirRowsOnBothBoards() throws Exception {
        // The first round may come before the screen is ready; the next one, 10 s on, shows.
        standIn = Screen.standIn("coindesk USD 6541.8325 6542.9713", "coindesk INR 423380.5 423401.25",
                "bitpay USD 6542.4 6543.1", "bitpay INR 423400 423512.5",
                "zebpay USD 6560.5 6561", "zebpay INR 437250 437300.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, String> rows = new LinkedHashMap<>();
        // Each row expects the second value of its line: 6542.9713 for the USD coindesk line, and
        // 6543.1 padded to "$ 6,543.1000" for the USD bitpay line.
        rows.put("USD tv_coindesk", "$ 6,542.9713");
        rows.put("USD tv_bitpay", "$ 6,543.1000");
        rows.put("USD tv_zebpay", "$ 6,561.0000");
        rows.put("INR tv_coindesk", "\u20B9 423,401.25");
        rows.put("INR tv_bitpay", "\u20B9 423,512.50");
        rows.put("INR tv_zebpay", "\u20B9 437,300.10");
        assertRows(rows);
    }

    @Test
    public void aRiseThenAFallShowWithTheirDirection() throws Exception {
        // After the early pairs come 6500, then 6600 (a rise) and 6550 (a fall).
        standIn = Screen.standIn("bitcoinaverage USD" + Screen.repeat("1000 1001", 6) + " 6500 6600 6550");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The flash colour follows the direction. Robolectric runs an animation to its end at
        // once, so the direction is read where the app hands it on.
        final Map<String, Boolean> directions = new ConcurrentHashMap<>();
        // Only coin id 11 with the name BTC/USD is recorded, which is the stream whose row is
        // checked below.
        RateManager.getInstance().addListener("test", priceData -> {
            if (priceData.getCoinId() == 11 && priceData.getName().equals("BTC/USD")) {
                // Keys come from String.valueOf, so 6600 is stored as "6600.0".
                directions.put(String.valueOf(priceData.getPrice()), priceData.isPositive());
            }
        });
        assertTrue(Screen.waitFor(() -> "$ 6,600.0000".equals(Screen.row(controller.get(), BtcUsdFragment.class, R.id.tv_bitcoinavg)), 30));
        // The short wait is enough because 6550 follows 6600 in the same stream.
        assertTrue(Screen.waitFor(() -> "$ 6,550.0000".equals(Screen.row(controller.get(), BtcUsdFragment.class, R.id.tv_bitcoinavg)), 5));
        assertEquals(true, directions.get("6600.0"));
        assertEquals(false, directions.get("6550.0"));
    }
}
