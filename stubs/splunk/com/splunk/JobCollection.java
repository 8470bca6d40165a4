/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

/**
 * The search jobs of a service.
 */
public class JobCollection {
    private final Service service;

    JobCollection(Service service) {
        this.service = service;
    }

    /**
     * Runs the search to its end and returns the job holding its results.
     */
    public Job create(String search, JobArgs args) {
        // Args are ignored; the SDK sends them on.
        return new Job(service.run(search));
    }
}
