/*
 * Fetches update data over HTTPS from an allow-list of hosts: small files go into memory, and
 * release jars go onto disk, checked against a signed size and SHA-256. allowed is applied before
 * each call and again in a network interceptor for every hop, so a redirect to another host is
 * refused. jar walks the URLs of a release entry, moving on after host or network errors but
 * stopping at once on a Mismatch. attempt writes a temporary file and renames it to its hash only
 * after both checks pass. The static hashing helpers are shared with the installer.
 */
package com.github.galvalia.connectionguard.core.update;

import com.github.galvalia.connectionguard.libs.okhttp3.HttpUrl;
import com.github.galvalia.connectionguard.libs.okhttp3.OkHttpClient;
import com.github.galvalia.connectionguard.libs.okhttp3.Request;
import com.github.galvalia.connectionguard.libs.okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The network boundary of the updater. A network interceptor with an
 * exact host allow-list checks the URL of every hop, including
 * redirects, so redirects are followed only within the allow-list.
 * The integrity of a download is decided by the signed size and
 * SHA-256.
 */
final class UpdateDownloader {

    /** The only hosts a download may touch. */
    static final Set<String> DOWNLOAD_HOSTS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    "github.com", "objects.githubusercontent.com",
                    "release-assets.githubusercontent.com",
                    "cdn.modrinth.com")));

    /** Upper bound for any single download. */
    static final long MAX_BYTES = 64L << 20;

    /**
     * The client, host set, loopback mode and user agent are fixed at construction and shared by
     * all downloads.
     */
    private final OkHttpClient client;
    private final Set<String> hosts;
    private final boolean loopback;
    private final String userAgent;

    UpdateDownloader(Set<String> hosts, boolean loopback, String userAgent) {
        this.hosts = hosts;
        this.loopback = loopback;
        this.userAgent = userAgent;
        // Timeouts are 5 s to connect, 20 s between reads and 180 s for a whole call, including
        // redirects. followSslRedirects(false) refuses redirects that switch between HTTP and
        // HTTPS.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(false)
                .addNetworkInterceptor(chain -> {
                    Request request = chain.request();
                    // Runs for each network hop, so a redirect target is checked before it is
                    // contacted. The UpdateProblem is an IOException and fails the whole call.
                    if (!allowed(request.url())) {
                        throw new UpdateProblem("update.problem.host",
                                request.url().host());
                    }
                    return chain.proceed(request);
                })
                .build();
    }

    /** Only the allowed HTTPS hosts, or plain HTTP to 127.0.0.1 in loopback mode. */
    boolean allowed(HttpUrl url) {
        if (loopback) {
            return url.scheme().equals("http") && url.host().equals("127.0.0.1");
        }
        // Host names must match exactly, so a subdomain of an allowed host is refused. URLs
        // carrying a user name or password are refused as well.
        return url.scheme().equals("https") && hosts.contains(url.host())
                && url.username().isEmpty() && url.password().isEmpty();
    }

    /** A small file whole into memory. */
    byte[] small(HttpUrl url, int limit) throws IOException {
        if (!allowed(url)) {
            throw new UpdateProblem("update.problem.host", url.host());
        }
        try (Response response = client.newCall(new Request.Builder()
                .url(url).header("User-Agent", userAgent).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new UpdateProblem("update.problem.http", url.host(), response.code());
            }
            // contentLength is -1 when the length is unknown, which passes this check. read then
            // enforces the limit on the bytes actually received.
            if (response.body().contentLength() > limit) {
                throw new UpdateProblem("update.problem.too-large");
            }
            return read(response.body().byteStream(), limit);
        }
    }

    /**
     * Downloads the asset to a temporary file in the directory, verifies
     * both size and SHA-256, and only then moves it under its hash as
     * the name. A host or network error moves on to the next URL; a
     * size or hash mismatch aborts right away.
     */
    Path jar(ReleaseIndex.Jar jar, Path directory) throws IOException {
        // This problem is reported if the entry has no URLs or every URL is refused. Otherwise it
        // is replaced by the latest failure.
        IOException last = new UpdateProblem("update.problem.host", "-");
        for (String address : jar.urls) {
            HttpUrl url = HttpUrl.parse(address);
            if (url == null || !allowed(url)) {
                last = new UpdateProblem("update.problem.host",
                        url == null ? "-" : url.host());
                continue;
            }
            try {
                return attempt(url, jar, directory);
            } catch (Mismatch mismatch) {
                throw mismatch;
            } catch (IOException failed) {
                last = failed;
            }
        }
        throw last;
    }

    /** A download that contradicts the signed release list; not retried elsewhere. */
    static final class Mismatch extends IOException {
        Mismatch(String message) {
            super(message);
        }
    }

    private Path attempt(HttpUrl url, ReleaseIndex.Jar jar, Path directory) throws IOException {
        Files.createDirectories(directory);
        // The temporary file is created in the target directory, so the final move is a rename
        // within one file system and can be atomic.
        Path part = Files.createTempFile(directory, ".cg-download-", ".part");
        try {
            try (Response response = client.newCall(new Request.Builder()
                    .url(url).header("User-Agent", userAgent).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new UpdateProblem("update.problem.http", url.host(), response.code());
                }
                long announced = response.body().contentLength();
                // A declared length is compared up front. An unknown length (-1) skips this check,
                // and the byte count below decides.
                if (announced >= 0 && announced != jar.size) {
                    // The signed list gives the exact size.
                    throw new Mismatch("The download has a different size than the signed release list.");
                }
                MessageDigest digest = sha256();
                long copied = 0;
                try (InputStream in = response.body().byteStream();
                        OutputStream out = Files.newOutputStream(part, StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[64 << 10];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        copied += count;
                        // For example, with a signed size of 100 and two reads of 64 bytes, copied
                        // reaches 128 on the second read. The download aborts before that chunk is
                        // hashed or written.
                        if (copied > jar.size) {
                            // Limit before write, so that the file
                            // never exceeds its signed size.
                            throw new Mismatch("The download is larger than the signed release list.");
                        }
                        digest.update(buffer, 0, count);
                        out.write(buffer, 0, count);
                    }
                }
                if (copied != jar.size) {
                    throw new Mismatch("The download is smaller than the signed release list.");
                }
                // hex yields lowercase digits, so the signed hash matches only when it is given in
                // lowercase hex.
                if (!hex(digest.digest()).equals(jar.sha256)) {
                    throw new Mismatch("The download does not match the signed SHA-256.");
                }
                // Content-addressed name.
                Path verified = directory.resolve(jar.sha256 + ".jar");
                // REPLACE_EXISTING lets an earlier download with the same hash be overwritten.
                // Since the name is the hash, the same name means the same content.
                Files.move(part, verified, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                return verified;
            }
        } finally {
            // Removes the partial file after any failure. After a successful move the file is
            // already gone, and this does nothing.
            Files.deleteIfExists(part);
        }
    }

    /** SHA-256 of a file, as hex. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 << 10];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable.");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, high nibble first. For example, the byte
            // 0xAB gives (b >> 4) & 0xF = 10 and b & 0xF = 11, written as "ab". The masks undo
            // sign extension of negative bytes.
            out.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The check is written as count > limit - size, so the sum can't overflow. With limit
            // 10, 8 bytes held and a chunk of 3, 3 > 2 fails before the chunk is kept.
            if (count > limit - out.size()) {
                throw new UpdateProblem("update.problem.too-large");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
