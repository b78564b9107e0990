/*
 * Polls the Zebapi BTC ticker for USD and INR every ten seconds on its own thread, reading the
 * "market" price from each response. A rate is forwarded as PriceData with coin id 13 only when it
 * differs from the last one sent for that currency. The up or down flag comes from that same
 * comparison. The constructor starts polling at once; stop ends it.
 */
package com.ks.cryptocurrencylive.rates.fetchers;

import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.Logger;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ZebFetcher {
    private static final String TAG = ZebFetcher.class.getSimpleName();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Each stays 0.0 until the first reading, which is therefore always sent and marked positive
     * if greater than zero. They are accessed only from the single executor thread.
     */
    private double lastUsdRate, lastInrRate;

    private OkHttpClient httpClient;
    private Request usdRequest, inrRequest;
    private RateListener listener;

    public ZebFetcher(RateListener listener) {
        httpClient = new OkHttpClient();
        usdRequest = new Request.Builder().url("https://www.zebapi.com/api/v1/market/ticker/btc/usd").build();
        inrRequest = new Request.Builder().url("https://www.zebapi.com/api/v1/market/ticker/btc/inr").build();

        this.listener = listener;
        startPolling();
    }

    private void startPolling() {
        // Runs immediately and then every 10 s, one tick at a time. Only IOException and
        // JSONException are caught; any other exception from run cancels all later ticks.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(usdRequest).execute();
                    String responseString = response.body().string();
                    Logger.logError(TAG, "data : " + responseString);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject data = new JSONObject(responseString);
                        // A response without "market" is skipped quietly. A "market" value that is
                        // not numeric makes getDouble throw, which ends the tick before the INR
                        // request.
                        if (data.has("market")) {
                            Double usdRate = data.getDouble("market");
                            // Example: with a last rate of 100.0, a new 101.5 is sent with
                            // positive true; an equal value sends nothing and leaves the stored
                            // rate unchanged.
                            if (lastUsdRate != usdRate) {
                                PriceData priceData = new PriceData();
                                priceData.setCoinId(13);
                                priceData.setPrice(usdRate);
                                priceData.setName("BTC/USD");
                                priceData.setPositive(lastUsdRate < usdRate);
                                listener.onRateUpdate(priceData);
                                lastUsdRate = usdRate;
                            }
                        }
                    }

                    // Runs only when the USD step raised nothing, so a network or parse failure
                    // there skips INR until the next tick.
                    response = httpClient.newCall(inrRequest).execute();
                    responseString = response.body().string();
                    Logger.logError(TAG, "data : " + responseString);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject data = new JSONObject(responseString);
                        if (data.has("market")) {
                            Double inrRate = data.getDouble("market");
                            if (lastInrRate != inrRate) {
                                PriceData priceData = new PriceData();
                                priceData.setCoinId(13);
                                priceData.setPrice(inrRate);
                                priceData.setName("BTC/INR");
                                priceData.setPositive(lastInrRate < inrRate);
                                listener.onRateUpdate(priceData);
                                lastInrRate = inrRate;
                            }
                        }
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * No new ticks start after this; a tick already running completes and may still report.
     */
    public void stop() {
        executor.shutdown();
    }
}
