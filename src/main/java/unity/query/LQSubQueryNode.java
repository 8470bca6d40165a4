/*
 * Represents a FROM-clause subquery both as SQL text and as an operator. generateSQL wraps the
 * child plan's SQL in parentheses and names it by alias, adding a column list only when the
 * SubQuery given to setSq is marked renamed. buildOperator wraps the child's operator in a
 * column-for-column Projection whose attributes take the subquery's output field names. setSq must
 * be called before either method, since both read sq.
 */
package unity.query;

import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.util.StringFunc;

/**
 * A derived table: a subquery in the FROM clause. The content is its GQTableRef, the child the
 * root of the subquery's plan.
 */
public class LQSubQueryNode extends LQNode {
    private static final long serialVersionUID = 1L;

    /** The subquery */
    private SubQuery sq;

    /**
     * Constructs a derived table.
     */
    public LQSubQueryNode() {
        // Only the node type is set here; the content (a GQTableRef) and the child are not set by
        // the constructor.
        type = LQTreeConstants.Subquery;
    }

    /** @param sq the subquery */
    public void setSq(SubQuery sq) {
        this.sq = sq;
    }

    /** @return the subquery's SQL */
    public String generateSQLNoAlias() {
        return Optimizer.buildSQL(getChild(0));
    }

    /**
     * @return the FROM entry: the subquery's SQL in parentheses followed by its alias, and by the
     *         view's column names if a view renames them
     */
    public String generateSQL() {
        GQTableRef table = (GQTableRef) content;
        StringBuilder names = new StringBuilder();
        // The loop runs only while sq.isRenamed() is true, so otherwise names stays empty and no
        // list or closing parenthesis is added; with output fields a and b it builds " (a, b" and
        // the return statement adds the ")".
        for (int i = 0; sq.isRenamed() && i < sq.getOutputFieldReferences().size(); i++) {
            // the view's column names, as a derived column list
            names.append(i > 0 ? ", " : " (").append(sq.getOutputFieldReferences().get(i).getName());
        }
        // With alias v this gives e.g. "(SELECT ...) v (a, b)"; without an alias the table
        // reference's own name is used instead.
        return "(" + StringFunc.oneLineSQL(generateSQLNoAlias()) + ") "
            + (table.getAliasName() != null ? table.getAliasName() : table.getName())
            + names + (names.length() > 0 ? ")" : "");
    }

    /**
     * Builds a Projection that passes the subquery's rows on with the derived table's fields as
     * references of the columns, in order. An input that already is the output of the parent's
     * local query keeps its relation.
     */
    public Operator buildOperator(Operator[] childOps, GlobalQuery query, SubQuery subquery) {
        Relation input = childOps[0].getOutputRelation();
        ArrayList fields = sq.getOutputFieldReferences();
        // The relations are compared by identity: names are replaced unless the parent already
        // outputs this very relation object, and always when there is no parent, so parents must
        // be set beforehand (LQTree.validateTree does so).
        boolean rename = parent == null || parent.getOutputRelation() != input;
        Expression[] exprs = new Expression[input.getNumAttributes()];
        Attribute[] attrs = new Attribute[exprs.length];

        for (int i = 0; i < exprs.length; i++) {
            // Each expression copies column i unchanged, typed as the input column, so the
            // projection changes only names and references, never values.
            exprs[i] = new ExtractAttribute(i);
            exprs[i].setReturnType(input.getAttribute(i).getType());
            attrs[i] = new Attribute(input.getAttribute(i));

            // Output fields beyond the input's width are ignored, and input columns beyond the
            // field list keep their input names; inputs (x, y, z) with fields (a, b) give (a, b,
            // z).
            if (rename && i < fields.size()) {
                GQFieldRef field = (GQFieldRef) fields.get(i);
                attrs[i].setName(field.getName());
                attrs[i].setReference(field);
            }
        }

        Operator op = new Projection(childOps[0], exprs, new Relation(attrs), this);
        // Stored so the parent reads the renamed relation rather than the child's.
        setOutputRelation(op.getOutputRelation());
        return op;
    }
}
