/*
 * Stand-in for the exchanges' servers, which can't be reached from here: it serves each feed's
 * protocol over HTTPS on 127.0.0.1 (port 443, and OKCoin's 10440), routed on the Host header, with
 * prices read from a plain text file. stubs/hosts points the exchanges' names here and
 * stubs/standin.p12 holds its self-signed certificate.
 *
 * Prices file: one line per exchange and pair, "<exchange> <USD|INR> <price> [<price> ...]". A
 * stream sends a line's prices about a second apart once the client has subscribed; a poll takes
 * the next price each time, and the last one again once they run out.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeStandIn extends Dispatcher {

    // Held here so that its level stays: MockWebServer logs every request.
    private static final Logger serverLog = Logger.getLogger(MockWebServer.class.getName());

    private final Map<String, List<String>> prices = new HashMap<>();
    private final Map<String, Integer> polled = new HashMap<>();
    private final Map<String, String> secrets;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockingQueue<String>> socketIoSessions = new ConcurrentHashMap<>();
    private final AtomicInteger socketIoRequests = new AtomicInteger();
    private final ScheduledExecutorService streams = Executors.newScheduledThreadPool(2);
    private final List<MockWebServer> servers = new ArrayList<>();

    /**
     * Starts serving the prices in the file. secrets maps each BitcoinAverage public key to the
     * secret that its get_ticket signatures are checked with. Call it inside the Robolectric
     * sandbox: an SSLContext made before it breaks JSSE once Conscrypt is installed.
     */
    public static ExchangeStandIn start(File pricesFile, Map<String, String> secrets) throws Exception {
        serverLog.setLevel(Level.WARNING);
        ExchangeStandIn standIn = new ExchangeStandIn(pricesFile, secrets);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (int port : new int[] {443, 10440}) {
            MockWebServer server = new MockWebServer();
            server.setDispatcher(standIn);
            server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            server.useHttps(ssl.getSocketFactory(), false);
            server.start(port);
            standIn.servers.add(server);
        }
        return standIn;
    }

    private ExchangeStandIn(File pricesFile, Map<String, String> secrets) throws IOException {
        this.secrets = secrets;
        for (String line : Files.readAllLines(pricesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 2 && !words[0].startsWith("#")) {
                for (int i = 2; i < words.length; i++) {
                    Double.parseDouble(words[i]);
                }
                prices.put(words[0] + " " + words[1], Arrays.asList(words).subList(2, words.length));
            }
        }
    }

    public void stop() throws IOException {
        streams.shutdownNow();
        for (MockWebServer server : servers) {
            server.shutdown();
        }
    }

    /** How many socket.io requests, polls included, have come in so far. */
    public int socketIoRequests() {
        return socketIoRequests.get();
    }

    /** The next price that a poll of this line gets, or null when the file has none. */
    private synchronized String poll(String key) {
        List<String> list = prices.get(key);
        if (list == null) {
            return null;
        }
        int i = polled.containsKey(key) ? polled.get(key) : 0;
        polled.put(key, Math.min(i + 1, list.size() - 1));
        return list.get(i);
    }

    /** Sends the line's prices one after another, a second apart, while send delivers them. */
    private void stream(String key, Predicate<String> send, int i) {
        List<String> list = prices.get(key);
        if (list != null && i < list.size() && !streams.isShutdown() && send.test(list.get(i))) {
            streams.schedule(() -> stream(key, send, i + 1), 1, TimeUnit.SECONDS);
        }
    }

    private void stream(String key, WebSocket socket, Function<String, String> message) {
        stream(key, price -> socket.send(message.apply(price)), 0);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
        String path = request.getRequestUrl().encodedPath();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            if (host.equals("apiv2.bitcoinaverage.com")
                    && !tickets.remove(String.valueOf(request.getRequestUrl().queryParameter("ticket")))) {
                return json("{\"error\":\"invalid ticket\"}").setResponseCode(401);
            }
            return new MockResponse().withWebSocketUpgrade(new Exchange(host));
        }
        String usd, inr;
        switch (host + path) {
            case "api.coindesk.com/v1/bpi/currentprice/INR.json":
                usd = poll("coindesk USD");
                inr = poll("coindesk INR");
                if (usd == null || inr == null) {
                    break;
                }
                return json("{\"bpi\":{\"USD\":{\"code\":\"USD\",\"rate_float\":" + usd
                        + "},\"INR\":{\"code\":\"INR\",\"rate_float\":" + inr + "}}}");
            case "bitpay.com/rates/USD":
            case "bitpay.com/rates/INR":
                String code = path.substring(path.length() - 3);
                String rate = poll("bitpay " + code);
                if (rate == null) {
                    break;
                }
                return json("{\"data\":{\"code\":\"" + code + "\",\"rate\":" + rate + "}}");
            case "www.zebapi.com/api/v1/market/ticker/btc/usd":
            case "www.zebapi.com/api/v1/market/ticker/btc/inr":
                String currency = path.substring(path.length() - 3);
                String market = poll("zebpay " + currency.toUpperCase());
                if (market == null) {
                    break;
                }
                return json("{\"market\":\"" + market + "\",\"currency\":\"" + currency + "\"}");
            case "apiv2.bitcoinaverage.com/websocket/get_ticket":
                if (!signed(request.getHeader("X-Signature"))) {
                    return json("{\"error\":\"invalid signature\"}").setResponseCode(401);
                }
                String ticket = UUID.randomUUID().toString();
                tickets.add(ticket);
                return json("{\"ticket\":\"" + ticket + "\"}");
            case "api-s.bitcoinchain.com/socket.io/":
                return socketIo(request);
            default:
                break;
        }
        return new MockResponse().setResponseCode(404).setBody("Not Found");
    }

    /**
     * A signature is "timestamp.publicKey.signature", the last part the Base64 HMAC-SHA256 of the
     * first two in Base64 with line breaks, keyed with the public key's secret.
     */
    private boolean signed(String signature) {
        try {
            int dot = signature.lastIndexOf('.');
            String payload = signature.substring(0, dot);
            String secret = secrets.get(payload.substring(payload.indexOf('.') + 1));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String encoded = Base64.getMimeEncoder(76, new byte[] {'\n'})
                    .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "\n";
            byte[] expected = mac.doFinal(encoded.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature.substring(dot + 1)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * socket.io over engine.io 3 long-polling: a handshake, then POSTs carry the client's packets
     * and each GET waits up to a second for the server's.
     */
    private MockResponse socketIo(RecordedRequest request) throws InterruptedException {
        socketIoRequests.incrementAndGet();
        String sid = request.getRequestUrl().queryParameter("sid");
        BlockingQueue<String> out = sid == null ? null : socketIoSessions.get(sid);
        StringBuilder body = new StringBuilder();
        if (sid == null) {
            sid = UUID.randomUUID().toString();
            socketIoSessions.put(sid, new LinkedBlockingQueue<String>());
            packet(body, "0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}");
            packet(body, "40");
        } else if (out == null) {
            return new MockResponse().setResponseCode(400);
        } else if (request.getMethod().equals("POST")) {
            String in = request.getBody().readUtf8();
            while (!in.isEmpty()) {
                int colon = in.indexOf(':');
                int end = colon + 1 + Integer.parseInt(in.substring(0, colon));
                String packet = in.substring(colon + 1, end);
                in = in.substring(end);
                if (packet.equals("2")) {
                    out.add("3");
                } else if (packet.startsWith("42[\"on_ticker\"")) {
                    for (String market : new String[] {"itbit", "hitbtc"}) {
                        stream(market + " USD", price -> out.add("42[\"ticker\",{\"market\":\"" + market
                                + "\",\"last\":{\"val\":\"" + price + "\"}}]"), 0);
                    }
                }
            }
            body.append("ok");
        } else {
            // A GET that finds nothing queued within a second gets a noop packet ("6") and
            // returns, so the client polls again about once a second. An engine.io server instead
            // holds the GET open until it has a packet to send.
            String packet = out.poll(1, TimeUnit.SECONDS);
            packet(body, packet == null ? "6" : packet);
            while ((packet = out.poll()) != null) {
                packet(body, packet);
            }
        }
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=UTF-8").setBody(body.toString());
    }

    private static void packet(StringBuilder body, String packet) {
        body.append(packet.length()).append(':').append(packet);
    }

    /** One WebSocket connection, speaking the protocol of the exchange it was opened to. */
    private class Exchange extends WebSocketListener {
        private final String host;

        Exchange(String host) {
            this.host = host;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            switch (host) {
                case "www.bitmex.com":
                    // The trade subscription is part of the URL.
                    stream("bitmex USD", socket, price -> "{\"table\":\"trade\",\"action\":\"insert\",\"data\":[{\"symbol\":\"XBTUSD\","
                            + "\"side\":\"Buy\",\"size\":1,\"price\":" + price + "}]}");
                    break;
                case "api.gemini.com":
                    // A book change beside each trade: only the trade carries a trade price.
                    stream("gemini USD", socket, price -> "{\"type\":\"update\",\"events\":[{\"type\":\"change\","
                            + "\"side\":\"bid\",\"price\":\"" + (Double.parseDouble(price) - 1) + "\",\"remaining\":\"1\"},"
                            + "{\"type\":\"trade\",\"price\":\"" + price + "\",\"amount\":\"0.1\"}]}");
                    break;
                case "ws.pusherapp.com":
                    socket.send("{\"event\":\"pusher:connection_established\","
                            + "\"data\":\"{\\\"socket_id\\\":\\\"1.1\\\",\\\"activity_timeout\\\":120}\"}");
                    break;
                case "ws.cex.io":
                    socket.send("{\"e\":\"connected\"}");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                switch (host) {
                    case "api.bitfinex.com":
                        if (message.optString("channel").equals("ticker") && message.optString("pair").equals("BTCUSD")) {
                            socket.send("{\"event\":\"subscribed\",\"channel\":\"ticker\",\"chanId\":2,\"pair\":\"BTCUSD\"}");
                            // [chanId, bid, bid size, ask, ask size, change, change %, last, volume, high, low]
                            stream("bitfinex USD", socket, p -> "[2," + p + ",1," + p + ",1,0,0," + p + ",1," + p + "," + p + "]");
                        }
                        break;
                    case "ws.pusherapp.com":
                        if (message.optString("event").equals("pusher:ping")) {
                            socket.send("{\"event\":\"pusher:pong\",\"data\":\"{}\"}");
                        } else if (message.optString("event").equals("pusher:subscribe")
                                && message.getJSONObject("data").optString("channel").equals("live_trades")) {
                            socket.send("{\"event\":\"pusher_internal:subscription_succeeded\",\"channel\":\"live_trades\",\"data\":\"{}\"}");
                            stream("bitstamp USD", socket, price -> "{\"event\":\"trade\",\"channel\":\"live_trades\",\"data\":\"{\\\"price\\\": "
                                    + price + ", \\\"amount\\\": 0.1}\"}");
                        }
                        break;
                    case "ws.cex.io":
                        // Ticks flow only to a client that subscribed and answered the ping.
                        if (message.optString("e").equals("subscribe")
                                && message.getJSONArray("rooms").toString().contains("\"tickers\"")) {
                            socket.send("{\"e\":\"ping\"}");
                        } else if (message.optString("e").equals("pong")) {
                            stream("cex USD", socket, price -> "{\"e\":\"tick\",\"data\":{\"symbol1\":\"BTC\",\"symbol2\":\"USD\",\"price\":\"" + price + "\"}}");
                        }
                        break;
                    case "ws-feed.gdax.com":
                        if (message.optString("type").equals("subscribe")
                                && message.getJSONArray("product_ids").toString().contains("\"BTC-USD\"")
                                && message.getJSONArray("channels").toString().contains("\"ticker\"")) {
                            socket.send("{\"type\":\"subscriptions\",\"channels\":[{\"name\":\"ticker\",\"product_ids\":[\"BTC-USD\"]}]}");
                            stream("gdax USD", socket, price -> "{\"type\":\"ticker\",\"product_id\":\"BTC-USD\",\"price\":\"" + price + "\"}");
                        }
                        break;
                    case "real.okcoin.com":
                        if (message.optString("event").equals("addChannel")
                                && message.optString("channel").equals("ok_sub_spotusd_btc_ticker")) {
                            socket.send("[{\"channel\":\"addChannel\",\"data\":{\"result\":true,\"channel\":\"ok_sub_spotusd_btc_ticker\"}}]");
                            stream("okcoin USD", socket, price -> "[{\"channel\":\"ok_sub_spotusd_btc_ticker\",\"data\":{\"last\":\"" + price
                                    + "\",\"buy\":\"" + price + "\",\"sell\":\"" + price + "\"}}]");
                        }
                        break;
                    case "apiv2.bitcoinaverage.com":
                        JSONObject data = message.getJSONObject("data");
                        String pair = data.getJSONObject("options").getString("currency");
                        if (data.getString("operation").equals("subscribe") && pair.matches("BTC(USD|INR)")) {
                            socket.send("{\"event\":\"message\",\"data\":\"OK\"}");
                            stream("bitcoinaverage " + pair.substring(3), socket, price -> "{\"event\":\"message\",\"data\":{\"last\":" + price
                                    + ",\"ask\":" + price + "}}");
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                socket.close(1003, "unreadable message");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }
    }
}
