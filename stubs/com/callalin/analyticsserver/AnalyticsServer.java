package com.callalin.analyticsserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the analytics servers, which can't be had here: a small HTTPS server on loopback
 * port 443 that answers the SDK's time sync (from its own clock, in UTC, and the caller's address)
 * and configuration (from its own settings), and keeps every log posted to it. Its certificate
 * comes from the key store named by the system property "analytics.keyStore" (made by the build);
 * the SDK reaches it through the JVM's hosts file and trust store settings.
 */
public final class AnalyticsServer {

    private static AnalyticsServer running;

    /** "true" lets the SDK send; any other value stops it. */
    public volatile String logFlag;
    /** False makes the log path answer 503, as a server that is down for intake. */
    public volatile boolean acceptLogs;
    public volatile String logPeriod;
    public volatile String snapshotPeriod;
    public volatile String reloadPeriod;
    public volatile int chunkCount;
    public volatile int storageCapacity;

    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final Gson gson = new Gson();

    private AnalyticsServer() {
        clear();
    }

    /** Starts the server once and returns it. */
    public static synchronized AnalyticsServer start() throws Exception {
        if (running == null) {
            AnalyticsServer server = new AnalyticsServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/v2/configurations/na_time_sync", exchange -> server.answer(exchange, server.timeSync(exchange)));
            https.createContext("/v2/configurations/na_config", exchange -> server.answer(exchange, server.configuration(exchange)));
            https.createContext("/v2/logs", server::receiveLogs);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            running = server;
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("analytics.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("analytics.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Every log received so far, oldest first. */
    public synchronized List<Map<String, Object>> logs() {
        return new ArrayList<>(logs);
    }

    /** Forgets the received logs and puts every setting back to its default. */
    public synchronized void clear() {
        logs.clear();
        logFlag = "true";
        acceptLogs = true;
        logPeriod = "3s";
        snapshotPeriod = "10m";
        reloadPeriod = "10m";
        chunkCount = 100;
        storageCapacity = 1000;
    }

    /** Waits up to timeoutMillis for a received log that matches, and returns it, or null. */
    public synchronized Map<String, Object> await(Predicate<Map<String, Object>> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Map<String, Object> log : logs) {
                if (match.test(log)) {
                    return log;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host");
    }

    private Map<String, Object> timeSync(HttpExchange exchange) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("nxlog-flag", logFlag);
        answer.put("ip-address", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer.put("log-server", "https://" + host(exchange));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        answer.put("time", utc.format(new Date()));
        return answer;
    }

    private Map<String, Object> configuration(HttpExchange exchange) {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("default-protocol", "https");
        server.put("address-list", List.of(host(exchange)));
        Map<String, Object> environment = new LinkedHashMap<>();
        environment.put("reloading-period", reloadPeriod);
        environment.put("snapshot-period", snapshotPeriod);
        environment.put("m-log-period", logPeriod);
        environment.put("m-chunk-count", chunkCount);
        environment.put("m-storage-capacity", storageCapacity);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("log-server", server);
        answer.put("config-server", server);
        answer.put("environment", environment);
        return answer;
    }

    private void answer(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void receiveLogs(HttpExchange exchange) throws IOException {
        if (!acceptLogs || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        List<Map<String, Object>> received = gson.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        synchronized (this) {
            logs.addAll(received);
            notifyAll();
        }
        answer(exchange, Map.of("result", received.size()));
    }
}
