/*
 * Tests the four WebSocket listeners without a socket: each test calls onMessage directly with
 * server-shaped messages and records every PriceData passed to the RateListener. Each sequence
 * puts a repeat of the first BTC/USD price, another pair and malformed input between a first and a
 * last BTC/USD price. Exactly two forwards must result: 6543.2 marked up, then 6540.0 marked down,
 * both carrying that feed's coin id. An exchange server is started before each test and stopped
 * after it.
 */
package com.ks.cryptocurrencylive.feed;

import com.ks.cryptocurrencylive.Screen;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.WebSocketListener;
import standin.ExchangeStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The four WebSocket feeds' rule, fed messages as their servers send them: a changed BTC/USD
 * price is forwarded with the feed's coin id and its direction; an unchanged one, another pair's
 * and a malformed message are not.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    /**
     * One string per forward, as "coinId pair price up|down", so a single list comparison checks
     * the id, name, parsed price and direction together. JUnit makes a new test instance per
     * method, so the list starts empty in each test.
     */
    private final List<String> forwarded = new ArrayList<>();
    private final RateListener listener = new RateListener() {
        @Override
        public void onRateUpdate(PriceData data) {
            forwarded.add(data.getCoinId() + " " + data.getName() + " " + data.getPrice() + (data.isPositive() ? " up" : " down"));
        }
    };
    private ExchangeStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // Serves no prices: the feeds only connect, and the messages below are all they get.
        standIn = Screen.standIn();
    }

    @After
    public void tearDown() throws Exception {
        // The server listens on fixed ports 443 and 10440, so it must be shut down before the next
        // test's setUp can start on them again.
        standIn.stop();
    }

    /**
     * Messages go in the given order with a null socket. The returned list is the shared one, so
     * it holds everything forwarded so far in the test.
     */
    private List<String> feed(WebSocketListener feed, String... messages) {
        for (String message : messages) {
            feed.onMessage(null, message);
        }
        return forwarded;
    }

    /**
     * "6540" in the messages must come back as 6540.0, so the test requires the price as a parsed
     * double rather than the message text.
     */
    private static List<String> expected(int coinId) {
        List<String> expected = new ArrayList<>();
        expected.add(coinId + " BTC/USD 6543.2 up");
        expected.add(coinId + " BTC/USD 6540.0 down");
        return expected;
    }

    @Test
    public void cex() {
        // Only the first tick (up) and the last, 6540 (down), must be forwarded. The repeat of
        // 6543.2, the ETH and EUR pairs, the "n/a" price and the cut-off JSON must all be dropped.
        CexSocketListener feed = new CexSocketListener(listener);
        assertEquals(expected(4), feed(feed,
                "{\"e\":\"connected\"}",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"USD\",\"price\":\"6543.2\"}}",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"USD\",\"price\":\"6543.2\"}}",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"ETH\",\"symbol2\":\"USD\",\"price\":\"300.1\"}}",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"EUR\",\"price\":\"5600\"}}",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"USD\",\"price\":\"n/a\"}}",
                "{\"e\":\"tick\"",
                "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"USD\",\"price\":\"6540\"}}"));
        feed.disconnect();
    }

    @Test
    public void gdax() {
        // "6543.20" must count as unchanged from "6543.2", so prices are compared as numbers. A
        // ticker without a price and a top-level JSON array must be dropped.
        GdaxSocketListener feed = new GdaxSocketListener(listener);
        assertEquals(expected(5), feed(feed,
                "{\"type\":\"subscriptions\",\"channels\":[{\"name\":\"ticker\",\"product_ids\":[\"BTC-USD\"]}]}",
                "{\"type\":\"ticker\",\"product_id\":\"BTC-USD\",\"price\":\"6543.2\"}",
                "{\"type\":\"ticker\",\"product_id\":\"BTC-USD\",\"price\":\"6543.20\"}",
                "{\"type\":\"ticker\",\"product_id\":\"ETH-USD\",\"price\":\"300.1\"}",
                "{\"type\":\"ticker\",\"product_id\":\"BTC-USD\"}",
                "[]",
                "{\"type\":\"ticker\",\"product_id\":\"BTC-USD\",\"price\":\"6540\"}"));
        feed.disconnect();
    }

    @Test
    public void gemini() {
        // The first update has a book change at 6600 before the trade, and only the trade's 6543.2
        // may be forwarded. An update with only a change, an empty trade price and non-JSON text
        // forward nothing.
        GeminiSocketListener feed = new GeminiSocketListener(listener);
        assertEquals(expected(6), feed(feed,
                "{\"type\":\"update\",\"events\":[{\"type\":\"change\",\"price\":\"6600\",\"remaining\":\"1\"},"
                        + "{\"type\":\"trade\",\"price\":\"6543.2\",\"amount\":\"0.1\"}]}",
                "{\"type\":\"update\",\"events\":[{\"type\":\"trade\",\"price\":\"6543.2\",\"amount\":\"0.2\"}]}",
                "{\"type\":\"update\",\"events\":[{\"type\":\"change\",\"price\":\"6530\",\"remaining\":\"1\"}]}",
                "{\"type\":\"update\",\"events\":[{\"type\":\"trade\",\"price\":\"\"}]}",
                "not json",
                "{\"type\":\"update\",\"events\":[{\"type\":\"trade\",\"price\":\"6540\",\"amount\":\"0.1\"}]}"));
        feed.disconnect();
    }

    @Test
    public void okcoin() {
        // The addChannel acknowledgement, the LTC ticker channel and the pong, which is an object
        // rather than an array, must forward nothing.
        OkcoinSocketListener feed = new OkcoinSocketListener(listener);
        assertEquals(expected(10), feed(feed,
                "[{\"channel\":\"addChannel\",\"data\":{\"result\":true,\"channel\":\"ok_sub_spotusd_btc_ticker\"}}]",
                "[{\"channel\":\"ok_sub_spotusd_btc_ticker\",\"data\":{\"last\":\"6543.2\"}}]",
                "[{\"channel\":\"ok_sub_spotusd_btc_ticker\",\"data\":{\"last\":\"6543.2\"}}]",
                "[{\"channel\":\"ok_sub_spotusd_ltc_ticker\",\"data\":{\"last\":\"55.1\"}}]",
                "{\"event\":\"pong\"}",
                "[{\"channel\":\"ok_sub_spotusd_btc_ticker\",\"data\":{\"last\":\"6540\"}}]"));
        feed.disconnect();
    }
}
