/*
 * Polls Bitpay's BTC rate endpoints for USD and INR every ten seconds on its own thread. Each
 * changed rate goes to the listener as PriceData tagged with coin id 12. The constructor builds
 * both requests and starts polling immediately. Each tick fetches USD and then INR, compares each
 * rate with the last one sent for that currency and forwards only changes. stop shuts the executor
 * down so that no further ticks begin.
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

public class BitpayFetcher {

    private static final String TAG = BitpayFetcher.class.getSimpleName();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Both start at 0.0, so the first successful reading is always sent, with positive true for
     * any rate above zero. They are read and written only inside run, which the single-thread
     * executor never runs concurrently.
     */
    private double lastUsdRate, lastInrRate;

    private OkHttpClient httpClient;
    private Request usdRequest, inrRequest;
    private RateListener listener;

    public BitpayFetcher(RateListener listener) {
        httpClient = new OkHttpClient();
        usdRequest = new Request.Builder().url("https://bitpay.com/rates/USD").build();
        inrRequest = new Request.Builder().url("https://bitpay.com/rates/INR").build();

        this.listener = listener;
        startPolling();
    }

    private void startPolling() {
        // First run after no delay, then every 10 s. Ticks never overlap, and a tick that takes
        // longer than 10 s delays the next one. Only IOException and JSONException are caught; any
        // other exception thrown from run cancels the schedule for good.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(usdRequest).execute();
                    String responseString = response.body().string();
                    Logger.logError(TAG, "data : " + responseString);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject data = new JSONObject(responseString);
                        // getJSONObject throws JSONException when "data" is missing. The catch
                        // below handles it by ending the tick, so INR is skipped as well.
                        if (data.getJSONObject("data") != null) {
                            JSONObject usd = data.getJSONObject("data");
                            if (usd != null && usd.has("rate")) {
                                Double usdRate = usd.getDouble("rate");
                                // Example: with a last rate of 6500.0, a new 6490.5 is sent with
                                // positive false; a repeated 6490.5 sends nothing.
                                if (lastUsdRate != usdRate) {
                                    PriceData priceData = new PriceData();
                                    priceData.setCoinId(12);
                                    priceData.setPrice(usdRate);
                                    priceData.setName("BTC/USD");
                                    priceData.setPositive(lastUsdRate < usdRate);
                                    listener.onRateUpdate(priceData);
                                    lastUsdRate = usdRate;
                                }
                            }
                        }
                    }

                    // Reached only if the USD step threw nothing, so a USD failure also skips INR
                    // for that tick.
                    response = httpClient.newCall(inrRequest).execute();
                    responseString = response.body().string();
                    Logger.logError(TAG, "data : " + responseString);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject data = new JSONObject(responseString);
                        if (data.getJSONObject("data") != null) {
                            JSONObject inr = data.getJSONObject("data");
                            if (inr != null && inr.has("rate")) {
                                Double inrRate = inr.getDouble("rate");
                                if (lastInrRate != inrRate) {
                                    PriceData priceData = new PriceData();
                                    priceData.setCoinId(12);
                                    priceData.setPrice(inrRate);
                                    priceData.setName("BTC/INR");
                                    priceData.setPositive(lastInrRate < inrRate);
                                    listener.onRateUpdate(priceData);
                                    lastInrRate = inrRate;
                                }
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
     * A tick already running finishes and may still call the listener; no new ticks start
     * afterwards.
     */
    public void stop() {
        executor.shutdown();
    }

}
