/*
 * Connects to the feed's URL, asks for the ticker channel of BTC-USD once the socket opens, and
 * forwards each changed ticker price to the RateListener. The constructor connects, onOpen records
 * the socket and queues the subscribe request on the single executor, and onMessage parses each
 * text frame. onFailure reconnects after one second, while lastPrice survives the reconnect.
 * disconnect closes the last opened socket and stops the executor.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the BTC-USD ticker channel and forwards its prices as BTC/USD with coin id 5.
 */
public class GdaxSocketListener extends WebSocketListener {

    private static final String TAG = GdaxSocketListener.class.getSimpleName();
    /**
     * Last forwarded price, compared with each new one in onPrice; 0.0 until the first price
     * arrives.
     */
    private double lastPrice;

    private WebSocket socket;
    private String url = "wss://ws-feed.gdax.com";
    /**
     * Used only to send the subscribe request; shut down by disconnect.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RateListener listener;

    public GdaxSocketListener(RateListener listener) {
        this.listener = listener;
        // Connecting starts in the constructor, so the object delivers prices as soon as it
        // exists.
        connect();
    }

    private void connect() {
        // A read timeout of 0 disables it, so quiet periods on the socket do not close it.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(url).build();
        client.newWebSocket(request, this);
        // The queued handshake still runs after shutdown, which only refuses new calls; each
        // reconnect gets its own client.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(final WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Replaced by each newly opened socket, so disconnect closes the current one.
        socket = webSocket;
        Logger.logError(TAG, "on open");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The product id here must match the one checked in onMessage, or no price is
                // forwarded.
                webSocket.send("{\"type\":\"subscribe\",\"product_ids\":[\"BTC-USD\"],\"channels\":[\"ticker\"]}");
            }
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Logger.logError(TAG, "onMessage" + text);
        try {
            JSONObject jsonObject = new JSONObject(text);
            // The subscriptions answer and heartbeats are skipped.
            if (jsonObject.optString("type").equals("ticker")
                    && jsonObject.getString("product_id").equalsIgnoreCase("BTC-USD")) {
                // Example: a price of "6542.01" is parsed to 6542.01 and then passes through
                // onPrice.
                onPrice(Double.valueOf(jsonObject.getString("price")));
            }
        } catch (JSONException | NumberFormatException e) {
            // A message that can't be read is skipped and reported.
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    private void onPrice(double price) {
        // lastPrice starts at 0.0, so the first price is always forwarded. Repeated prices are
        // dropped.
        if (lastPrice != price) {
            PriceData priceData = new PriceData();
            priceData.setCoinId(5);
            priceData.setPrice(price);
            priceData.setName("BTC/USD");
            // Example: from 6542.01, a price of 6542.5 gives true and 6541.9 gives false.
            priceData.setPositive(lastPrice < price);
            listener.onRateUpdate(priceData);
            lastPrice = price;
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Logger.logError(TAG, "onFailure");
        FirebaseCrash.report(new Exception(TAG + " onFailure"));
        // After 1000 ms connect opens a new socket. The field is replaced when that socket opens.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer ends its thread after this single run.
                timer.cancel();
                // A new socket is opened from the timer thread; lastPrice is not reset.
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
     * socket is null if the connection never opened. 1000 is the normal-closure code.
     */
    public void disconnect() {
        if (socket != null) {
            socket.close(1000, "");
        }
        executor.shutdown();
    }
}
