/*
 * Connects to the feed's URL, adds the BTC/USD spot ticker channel once the socket opens and
 * forwards each changed "last" price to the RateListener. Every text frame is a JSON array of
 * channel messages, and onMessage walks through all of its elements. The constructor connects,
 * onOpen records the socket and queues the addChannel request on the executor, and onFailure
 * reconnects one second later. lastPrice is kept across reconnects.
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

/**
 * Adds the spot BTC/USD ticker channel and forwards its last price as BTC/USD with coin id 10.
 */
public class OkcoinSocketListener extends WebSocketListener {

    private static final String TAG = OkcoinSocketListener.class.getSimpleName();
    /**
     * Last forwarded price; the first one is compared with 0.0.
     */
    private double lastPrice;

    private WebSocket socket;
    private String url = "wss://real.okcoin.com:10440/websocket/okcoinapi";
    /**
     * One thread for the addChannel request; disconnect stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RateListener listener;

    public OkcoinSocketListener(RateListener listener) {
        this.listener = listener;
        // The socket is opened at construction, so prices can arrive before the caller uses the
        // object.
        connect();
    }

    private void connect() {
        // A read timeout of 0 disables it, so quiet periods on the socket do not close it.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(url).build();
        client.newWebSocket(request, this);
        // shutdown only refuses later calls; the handshake queued just before still runs, and each
        // reconnect uses a new client.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(final WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Updated on every open, so disconnect closes the current socket.
        socket = webSocket;
        Logger.logError(TAG, "on open");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The channel name sent here is the same one matched in onMessage.
                webSocket.send("{\"event\":\"addChannel\",\"channel\":\"ok_sub_spotusd_btc_ticker\"}");
            }
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Logger.logError(TAG, "onMessage" + text);
        try {
            // A frame that is an object rather than an array throws JSONException here and is
            // reported.
            JSONArray messages = new JSONArray(text);
            // A JSONException from one element ends the loop, so later elements of the same array
            // are not read.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // The addChannel answer comes on its own channel and carries no "last".
                JSONObject data = message.optJSONObject("data");
                // An element without "channel" throws; optJSONObject returns null when "data" is
                // missing or not an object.
                if (message.getString("channel").equals("ok_sub_spotusd_btc_ticker")
                        && data != null && data.has("last")) {
                    // Example: "last" of "6547.1" is forwarded as 6547.1 when it differs from
                    // lastPrice.
                    onPrice(Double.valueOf(data.getString("last")));
                }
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
            priceData.setCoinId(10);
            priceData.setPrice(price);
            priceData.setName("BTC/USD");
            // Example: 6547.1 after 6546.0 gives true; an equal price never reaches here.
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
                // The one-shot timer ends its thread after this run.
                timer.cancel();
                // Opens a new socket from the timer thread; onOpen then sends addChannel again.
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
