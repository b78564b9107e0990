/*
 * Streams bitcoin-to-dollar prices over one websocket and passes each change to a RateListener.
 * connect opens the socket with this object as its listener. onOpen stores the socket and sends
 * the ticker subscribe message through a single-thread executor, and onMessage picks the price out
 * of each array-shaped update. A failure schedules another connect one second later, and close
 * ends the socket and the executor.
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

public class BitfinexFeed extends WebSocketListener {

    private static final String TAG = BitfinexFeed.class.getSimpleName();
    /**
     * Starts at 0.0 and holds the last price reported, so only changes reach the listener.
     */
    private double lastPrice;

    private WebSocket socket;
    private String url = "wss://api.bitfinex.com/ws";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RateListener listener;

    public BitfinexFeed(RateListener listener) {
        this.listener = listener;
        connect();
    }

    private void connect() {
        // A read timeout of 0 turns the timeout off, so quiet periods between ticks don't drop the
        // socket.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(url).build();
        client.newWebSocket(request, this);
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(final WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        socket = webSocket;
        Logger.logError(TAG, "on open");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Asks for the BTCUSD ticker channel; its updates arrive in onMessage.
                String event = "{\n   \"event\":\"subscribe\",\n   \"channel\":\"ticker\",\n   \"pair\":\"BTCUSD\"\n}";
                webSocket.send(event);
            }
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // Only ticker updates with 11 comma-separated fields are handled
        String[] params = text.split(",");
        if (params != null && params.length == 11) {
            Logger.logError(TAG, "onMessage" + text + " size : " + params.length);
            Double closePrice = Double.valueOf(params[7]);
            if (lastPrice != closePrice) {
                PriceData priceData = new PriceData();
                priceData.setCoinId(1);
                priceData.setPrice(closePrice);
                priceData.setName("BTC/USD");
                priceData.setPositive(lastPrice < closePrice);
                listener.onRateUpdate(priceData);
                lastPrice = closePrice;
            }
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
                // Opens a new socket with a new client; the socket field is overwritten when that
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
     * Closes with the normal-closure code 1000. The executor is final and is shut down here, so
     * the object can't send subscriptions after close.
     */
    public void close() {
        if (socket != null) {
            socket.close(1000, "");
        }
        executor.shutdown();
    }
}
