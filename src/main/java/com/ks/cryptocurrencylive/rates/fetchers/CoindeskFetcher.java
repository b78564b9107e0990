/*
 * Polls Coindesk's current-price endpoint every ten seconds on its own thread. One response
 * carries both the USD and the INR BTC rate under "bpi". Each rate that differs from the last one
 * sent is reported as PriceData tagged with coin id 7. The constructor starts polling at once,
 * each tick delivers USD before INR, and stop ends the schedule.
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

public class CoindeskFetcher {

    private static final String TAG = CoindeskFetcher.class.getSimpleName();
    private final String rateUrl = "https://api.coindesk.com/v1/bpi/currentprice/INR.json";
    private final String currenciesUrl = "https://api.coindesk.com/v1/bpi/supported-currencies.json.json";
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Both begin at 0.0, so the first reading of each pair is always sent, marked positive when
     * above zero. Only the executor's single thread touches them.
     */
    private double lastUsdRate, lastInrRate;

    private OkHttpClient httpClient;
    private Request request;
    private RateListener listener;

    public CoindeskFetcher(RateListener listener) {
        httpClient = new OkHttpClient();
        request = new Request.Builder().url(rateUrl).build();

        this.listener = listener;
        try {
            startPolling();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startPolling() throws IOException {
        // Fixed rate: the first run is immediate, then one every 10 s, never overlapping.
        // Exceptions other than JSONException and IOException escape run and stop all later ticks.
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();
                    String responseString = response.body().string();
                    Logger.logError(TAG, "data : " + responseString);
                    if (!TextUtils.isEmpty(responseString)) {
                        JSONObject data = new JSONObject(responseString);
                        if (data.getJSONObject("bpi") != null) {
                            // USD and INR are both looked up before either is sent. If "INR" is
                            // absent, getJSONObject throws and the USD rate is not delivered that
                            // tick either.
                            JSONObject usd = data.getJSONObject("bpi").getJSONObject("USD");
                            JSONObject inr = data.getJSONObject("bpi").getJSONObject("INR");
                            if (usd != null && usd.has("rate_float")) {
                                // rate_float is read as a string and then parsed, which also works
                                // for a JSON number because getString returns its text form.
                                Double usdRate = Double.valueOf(usd.getString("rate_float"));
                                // Example: with a last rate of 0.0, a new 6500.2 is sent with
                                // positive true and stored; the same value on the next tick sends
                                // nothing.
                                if (lastUsdRate != usdRate) {
                                    PriceData priceData = new PriceData();
                                    priceData.setCoinId(7);
                                    priceData.setPrice(usdRate);
                                    priceData.setName("BTC/USD");
                                    priceData.setPositive(lastUsdRate < usdRate);
                                    listener.onRateUpdate(priceData);
                                    lastUsdRate = usdRate;
                                }
                            }
                            if (inr != null && inr.has("rate_float")) {
                                Double inrRate = Double.valueOf(inr.getString("rate_float"));
                                if (lastInrRate != inrRate) {
                                    PriceData priceData = new PriceData();
                                    priceData.setCoinId(7);
                                    priceData.setPrice(inrRate);
                                    priceData.setName("BTC/INR");
                                    priceData.setPositive(lastInrRate < inrRate);
                                    listener.onRateUpdate(priceData);
                                    lastInrRate = inrRate;
                                }
                            }
                        }
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Stops new ticks from starting; a tick in progress still runs to the end and may report.
     */
    public void stop() {
        executor.shutdown();
    }
}
