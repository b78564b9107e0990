/*
 * Runs the app once as a JUnit test under Robolectric and prints what the screen describes,
 * asserting nothing.
 */
package com.ks.cryptocurrencylive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.ExchangeStandIn;

/**
 * The start: serves the prices file (-Dprices) from the exchange stand-in, launches MainActivity
 * and prints what its screen shows after -Dseconds (default 15).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        ExchangeStandIn standIn = Screen.standIn(new File(System.getProperty("prices")));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The condition is never true, so this always waits the full time given by -Dseconds.
            Screen.waitFor(() -> false, Integer.getInteger("seconds", 15));
            System.out.print(Screen.describe(controller.get()));
            // The activity is destroyed before the server stops, so its feeds close while the
            // server is still there.
            controller.pause().stop().destroy();
        } finally {
            standIn.stop();
        }
    }
}
