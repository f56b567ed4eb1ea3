/*
 * Fetches the update manifest over HTTP, parses it as a JSON object and builds a ReleaseInfo from
 * it. call() reads the required latestVersion and latestApkUrl strings and the optional
 * releaseNotes, derives a file name from the APK URL, then asks the APK host for its size with a
 * HEAD request. A failed manifest fetch or parse is logged and rethrown, while a failed size
 * lookup only yields -1. Each call opens its own connections and keeps no state between calls.
 */
package com.callelia.cycliqpluskaroo.update;

import androidx.annotation.NonNull;

import com.callelia.cycliqpluskaroo.data.update.ReleaseInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class GetLatestReleaseInfoTask implements Callable<ReleaseInfo> {

    public static final String URL_MANIFEST = "https://updates.example/manifest";

    private static final String KEY_LATEST_VERSION = "latestVersion";
    private static final String KEY_LATEST_APK_URL = "latestApkUrl";
    private static final String KEY_RELEASE_NOTES = "releaseNotes";

    @NonNull @Override
    public ReleaseInfo call() throws IOException {
        try {
            // The system property "update.manifest.url" points runs at another update server.
            var url = new URL(System.getProperty("update.manifest.url", URL_MANIFEST));
            // openConnection does not send anything yet; the request goes out at getResponseCode
            // below.
            var connection = (HttpURLConnection) url.openConnection();

            JsonElement jsonElement;
            // The status check and both readers run before disconnect in the finally block.
            try {
                // Any status other than 200, such as 204 or 304, becomes an IOException that the
                // outer catch logs and rethrows.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned code: " + connection.getResponseCode() + " for URL: " + url);
                }
                // No charset is given, so the body is decoded with the platform default charset.
                try (var reader = new InputStreamReader(connection.getInputStream())) {
                    try (var bufferedReader = new BufferedReader(reader)) {
                        // Malformed JSON makes parseReader throw an unchecked JsonParseException,
                        // which also reaches the outer catch.
                        jsonElement = JsonParser.parseReader(bufferedReader);
                    }
                }
            } finally {
                connection.disconnect();
            }

            // Throws IllegalStateException when the body is a JSON array or primitive rather than
            // an object.
            var obj = jsonElement.getAsJsonObject();
            // A missing latestVersion or latestApkUrl key makes get return null, so these required
            // fields fail with NullPointerException.
            var version = obj.get(KEY_LATEST_VERSION).getAsString();
            var apkUrl = obj.get(KEY_LATEST_APK_URL).getAsString();
            // Example: a missing key or {"releaseNotes": null} gives an empty string instead of
            // failing.
            var releaseNotes = obj.has(KEY_RELEASE_NOTES) && !obj.get(KEY_RELEASE_NOTES).isJsonNull()
                    ? obj.get(KEY_RELEASE_NOTES).getAsString() : "";

            // Last path segment of the APK URL, without any query.
            var packageName = packageNameFrom(apkUrl);

            // -1 when the size could not be determined.
            var totalSizeBytes = headContentLength(apkUrl);

            // The manifest carries no publish date.
            var publishedAt = Instant.EPOCH;
            return new ReleaseInfo(
                    version,
                    releaseNotes,
                    publishedAt,
                    apkUrl,
                    packageName,
                    apkUrl,
                    totalSizeBytes);
        } catch (Exception e) {
            // Only IOException or unchecked exceptions can reach here, so rethrowing e still
            // matches the throws clause.
            Timber.e(e, "Unable to check for updates");
            throw e;
        }
    }

    /** Best-effort `Content-Length` from a `HEAD` request. Returns -1 on
     *  any failure (no connection, no positive length, response other than 200). */
    private static long headContentLength(String apkUrl) {
        // Declared before the try so the finally block can disconnect it whenever openConnection
        // succeeded.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            // HEAD returns headers only, so the APK body is never downloaded just to learn its
            // size.
            conn.setRequestMethod("HEAD");
            // The length then comes from the redirect target, provided the redirect stays on the
            // same protocol.
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            // getContentLengthLong gives -1 when the header is absent; a length of 0 is also
            // turned into -1.
            long len = conn.getContentLengthLong();
            return len > 0 ? len : -1;
        } catch (Exception e) {
            Timber.w(e, "HEAD %s failed; size unknown", apkUrl);
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String packageNameFrom(String apkUrl) {
        var name = apkUrl;
        var slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        var q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        return name;
    }
}
