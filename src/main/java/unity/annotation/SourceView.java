/*
 * Represents a view as a table whose definition is the SELECT text held in query, with no primary
 * key.
 */
package unity.annotation;

import java.util.HashMap;

/**
 * A view defined in the virtual database: a table whose rows are the result of a stored query.
 */
public class SourceView extends AnnotatedSourceTable {

    private static final long serialVersionUID = 1L;

    protected String query;

    /**
     * Creates a view with the given SELECT text.
     */
    @SuppressWarnings("unchecked")
    public SourceView(String catalogName, String schemaName, String viewName, String tableType, HashMap fields, String query) {
        // The raw field map goes unchecked to the superclass, which is why the warning is
        // suppressed; the primary key is always null.
        super(catalogName, schemaName, viewName, tableType, fields, null);
        this.query = query;
    }

    /** Returns the SELECT text of the view. */
    public String getQuery() {
        return query;
    }
}
