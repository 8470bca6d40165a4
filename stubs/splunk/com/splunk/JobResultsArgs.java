/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

import java.util.HashMap;

/**
 * Arguments for reading a job's results: "count" (0 for all results) and the output mode.
 */
public class JobResultsArgs extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** Format of the results. */
    public enum OutputMode { CSV }

    /**
     * Only CSV; the SDK also offers XML and JSON.
     */
    public void setOutputMode(OutputMode mode) {
        put("output_mode", mode);
    }
}
