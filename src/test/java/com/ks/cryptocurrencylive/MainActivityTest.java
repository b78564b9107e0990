/*
 * Drives MainActivity under Robolectric against an ExchangeStandIn. It checks the toolbar and tabs
 * with empty rows, how updates follow pause, resume and destroy, and listeners that remove
 * themselves while RateManager hands out an update. Every test starts its own server and activity,
 * and tearDown destroys the activity before stopping the server, so each test must set both
 * fields. Rows are read through Screen.row by fragment class and view id.
 */
package com.ks.cryptocurrencylive;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.ks.cryptocurrencylive.fragment.BtcInrFragment;
import com.ks.cryptocurrencylive.fragment.BtcUsdFragment;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ExchangeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ExchangeStandIn standIn;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        standIn.stop();
    }

    @Test
    public void startsWithToolbarAndTwoTabsThatShowTheirRows() throws Exception {
        // With no price lines, no feed delivers a price and every row stays empty.
        standIn = Screen.standIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(2, tabs.getTabCount());
        // Tab 0 is the INR board and tab 1 is the USD board.
        assertEquals("BTC-INR", tabs.getTabAt(0).getText());
        assertEquals("BTC-USD", tabs.getTabAt(1).getText());

        tabs.getTabAt(1).select();
        Screen.waitFor(() -> true, 1);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof BtcUsdFragment);
        // A row that has received no price shows an empty string.
        assertEquals("", Screen.row(activity, BtcUsdFragment.class, R.id.tv_bitfinex));
        assertEquals("", Screen.row(activity, BtcUsdFragment.class, R.id.tv_zebpay));

        tabs.getTabAt(0).select();
        Screen.waitFor(() -> true, 1);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof BtcInrFragment);
        assertEquals("", Screen.row(activity, BtcInrFragment.class, R.id.tv_unocoin));
    }

    @Test
    public void updatesFollowTheActivityLife() throws Exception {
        standIn = Screen.standIn("bitfinex USD" + Screen.rising(6500, 90));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Screen.waitFor(() -> !bitfinexRow().isEmpty(), 30));
        // Kept so it can be compared with the instance created after the activity is rebuilt.
        RateManager first = RateManager.getInstance();
        // The key is taken: this second listener is never called.
        AtomicBoolean second = new AtomicBoolean();
        first.addListener(MainActivity.class.getSimpleName(), priceData -> second.set(true));

        controller.pause().stop();
        String shown = bitfinexRow();
        // Any update that still reached the stopped activity during these 3 s would change the
        // row.
        Screen.waitFor(() -> false, 3);
        assertEquals("a stopped activity's rows don't change", shown, bitfinexRow());

        controller.start().resume();
        // After resume the row must change within 5 s, which shows that updates flow again.
        assertTrue(Screen.waitFor(() -> !bitfinexRow().equals(shown), 5));
        // Updates reached the activity, yet the listener added under the taken key was never
        // called.
        assertFalse(second.get());

        controller.pause().stop().destroy();
        // Destroying the activity clears the RateManager instance, so the next setup builds a new
        // one.
        assertNull(RateManager.getInstance());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotSame(first, RateManager.getInstance());
        // The fresh feed starts the stream again from its first price.
        assertTrue(Screen.waitFor(() -> !bitfinexRow().isEmpty(), 30));
    }

    @Test
    public void screensLeavingDuringAnUpdateDontStopIt() throws Exception {
        standIn = Screen.standIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        RateManager manager = RateManager.getInstance();
        // Each leaves while the update is being handed out, as a screen stopping on the UI thread.
        List<String> reached = new ArrayList<>();
        for (String key : new String[] {"one", "two"}) {
            // Each listener removes itself from inside its own callback, while the update is still
            // being handed out.
            manager.addListener(key, priceData -> {
                manager.removeListener(key);
                reached.add(key);
            });
        }
        PriceData update = new PriceData();
        update.setCoinId(1);
        update.setName("BTC/USD");
        update.setPrice(6500);
        // The asserts right after this call rely on onRateUpdate handing the update out before it
        // returns.
        manager.onRateUpdate(update);
        // Both were reached, so one listener removing itself does not make the other one be
        // skipped.
        assertEquals(2, reached.size());
        // Coin id 1 with the name BTC/USD fills the tv_bitfinex row; 6500 shows as "$ 6,500.0000".
        assertEquals("$ 6,500.0000", Screen.row(controller.get(), BtcUsdFragment.class, R.id.tv_bitfinex));
    }

    private String bitfinexRow() {
        return Screen.row(controller.get(), BtcUsdFragment.class, R.id.tv_bitfinex);
    }
}
