/*
 * Listens for trade events on a Pusher channel and passes each new trade price to a RateListener.
 * connect makes a Pusher client, binds a handler to trade events on live_trades, and connects.
 * When the connection reports an error, the error is reported and, one second later, disconnect
 * and connect run to replace the client. The single lastPrice field is kept across reconnects, so
 * a reconnect does not resend an unchanged price.
 */
package com.ks.cryptocurrencylive.feed;

import com.google.firebase.crash.FirebaseCrash;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.Logger;
import com.pusher.client.Pusher;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PusherTradeFeed {

    private static final String TAG = PusherTradeFeed.class.getSimpleName();
    private double lastPrice;

    private Pusher pusher;
    private String url = "wss://api2.bitfinex.com:3000/ws";
    private RateListener listener;

    public PusherTradeFeed(RateListener listener) {
        this.listener = listener;

        try {
            connect();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    private void connect() throws IOException {
        // Each call makes a new client and overwrites pusher, so disconnect affects only the
        // latest one.
        pusher = new Pusher("YOUR_PUSHER_APP_KEY");
        pusher.subscribe("live_trades").bind("trade", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                Logger.logDebug(TAG, "data : " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    Double price = jsonObject.getDouble("price");
                    // With lastPrice 0.0 and a trade at 3900.0, a rise is sent. A following trade
                    // at 3900.0 sends nothing, and one at 3899.5 sends a fall.
                    if (lastPrice != price) {
                        PriceData priceData = new PriceData();
                        priceData.setCoinId(3);
                        priceData.setPrice(price);
                        priceData.setName("BTC/USD");
                        priceData.setPositive(lastPrice < price);
                        listener.onRateUpdate(priceData);
                        lastPrice = price;
                    }
                } catch (JSONException e) {
                    // Bad trade data is printed and skipped; it is not reported.
                    e.printStackTrace();
                }
            }
        });
        pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
            }

            @Override
            public void onError(String message, String code, Exception e) {
                FirebaseCrash.report(e);
                // After a 1000 ms delay, this Pusher leaves the channel and disconnects, and connect
                // builds a new one.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        try {
                            disconnect();
                            connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrash.report(e);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Unsubscribes before disconnecting. Both calls act on the current client, so connect must
     * have run first.
     */
    public void disconnect() {
        pusher.unsubscribe("live_trades");
        pusher.disconnect();
    }
}
