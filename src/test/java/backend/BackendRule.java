/*
 * Works as a JUnit ExternalResource. before starts the server and publishes its URL through the
 * system property that UserContextProperties reads on every call; after undoes both.
 */
package backend;

import com.zalsavo.faar.service.util.UserContextProperties;

import org.junit.rules.ExternalResource;

/**
 * Runs a {@link BackendServer} on a free port around each test and points the SDK's base URL
 * (UserContextProperties.getBaseServiceUrl) at it.
 */
public class BackendRule extends ExternalResource {

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer().start();
        System.setProperty(UserContextProperties.BASE_URL_OVERRIDE, server.getBaseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(UserContextProperties.BASE_URL_OVERRIDE);
        server.stop();
    }

    /**
     * Holds a server only between before and after; it is null before the first before call.
     */
    public BackendServer server() {
        return server;
    }
}
