/*
 * Posts a file's contents as text/plain through the shared Apache HTTP client, sending it
 * gzip-compressed only when compression makes it strictly smaller. Client timezone and platform
 * headers go with every request. A non-200 status is only logged, while I/O errors from reading
 * the file or executing the request propagate to the caller as IOException.
 */
package com.zalsavo.faar.service.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GzipFilePoster {

    private static final Logger log = LoggerFactory.getLogger(GzipFilePoster.class);

    private final DefaultHttpClient httpClient;

    public GzipFilePoster(final DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public final void postGzipFile(final String url, final File file) throws IOException {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("X-Client-Timezone", TimeZone.getDefault().getID());
        httpPost.setHeader("X-Client-Platform", "android");
        httpPost.setHeader("Content-Type", "text/plain");

        // The whole file is held in memory, and compression happens in memory as well.
        final byte[] fileBytes = new byte[(int) file.length()];
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        bis.read(fileBytes, 0, fileBytes.length);
        bis.close();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final GZIPOutputStream gzos = new GZIPOutputStream(baos);
        gzos.write(fileBytes);
        gzos.close();
        final byte[] compressedBytes = baos.toByteArray();
        // Gzip adds a header and trailer, so a 10-byte file comes out larger than 10 bytes and is
        // sent uncompressed, without Content-Encoding.
        if (compressedBytes.length >= fileBytes.length) {
            // Not any smaller; just submit the file
            httpPost.setEntity(new FileEntity(file, "text/plain"));
        } else {
            final ByteArrayEntity byteArrayEntity = new ByteArrayEntity(compressedBytes);
            httpPost.setEntity(byteArrayEntity);
            // Content-Type stays text/plain; the Content-Encoding header tells the server to
            // gunzip the body.
            httpPost.setHeader("Content-Encoding", "gzip");
        }
        final HttpResponse response = httpClient.execute(httpPost);
        final int responseCode = response.getStatusLine().getStatusCode();
        // Reading the entity to its end gives the connection back to the shared client's pool.
        EntityUtils.consume(response.getEntity());
        // Only 200 counts as success, so a 201 or 204 is logged as a failed post too.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            log.error("Post failed with status: " + responseCode);
        }
    }
}
