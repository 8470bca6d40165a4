/*
 * Records a join between two tables purely by names, table names and key names, not by object
 * references. SourceTable keeps these in its joins list, drops them by key name in removeJoins and
 * writes each one with toXML inside its TABLE element.
 */
package unity.annotation;

import java.io.Serializable;

/**
 * A join path between two tables of a source, named by the tables and the keys it joins.
 */
public class SourceJoin implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String fromTableName;
    protected String fromKeyName;
    protected String toTableName;
    protected String toKeyName;

    /**
     * Creates a join from the key fromKeyName of fromTableName to the key toKeyName of toTableName.
     */
    public SourceJoin(String fromTableName, String fromKeyName, String toTableName, String toKeyName) {
        this.fromTableName = fromTableName;
        this.fromKeyName = fromKeyName;
        this.toTableName = toTableName;
        this.toKeyName = toKeyName;
    }

    public String getToTableName() {
        return toTableName;
    }

    /** Returns the join as a JOIN element of a schema file. */
    protected String toXML() {
        // Indented four spaces for JOIN and six for its children, matching the other elements
        // written inside a TABLE element.
        return "    <JOIN>\n" + CommonMethods.element("      ", "fromTableName", fromTableName) + CommonMethods.element("      ", "fromKeyName", fromKeyName)
                + CommonMethods.element("      ", "toTableName", toTableName) + CommonMethods.element("      ", "toKeyName", toKeyName) + "    </JOIN>\n";
    }
}
