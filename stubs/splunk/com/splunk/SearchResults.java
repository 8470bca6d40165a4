/*
 * Stand-in for the Splunk SDK interface of the same name: only the members the splunk driver calls.
 */
package com.splunk;

/**
 * One set of results read by MultiResultsReaderJson.
 */
public interface SearchResults extends Iterable<Event> {
}
