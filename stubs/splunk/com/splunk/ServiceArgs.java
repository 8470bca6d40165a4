/*
 * Stand-in for the Splunk SDK class of the same name (the SDK is not served by any registry here):
 * only the members the splunk driver calls. See Service.
 */
package com.splunk;

import java.util.HashMap;

/**
 * Login arguments handed to Service.connect.
 */
public class ServiceArgs extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public void setHost(String host) {
        put("host", host);
    }

    public void setPort(int port) {
        put("port", port);
    }
}
