/*
 * Holds credentials per host and port and answers Authenticator callbacks from that table. Callers
 * register credentials for a URL, and when a connection is challenged getPasswordAuthentication
 * looks up the requesting host and port using the same lower-cased key form.
 */
package unity.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JVM-wide authenticator of the web drivers: answers a server's request for credentials with
 * those registered for its host and port.
 */
public class SecureAuthenticator extends Authenticator {

    private static final SecureAuthenticator instance = new SecureAuthenticator();

    private final ConcurrentHashMap<String, PasswordAuthentication> credentials = new ConcurrentHashMap<String, PasswordAuthentication>();

    /** Returns the one authenticator. */
    public static SecureAuthenticator getInstance() {
        return instance;
    }

    /**
     * Registers the credentials for the host and port of the URL (its protocol's port if none).
     */
    public void register(URL url, PasswordAuthentication auth) {
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        credentials.put(url.getHost().toLowerCase() + ':' + port, auth);
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        // Without a requesting host no key can be formed, so no credentials are returned.
        if (getRequestingHost() == null) return null;
        return credentials.get(getRequestingHost().toLowerCase() + ':' + getRequestingPort());
    }
}
