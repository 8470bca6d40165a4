/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

import java.util.LinkedHashMap;

/**
 * One event or result: field name to value. A field the event does not have is absent.
 */
public class Event extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
