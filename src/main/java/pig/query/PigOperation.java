/*
 * Holds the text of one Pig Latin operation as a serializable value; the constructor sets the text
 * once and getText only reads it.
 */
package pig.query;

import java.io.Serializable;

/**
 * An operation of a Pig Latin script, kept as its text.
 */
public class PigOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Text of the operation */
    private String text;

    /**
     * Constructs an operation.
     *
     * @param text text of the operation
     */
    public PigOperation(String text) {
        this.text = text;
    }

    /** @return the text of the operation */
    public String getText() {
        return text;
    }
}
