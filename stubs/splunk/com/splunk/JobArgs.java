/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 * Every job of the stand-in runs to the end before create returns, as a blocking job does.
 */
package com.splunk;

import java.util.HashMap;

/**
 * Arguments of a search job.
 */
public class JobArgs extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** How the job runs. */
    public enum ExecutionMode { BLOCKING }

    /**
     * The SDK also offers NORMAL and ONESHOT; only BLOCKING here.
     */
    public void setExecutionMode(ExecutionMode mode) {
        put("exec_mode", mode);
    }
}
