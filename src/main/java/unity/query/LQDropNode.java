/*
 * Holds one table name, readable through getName, and writes DROP TABLE followed by that name
 * exactly as set, with no quoting.
 */
package unity.query;

/**
 * DROP TABLE.
 */
public class LQDropNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Name of the table */
    private String name;

    /** @param name the name of the table */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the name of the table */
    public String getName() {
        return name;
    }

    /** @return the statement */
    public String generateSQL() {
        return "DROP TABLE " + name;
    }
}
