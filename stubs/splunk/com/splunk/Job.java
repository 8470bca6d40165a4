/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

import java.io.InputStream;

/**
 * A search job, run to its end when it was created.
 */
public class Job {
    private final SearchEvaluator.Results results;

    Job(SearchEvaluator.Results results) {
        this.results = results;
    }

    /**
     * Returns the number of results of the search.
     */
    public int getEventCount() {
        return results.rows.size();
    }

    /**
     * Returns the first "count" results (all for 0) as CSV.
     */
    public InputStream getResults(JobResultsArgs args) {
        // Always CSV here; the SDK returns the output mode asked for.
        return results.toCsv(Service.count(args));
    }
}
