/*
 * Writes one debug line with the driver version and the e-mail given at construction, on its own
 * thread once started; setDaemon is called in the constructor because it must come before start.
 */
package unity.util;

import unity.jdbc.UnityDriver;

/**
 * Records that the driver was started, for the licence holder, in the debug output. A daemon
 * thread that sends nothing over the network.
 */
public class UsageTracker extends Thread {

    private final String email;

    /**
     * Creates the tracker for the licence holder's e-mail address.
     */
    public UsageTracker(String email) {
        this.email = email;
        setDaemon(true);
    }

    public void run() {
        UnityDriver.debug("Driver started: " + UnityDriver.getVersion() + " for " + email);
    }
}
