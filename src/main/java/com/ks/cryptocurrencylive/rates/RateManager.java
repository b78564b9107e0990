/*
 * Single process-wide hub that owns twelve price sources and fans every price they report out to
 * registered screens. init creates the instance once, and the constructor builds each source with
 * the manager as its listener. The sources push PriceData back through onRateUpdate, which
 * forwards each price to every entry in the listener map. destroy clears the instance and stops
 * all sources, so getInstance returns null until init runs again.
 */
package com.ks.cryptocurrencylive.rates;

import android.content.Context;

import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.feed.BitcoinAverageFeed;
import com.ks.cryptocurrencylive.feed.BitcoinChainFeed;
import com.ks.cryptocurrencylive.feed.BitfinexFeed;
import com.ks.cryptocurrencylive.feed.BitmexFeed;
import com.ks.cryptocurrencylive.feed.CexSocketListener;
import com.ks.cryptocurrencylive.feed.GdaxSocketListener;
import com.ks.cryptocurrencylive.feed.GeminiSocketListener;
import com.ks.cryptocurrencylive.feed.OkcoinSocketListener;
import com.ks.cryptocurrencylive.feed.PusherTradeFeed;
import com.ks.cryptocurrencylive.rates.fetchers.BitpayFetcher;
import com.ks.cryptocurrencylive.rates.fetchers.CoindeskFetcher;
import com.ks.cryptocurrencylive.rates.fetchers.ZebFetcher;

import java.util.concurrent.ConcurrentHashMap;

public class RateManager implements RateListener {

    private static RateManager instance;
    private Context context;
    private BitfinexFeed bitfinexFeed;
    private BitmexFeed bitmexFeed;
    private PusherTradeFeed pusherTradeFeed;
    private CexSocketListener cexListener;
    private GdaxSocketListener gdaxListener;
    private GeminiSocketListener geminiListener;
    private CoindeskFetcher coindeskFetcher;
    private BitcoinChainFeed bitcoinChainFeed;
    private OkcoinSocketListener okcoinListener;
    private BitcoinAverageFeed bitcoinAverageFeed;
    private BitpayFetcher bitpayFetcher;
    private ZebFetcher zebFetcher;
    /**
     * Keyed by a caller-chosen name. The concurrent map lets source threads iterate while the UI
     * thread adds or removes entries, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, RateListener> listeners;

    public RateManager(Context context) {
        this.context = context;
        // Made before the feeds, which may deliver a price while the rest are still being built.
        listeners = new ConcurrentHashMap<>();

        bitfinexFeed = new BitfinexFeed(this);
        bitmexFeed = new BitmexFeed(this);
        pusherTradeFeed = new PusherTradeFeed(this);
        cexListener = new CexSocketListener(this);
        gdaxListener = new GdaxSocketListener(this);
        geminiListener = new GeminiSocketListener(this);
        coindeskFetcher = new CoindeskFetcher(this);
        bitcoinChainFeed = new BitcoinChainFeed(this);
        okcoinListener = new OkcoinSocketListener(this);
        bitcoinAverageFeed = new BitcoinAverageFeed(this);
        bitpayFetcher = new BitpayFetcher(this);
        zebFetcher = new ZebFetcher(this);
    }

    /**
     * If the key is already present, the original listener is kept and the new one is ignored
     * rather than replacing it.
     */
    public void addListener(String key, RateListener listener) {
        if (!listeners.containsKey(key)) {
            listeners.put(key, listener);
        }
    }

    public void removeListener(String key) {
        if (listeners.containsKey(key)) {
            listeners.remove(key);
        }
    }

    /**
     * Only a call made while no instance exists builds one; later calls reuse the running sources
     * and ignore the context they pass.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new RateManager(context);
    }

    /**
     * Returns null before init and after destroy.
     */
    public static RateManager getInstance() {
        return instance;
    }

    @Override
    public void onRateUpdate(PriceData priceData) {
        // Every listener receives every pair and does its own filtering. This runs on whichever
        // thread the feed delivered from, while screens may add or remove theirs on the UI thread.
        for (RateListener listener : listeners.values()) {
            listener.onRateUpdate(priceData);
        }
    }

    public void destroy() {
        // Cleared first so that a later init creates a fresh manager instead of handing out this
        // stopped one.
        instance = null;

        bitfinexFeed.close();
        bitmexFeed.close();
        pusherTradeFeed.disconnect();
        cexListener.disconnect();
        gdaxListener.disconnect();
        geminiListener.disconnect();
        // The three fetchers end through stop, which shuts down their polling executors; the other
        // sources are closed or disconnected.
        coindeskFetcher.stop();
        bitcoinChainFeed.close();
        okcoinListener.disconnect();
        bitcoinAverageFeed.close();
        bitpayFetcher.stop();
        zebFetcher.stop();
    }

}
