/*
 * A completion flag that an extraction thread sets and another thread polls.
 */
package com.unityjdbc.sourcebuilder;

/**
 * The state of a schema extraction that runs in another thread.
 */
public class ExtractStatus {

    /**
     * Volatile, so a polling thread sees the write made by the extraction thread.
     */
    private volatile boolean complete;

    /** Returns true once the extraction has ended, whether or not it succeeded. */
    public boolean isComplete() {
        return complete;
    }

    /** Marks the extraction as ended. */
    public void setComplete() {
        complete = true;
    }
}
