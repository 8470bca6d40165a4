/*
 * Holds what a CREATE VIEW statement needs: the name, the column list and the nested query, each
 * set separately by the caller.
 */
package unity.query;

import java.util.ArrayList;

/**
 * CREATE VIEW: the view's name, its columns and its query.
 */
public class LQCreateViewNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** Name of the view */
    private String viewName;

    /** Columns of the view (GQFieldRef) */
    private ArrayList fields = new ArrayList();

    /** Query of the view */
    private GlobalQuery nestedQuery;

    /** @param name the name of the view */
    public void setViewName(String name) {
        viewName = name;
    }

    /** @return the name of the view */
    public String getViewName() {
        return viewName;
    }

    /** @param field a column of the view */
    public void addField(GQFieldRef field) {
        fields.add(field);
    }

    /** @param fields the columns of the view */
    public void setFields(ArrayList fields) {
        // The list is kept by reference, so later addField calls add to the caller's list.
        this.fields = fields;
    }

    /** @return the columns of the view */
    public ArrayList getViewFields() {
        return fields;
    }

    /** @param query the query of the view */
    public void setNestedQuery(GlobalQuery query) {
        // Stored as given; nothing here reads it.
        nestedQuery = query;
    }
}
