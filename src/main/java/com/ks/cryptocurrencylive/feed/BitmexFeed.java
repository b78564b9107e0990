/*
 * Streams bitcoin trade prices from a websocket whose address already names the trade:XBTUSD
 * subscription, so nothing is sent after opening. connect opens the socket with this object as its
 * listener, and onOpen keeps the socket for close. onMessage walks each trade-table message and
 * reports every price that differs from the last one reported. A failure schedules a new connect
 * one second later.
 */
package com.ks.cryptocurrencylive.feed;

import com.google.firebase.crash.FirebaseCrash;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitmexFeed extends WebSocketListener {

    private static final String TAG = BitmexFeed.class.getSimpleName();
    /**
     * Starts at 0.0, so the first nonzero trade price is reported as a rise.
     */
    private double lastPrice;

    private WebSocket socket;
    /**
     * The subscription is in the query string, so the server can start sending trades as soon as
     * the socket opens.
     */
    private String url = "wss://www.bitmex.com/realtime?subscribe=trade:XBTUSD";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RateListener listener;

    public BitmexFeed(RateListener listener) {
        this.listener = listener;
        connect();
    }

    private void connect() {
        // A read timeout of 0 turns the timeout off, so quiet periods between trades don't drop
        // the socket.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(url).build();
        client.newWebSocket(request, this);
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        socket = webSocket;
        Logger.logError(TAG, "on open");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Logger.logError(TAG, "onMessage" + text);
        try {
            JSONObject jsonObject = new JSONObject(text);
            // Messages with no table key, or with a table other than trade, are skipped.
            if (jsonObject.has("table") && jsonObject.getString("table").equalsIgnoreCase("trade")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Each trade in the batch is checked in order. With lastPrice 100.0 and prices
                // 100.0, 101.0 and 100.5, the first is skipped, 101.0 is sent as a rise and 100.5
                // as a fall.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Trades with either the XBTUSD or the XBT symbol are reported under coin id
                    // 2.
                    if (obj.getString("symbol").equalsIgnoreCase("XBTUSD") ||
                            obj.getString("symbol").equalsIgnoreCase("XBT")) {
                        String price = obj.getString("price");
                        Logger.logInfo(TAG, "symbol : " + obj.getString("symbol") + " price : " + price);
                        Double closePrice = Double.valueOf(price);
                        if (lastPrice != closePrice) {
                            PriceData priceData = new PriceData();
                            priceData.setCoinId(2);
                            priceData.setPrice(closePrice);
                            priceData.setName("BTC/USD");
                            priceData.setPositive(lastPrice < closePrice);
                            listener.onRateUpdate(priceData);
                            lastPrice = closePrice;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Parse errors are printed but, unlike in the other feeds, not reported to
            // FirebaseCrash.
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Logger.logError(TAG, "onFailure");
        FirebaseCrash.report(new Exception(TAG + " onFailure"));
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Builds a new client and socket; the socket field changes only when the new
                // socket opens.
                connect();
            }
        }, 1000);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Logger.logError(TAG, "onClosed");
    }

    /**
     * Closes with the normal-closure code 1000 if the socket ever opened, then shuts down the
     * final executor.
     */
    public void close() {
        if (socket != null) {
            socket.close(1000, "");
        }
        executor.shutdown();
    }
}
