/*
 * Streams bitcoin prices in USD and INR from two authenticated websockets and passes each change
 * to a RateListener. start runs on a single-thread executor. It signs requests with
 * createSignature, fetches one ticket per socket through requestTicket, and opens one socket per
 * ticket. The class itself handles USD events and inrListener handles INR events. Each socket's
 * onOpen stores the socket in a field and queues its subscribe message on the same executor. The
 * two last-price fields are the only memory between messages, so a price is reported only when it
 * differs from the previous one on that socket.
 */
package com.ks.cryptocurrencylive.feed;

import android.util.Base64;

import com.google.firebase.crash.FirebaseCrash;
import com.ks.cryptocurrencylive.model.PriceData;
import com.ks.cryptocurrencylive.rates.RateListener;
import com.ks.cryptocurrencylive.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BitcoinAverageFeed extends WebSocketListener {

    private static final String TAG = BitcoinAverageFeed.class.getSimpleName();
    private final String secretKey = "YOUR_BITCOINAVERAGE_SECRET_KEY";
    private final String publicKey = "YOUR_BITCOINAVERAGE_PUBLIC_KEY";

    /**
     * Both start at 0.0, so the first nonzero price on each socket is reported, and it is marked
     * as a rise if it is above zero.
     */
    private double lastUsdPrice;
    private double lastInrPrice;

    private WebSocket usdSocket;
    private WebSocket inrSocket;
    private RateListener listener;
    private String url = "wss://apiv2.bitcoinaverage.com/websocket/ticker";
    /**
     * Runs the ticket requests and the subscribe sends. close shuts it down and start replaces it.
     */
    private ExecutorService executor;

    public BitcoinAverageFeed(RateListener listener) {
        this.listener = listener;
        // Network work begins inside the constructor, so the listener can be called from OkHttp's
        // threads as soon as a socket delivers data.
        start();
    }

    private void start() {
        // Every call creates a new single-thread executor and replaces the field. A restart
        // closes the previous sockets and executor first.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Two tickets are requested back to back, one per socket. Either may be null after
                // a failure; that socket is then not opened, and no socket callback exists to
                // retry it.
                final String usdTicket = requestTicket();
                final String inrTicket = requestTicket();
                if (inrTicket != null) {
                    connectInr(inrTicket);
                }

                if (usdTicket != null) {
                    connectUsd(usdTicket);
                }
            }
        });
    }

    private void connectUsd(String ticket) {
        // A read timeout of 0 turns the timeout off, so the socket stays open however long the gap
        // between price updates.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        String socketUrl = url + "?public_key=" + publicKey + "&ticket=" + ticket;
        Request request = new Request.Builder().url(socketUrl).build();
        client.newWebSocket(request, this);
        client.dispatcher().executorService().shutdown();
    }

    private void connectInr(String ticket) {
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        String socketUrl = url + "?public_key=" + publicKey + "&ticket=" + ticket;
        Request request = new Request.Builder().url(socketUrl).build();
        // Same as connectUsd, except that events go to inrListener, which is how the two sockets'
        // messages are told apart.
        client.newWebSocket(request, inrListener);
        client.dispatcher().executorService().shutdown();
    }

    // Signature is "timestamp.publicKey" followed by the HMAC-SHA256 of its Base64 form
    private String createSignature(String secret_key, String public_key) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        long currentTimestamp = System.currentTimeMillis() / 1000L;
        // With currentTimeMillis of 12345678, the timestamp is 12345 seconds and the payload for
        // public key K is "12345.K".
        String payload = currentTimestamp + "." + public_key;
        // With DEFAULT, Android's encoder ends the text with a newline, and the MAC below is
        // computed over these bytes, newline included.
        String encodedPayload = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.DEFAULT);
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret = new SecretKeySpec(secret_key.getBytes("UTF-8"), "HmacSHA256");
        mac.init(secret);
        byte[] signatureBytes = mac.doFinal(encodedPayload.getBytes("UTF-8"));
        // The signature itself goes into a header, where a line break can't be sent.
        String signature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        // The result has three dot-separated parts, for example "12345.K.<base64 MAC>".
        return (payload + "." + signature);
    }

    private String requestTicket() {
        String signature;
        HttpURLConnection connection = null;
        try {
            signature = createSignature(secretKey, publicKey);
            URL ticketUrl = new URL("https://apiv2.bitcoinaverage.com/websocket/get_ticket");
            connection = (HttpURLConnection) ticketUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X-Signature", signature);
            // getInputStream sends the request. An error status throws IOException, which lands in
            // the catch below and yields null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer body = new StringBuffer();
            // Lines are joined without their breaks, which is enough to parse a JSON body.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            Logger.logInfo(TAG, " response : " + body.toString());
            JSONObject jsonObject = new JSONObject(body.toString());
            // A body without a ticket key falls through to return null, the same as an exception.
            if (jsonObject.has("ticket")) {
                return jsonObject.getString("ticket");
            }

        } catch (NoSuchAlgorithmException | InvalidKeyException | JSONException | IOException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        } finally {
            // The connection is let go whether or not the ticket was read.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    public void onOpen(final WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Stored so close can end it. Until this runs usdSocket is null, and close skips it.
        usdSocket = webSocket;
        Logger.logError(TAG, " USD on open");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Asks for BTCUSD on the local market; the replies arrive in onMessage.
                String event = "{\"event\": \"message\", \"data\": { \"operation\": \"subscribe\", \"options\": { \"market\": \"local\", \"currency\": \"BTCUSD\" } } }";
                usdSocket.send(event);
            }
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Logger.logError(TAG, "USD onMessage" + text);
        try {
            JSONObject jsonObject = new JSONObject(text);
            // Messages whose data is a plain string carry no price and are ignored. A message with
            // no data key throws JSONException, which is reported.
            if (!(jsonObject.get("data") instanceof String)) {
                JSONObject dataJson = jsonObject.getJSONObject("data");
                if (dataJson != null && dataJson.has("last")) {
                    Double currentPrice = dataJson.getDouble("last");
                    // If lastUsdPrice is 6500.0 and last is 6510.5, a PriceData with coin id 11
                    // and positive true is sent and 6510.5 is stored. A repeat of 6510.5 sends
                    // nothing.
                    if (lastUsdPrice != currentPrice) {
                        PriceData priceData = new PriceData();
                        priceData.setCoinId(11);
                        priceData.setPrice(currentPrice);
                        priceData.setName("BTC/USD");
                        priceData.setPositive(lastUsdPrice < currentPrice);
                        listener.onRateUpdate(priceData);
                        lastUsdPrice = currentPrice;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Logger.logError(TAG, "USD onFailure");
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Logger.logError(TAG, "USD onClosed");
    }

    /**
     * Each open socket is closed with the normal-closure code 1000, and a socket that never opened
     * is skipped. The executor is shut down, so only start, which builds a new one, makes the
     * object usable again.
     */
    public void close() {
        if (usdSocket != null) {
            usdSocket.close(1000, "");
        }
        if (inrSocket != null) {
            inrSocket.close(1000, "");
        }
        executor.shutdown();
    }

    /**
     * Handles the INR socket. It shares listener, executor and close with the outer class but
     * keeps its own price in lastInrPrice.
     */
    private WebSocketListener inrListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            inrSocket = webSocket;
            Logger.logError(TAG, " INR on open");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String event = "{\"event\": \"message\", \"data\": { \"operation\": \"subscribe\", \"options\": { \"market\": \"local\", \"currency\": \"BTCINR\" } } }";
                    inrSocket.send(event);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Logger.logError(TAG, "INR onMessage" + text);
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (!(jsonObject.get("data") instanceof String)) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    if (dataJson != null && dataJson.has("last")) {
                        Double currentPrice = dataJson.getDouble("last");
                        // Same rule as the USD handler but on lastInrPrice. Both streams use coin
                        // id 11 and differ only by name.
                        if (lastInrPrice != currentPrice) {
                            PriceData priceData = new PriceData();
                            priceData.setCoinId(11);
                            priceData.setPrice(currentPrice);
                            priceData.setName("BTC/INR");
                            priceData.setPositive(lastInrPrice < currentPrice);
                            listener.onRateUpdate(priceData);
                            lastInrPrice = currentPrice;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Logger.logError(TAG, "INR onClosed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Logger.logError(TAG, "INR onFailure");
            FirebaseCrash.report(new Exception(TAG + "INR onFailure"));
            // After 1000 ms both sockets are closed and start() runs again. It requests two new
            // tickets and reopens both sockets, not only INR.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    close();
                    start();
                }
            }, 1000);
        }
    };
}
