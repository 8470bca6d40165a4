/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

import java.util.HashMap;

/**
 * Arguments of an export: "count" (0 for all results), the search mode and the output mode.
 */
public class JobExportArgs extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** Search mode of an export. */
    public enum SearchMode { NORMAL }

    /** Format of the exported results. */
    public enum OutputMode { JSON }

    public void setSearchMode(SearchMode mode) {
        put("search_mode", mode);
    }

    /**
     * Only JSON here; the SDK also has XML, CSV and others.
     */
    public void setOutputMode(OutputMode mode) {
        put("output_mode", mode);
    }
}
