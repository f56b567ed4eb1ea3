/*
 * Stand-in for the app's update server, for tests and the program's start only: a local HTTP
 * server (the JDK's com.sun.net.httpserver) that serves the update manifest (latestVersion,
 * latestApkUrl, releaseNotes) and the APK file it names. Runs point the app at it through the
 * system property "update.manifest.url".
 */
package com.callelia.cycliqpluskaroo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    private final String latestVersion;
    private final String releaseNotes;
    private final byte[] apk;

    public UpdateServer(String latestVersion, String releaseNotes, byte[] apk) throws IOException {
        this.latestVersion = latestVersion;
        this.releaseNotes = releaseNotes;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/manifest", this::serveManifest);
        server.createContext("/app.apk", this::serveApk);
        server.start();
    }

    public String getManifestUrl() {
        return baseUrl() + "/manifest";
    }

    /** Points GetLatestReleaseInfoTask at this server. */
    public UpdateServer install() {
        System.setProperty("update.manifest.url", getManifestUrl());
        return this;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serveManifest(HttpExchange exchange) throws IOException {
        String json = "{\"latestVersion\":\"" + latestVersion + "\",\"latestApkUrl\":\"" + baseUrl()
                + "/app.apk\",\"releaseNotes\":\"" + releaseNotes + "\"}";
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private void serveApk(HttpExchange exchange) throws IOException {
        send(exchange, apk);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        System.clearProperty("update.manifest.url");
        server.stop(0);
    }
}
