package io.zalnetia;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.ZalnetiaEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Downloads update archives from the platform's updater site into the temp folder, through the
 * global proxy when one is set.
 */
final class UpdateDownloader {
    @FunctionalInterface
    interface ProgressListener {
        void onProgress(long current, long total);
    }

    private static final int CHUNK = 64 * 1024;

    private UpdateDownloader() {
    }

    static Path archivePath(String archiveName) {
        return AppDirs.getTempDir().resolve(archiveName);
    }

    static Path downloadUpdate(String archiveName, ProxyConfig proxy) throws IOException, URISyntaxException {
        return downloadUpdateWithProgress(archiveName, proxy, null);
    }

    /**
     * The listener gets the bytes so far and the total (-1 when the server does not tell). The
     * archive appears under its name only once complete.
     */
    static Path downloadUpdateWithProgress(String archiveName, ProxyConfig proxy, ProgressListener listener)
            throws IOException, URISyntaxException {
        URI uri = new URI(ZalnetiaEnv.PLATFORM_UPDATER_BASE_URL.asString() + "/" + archiveName);
        HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        if (proxy != null && proxy.isConfigured()) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            if (proxy.getUser() != null && proxy.getPassword() != null) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxy.getUser(), proxy.getPassword().toCharArray());
                    }
                });
            }
        }
        Path target = archivePath(archiveName);
        AppDirs.ensureDirectory(target.getParent());
        Path partial = target.resolveSibling(archiveName + ".part");
        try (HttpClient client = builder.build()) {
            HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(uri).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("Update download failed with status " + response.statusCode() + ": " + uri);
            }
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(partial)) {
                byte[] buffer = new byte[CHUNK];
                long current = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (listener != null) {
                        listener.onProgress(current, total);
                    }
                }
            }
            return Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Update download interrupted", e);
        } finally {
            Files.deleteIfExists(partial);
        }
    }
}
