/*
 * Stand-in for the Splunk SDK class of the same name: only the members the splunk driver calls.
 */
package com.splunk;

/**
 * A saved search: its name and its search text.
 */
public class SavedSearch {
    private final String name;
    private final String search;

    SavedSearch(String name, String search) {
        this.name = name;
        this.search = search;
    }

    public String getName() {
        return name;
    }

    public String getSearch() {
        return search;
    }
}
