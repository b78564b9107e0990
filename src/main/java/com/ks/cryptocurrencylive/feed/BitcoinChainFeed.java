/*
 * Follows bitcoin ticker events from a Socket.IO server and turns price changes from two markets
 * into PriceData for a RateListener. connect builds the socket, registers handlers for connect,
 * disconnect, error and ticker, and then connects. On connect, the handler asks for the btcusd
 * instrument with an on_ticker emit. Each ticker event is routed by its market field, and each
 * market keeps its own last price, so changes are compared per market. An error closes the socket
 * and calls connect again after one second.
 */
package com.ks.cryptocurrencylive.feed;

import com.google.firebase.crash.FirebaseCrash;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.Logger;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BitcoinChainFeed {
    private static final String TAG = BitcoinChainFeed.class.getSimpleName();
    private double lastItbitPrice;
    private double lastHitbtcPrice;

    /**
     * Replaced on each connect; close acts on whichever socket is current.
     */
    private Socket socket;
    private RateListener listener;

    public BitcoinChainFeed(RateListener listener) {
        this.listener = listener;
        try {
            connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    private void connect() throws URISyntaxException {
        socket = IO.socket("https://api-s.bitcoinchain.com");
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The connect event may come with or without a payload. When there is one, its
                // first argument is logged as a JSON object.
                if (args.length > 0) {
                    JSONObject object = (JSONObject) args[0];
                    Logger.logError(TAG, "connect" + object.toString());
                } else {
                    Logger.logError(TAG, "connect" + args.toString());
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("instrument", "btcusd");
                    // Subscribes to btcusd ticks. Matching events come back under the name ticker
                    // and reach tickerListener.
                    socket.emit("on_ticker", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String reason = (String) args[0];
                Logger.logError(TAG, "disconnect" + reason);
            }
        });
        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.logError(TAG, "on Error");
                // After 1000 ms this socket is closed and connect runs again with a new one.
                final Timer timer = new Timer();
                // Closing and reconnecting both run on the timer thread. A URISyntaxException here
                // is printed and nothing further is tried.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        try {
                            close();
                            connect();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        });

        socket.on("ticker", tickerListener);
        socket.connect();
    }

    /**
     * Routes by market: itbit prices become coin id 8 and hitbtc prices coin id 9, both named
     * BTC/USD. Events from any other market are ignored.
     */
    Emitter.Listener tickerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            Logger.logError(TAG, "onMessage" + jsonObject.toString());
            try {
                if (jsonObject.getString("market").equalsIgnoreCase("itbit")) {
                    // The itbit value is read as a string and parsed, while the hitbtc value below
                    // is read as a JSON number.
                    Double currentPrice = Double.valueOf(jsonObject.getJSONObject("last").getString("val"));
                    // With lastItbitPrice 0.0 and val "4200.5", 4200.5 is sent as a rise and
                    // stored.
                    if (lastItbitPrice != currentPrice) {
                        PriceData priceData = new PriceData();
                        priceData.setCoinId(8);
                        priceData.setPrice(currentPrice);
                        priceData.setName("BTC/USD");
                        priceData.setPositive(lastItbitPrice < currentPrice);
                        listener.onRateUpdate(priceData);
                        lastItbitPrice = currentPrice;
                    }
                } else if (jsonObject.getString("market").equalsIgnoreCase("hitbtc")) {
                    Double currentPrice = jsonObject.getJSONObject("last").getDouble("val");
                    if (lastHitbtcPrice != currentPrice) {
                        PriceData priceData = new PriceData();
                        priceData.setCoinId(9);
                        priceData.setPrice(currentPrice);
                        priceData.setName("BTC/USD");
                        priceData.setPositive(lastHitbtcPrice < currentPrice);
                        listener.onRateUpdate(priceData);
                        lastHitbtcPrice = currentPrice;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }
    };

    /**
     * Detaches tickerListener from this socket; the connect, disconnect and error handlers stay
     * registered on it.
     */
    public void close() {
        socket.disconnect();
        socket.off("ticker", tickerListener);
    }
}
