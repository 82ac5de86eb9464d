/*
 * Fetches a rules file over HTTP GET, sending the previously known ETag. The response body is
 * copied into the caller's stream only on a 200 reply. The method returns whichever version tag
 * the caller should keep. Any other reply has its entity drained so the client can reuse the
 * connection.
 */
package com.zalsavo.faar.service.rules;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesDownloader
{
	private static final Logger logger = LoggerFactory.getLogger(RulesDownloader.class);

	private final DefaultHttpClient httpClient;

	public RulesDownloader(DefaultHttpClient inHttpClient)
	{
		this.httpClient = inHttpClient;
	}

	/**
	 * Returns the response's Etag header value if one is present, and otherwise oldEtag. The
	 * output stream is closed here only on a 200 reply.
	 */
	public final String downloadRules(String url, String oldEtag, FileOutputStream outputStream) throws IOException
	{
		logger.debug("GET - {}", url);
		final HttpGet request = new HttpGet(url);
		request.addHeader("ETag", oldEtag);
		final HttpResponse response = this.httpClient.execute(request);
		final int statusCode = response.getStatusLine().getStatusCode();
		logger.debug("Requested rules file update from version {} - status: {}", oldEtag, statusCode);
		if (statusCode == HttpURLConnection.HTTP_OK)
		{
			writeResponse(outputStream, response);
		}
		else
		{
			// Gives the connection back to the shared client's pool.
			EntityUtils.consume(response.getEntity());
		}

		// The header is read whatever the status is. HttpClient matches header names
		// case-insensitively, so a server's "ETag" header is found.
		final Header newEtag = response.getFirstHeader("Etag");
		if (newEtag == null)
		{
			logger.debug("Old rules file still valid - version: {}", oldEtag);
			return oldEtag;
		}
		else
		{
			logger.debug("New rules file version: {}", newEtag.getValue());
			return newEtag.getValue();
		}
	}

	private static void writeResponse(FileOutputStream outputStream, HttpResponse inResponse) throws IOException
	{
		final InputStream inputStream = inResponse.getEntity().getContent();
		// Copies the body in chunks of up to 1024 bytes until read() returns -1 at the end of the
		// stream.
		byte[] buffer = new byte[1024];
		int length = 0;

		try
		{
			while ((length = inputStream.read(buffer)) != -1)
			{
				logger.debug("reading rules........");
				outputStream.write(buffer, 0, length);
			}
		}
		finally
		{
			// Both streams are closed even if a read or write throws. That includes the caller's
			// output stream.
			outputStream.close();
			inputStream.close();
		}
	}

}
