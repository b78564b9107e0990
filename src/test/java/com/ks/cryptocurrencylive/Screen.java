/*
 * Helpers for the Robolectric tests. They write a prices file, start the exchange server on it,
 * and build the price lists that its lines hold. They also drive the main looper and read
 * MainActivity's tabs and rows. A test starts the server, then calls waitFor with a condition
 * built on row or describe, because both read fragment views that exist only once the activity has
 * laid out its tabs.
 */
package com.ks.cryptocurrencylive;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.ExchangeStandIn;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the exchange stand-in, waiting on the screen, reading it. */
public class Screen {

    /** Starts the exchange stand-in with the BitcoinAverage key pair that the app signs with. */
    public static ExchangeStandIn standIn(File prices) throws Exception {
        // The map has one entry, so a get_ticket signature made with any other public key finds no
        // secret and fails the server's check.
        return ExchangeStandIn.start(prices,
                Collections.singletonMap("YOUR_BITCOINAVERAGE_PUBLIC_KEY", "YOUR_BITCOINAVERAGE_SECRET_KEY"));
    }

    /** Starts the exchange stand-in with these lines as its prices file. */
    public static ExchangeStandIn standIn(String... lines) throws Exception {
        // Each argument becomes one line of the file, so a caller can write a line such as "cex
        // USD" + rising(6540, 3). The file is deleted when the JVM exits.
        File prices = File.createTempFile("prices", ".txt");
        prices.deleteOnExit();
        Files.write(prices.toPath(), Arrays.asList(lines));
        return standIn(prices);
    }

    /** The prices for a line of the prices file: count of them, rising by one from from, each after a space. */
    public static String rising(int from, int count) {
        // Example: rising(6540, 3) gives " 6540 6541 6542". The leading space lets it follow
        // "<exchange> <pair>" directly; a count of zero or less gives an empty string.
        StringBuilder prices = new StringBuilder();
        for (int i = 0; i < count; i++) {
            prices.append(' ').append(from + i);
        }
        return prices.toString();
    }

    /** These prices times times, each after a space. */
    public static String repeat(String prices, int times) {
        // Example: repeat(" 1 2", 2) gives "  1 2  1 2". The doubled spaces do no harm because the
        // server splits each line on runs of whitespace.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < times; i++) {
            out.append(' ').append(prices);
        }
        return out.toString();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds or
     * the seconds run out.
     */
    public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        // The L makes the product a long, so a large seconds value cannot overflow int. Because
        // the loop is do-while, the condition is checked once even when seconds is zero.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // Sleeping lets the server's and the feeds' threads run in real time. Idling the
            // paused main looper by the same 50 ms then makes its posted work due at about the
            // wall-clock time it was scheduled for.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The text of the row with this id on the tab whose fragment is of this class. */
    public static String row(MainActivity activity, Class<? extends Fragment> tab, int id) {
        // Only the first fragment of the class counts. The result is null when none is attached,
        // and the fragment's view must already exist and the id must name a TextView.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return ((TextView) fragment.getView().findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /** The tab titles, then each tab's rows as "id: text". */
    public static String describe(MainActivity activity) {
        // Every fragment must have a ViewGroup as its root view, whose first child holds only
        // TextView rows with resource ids. getResourceEntryName throws for a row without an id.
        StringBuilder out = new StringBuilder();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("tab ").append(tabs.getTabAt(i).getText()).append('\n');
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            ViewGroup rows = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                out.append(fragment.getClass().getSimpleName()).append(' ')
                        .append(activity.getResources().getResourceEntryName(row.getId())).append(": ")
                        .append(((TextView) row).getText()).append('\n');
            }
        }
        return out.toString();
    }
}
