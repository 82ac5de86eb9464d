/*
 * Builds one shared Apache HTTP client with a thread-safe connection manager and 30-second
 * timeouts, and keeps its basic credentials in step with the user. Credentials come first from the
 * UserCredential and later from each User passed to userCredentialChanged. getHttpClient always
 * returns that same instance, so credential changes apply to clients already handed out.
 */
package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.protocol.User;
import com.zalsavo.faar.service.user.CredentialListener;
import com.zalsavo.faar.service.user.privateapi.UserCredential;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A Factory for providing an authenticated DefaultHttpClient. To ensure that
 * requests are authenticated, this class must be notified when the user's
 * credentials change through the userCredentialChanged method.
 */
public class FaarHttpClientFactory implements CredentialListener {
    private final String host;
    private DefaultHttpClient httpClient;

    public FaarHttpClientFactory(final String host, final int port, final UserCredential credential) {
        this.host = host;
        String username = credential.getUsername();
        String password = credential.getPassword();
        // This client only supplies a params object; those params are then shared by the pooled
        // client built below.
        DefaultHttpClient defaultClient = new DefaultHttpClient();
        HttpParams params = defaultClient.getParams();
        // 30000 ms gives 30 seconds both to connect and to wait for data on the socket.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets several threads send requests through this one
        // client at the same time.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        // Must run after httpClient is assigned, since applyCredentials reads its credentials
        // provider.
        applyCredentials(username, password);
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void userCredentialChanged(final User user) {
        // The user's email serves as the username.
        applyCredentials(user.getEmail(), user.getPassword());
    }

    private void applyCredentials(final String username, final String password) {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
        // The scope covers this host on any port (-1) and any realm; setting credentials for the
        // same scope replaces the earlier ones.
        credentialsProvider.setCredentials(new AuthScope(host, -1, AuthScope.ANY_REALM), credentials);
    }
}
