/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

/**
 * An index of events.
 */
public class Index {
    private final String name;

    Index(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
