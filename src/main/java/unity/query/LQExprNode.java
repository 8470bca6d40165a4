package unity.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;

import pig.query.PigOperation;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.ConstantValue;
import unity.functions.Divide;
import unity.functions.ExprList;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.ExtractAttributeParentQuery;
import unity.functions.F_Adddate;
import unity.functions.F_Bitand;
import unity.functions.F_Bitor;
import unity.functions.F_Bitxor;
import unity.functions.F_Cast;
import unity.functions.F_Ceiling;
import unity.functions.F_Datesub;
import unity.functions.F_Day;
import unity.functions.F_Length;
import unity.functions.F_Lower;
import unity.functions.F_Substring;
import unity.functions.F_Trim;
import unity.functions.F_Upper;
import unity.functions.Function;
import unity.functions.Interval;
import unity.functions.Minus;
import unity.functions.Modulus;
import unity.functions.Multiply;
import unity.functions.Null;
import unity.functions.Plus;
import unity.functions.SubqueryValue;
import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * LQExprNode is a logical query expression node.
 * This is equivalent to an expression construct in SQL.  This node can be an
 * identifier, constant value, function name, or operator such as +.
 */
public class LQExprNode extends LQNode implements Cloneable {
    /** Added for correct serialization */
    private static final long serialVersionUID = 1L;

    /**Set of packages for finding Unity functions.*/
    protected static String packages[] = {"unity.functions.", ""};

    /**
     * Constructs an empty LQExprNode.
     */
    public LQExprNode() {
        super();
    }

    /**
     * Constructs an LQExprNode from the given LQNode.
     *
     * @param node LQNode to convert to LQExprNode.
     */
    public LQExprNode(LQExprNode node) {
        super(node);
    }

    /**
     * Returns the type of return that this expression node results in.
     * This is returned w.r.t. <code>java.sql.Types</code>.
     * @return int a <code>java.sql.Types</code> object class
     */
    public int getOutputType() {
        if (type == LQTreeConstants.ExprText) {
            return java.sql.Types.VARCHAR;
        } else if (type == LQTreeConstants.IntegerExpr) {
            return java.sql.Types.INTEGER;
        } else if (type == LQTreeConstants.RealExpr) {
            return java.sql.Types.DOUBLE;
        } else if (type == LQTreeConstants.DateField) {
        	return java.sql.Types.DATE;
        } else if (type == LQTreeConstants.TimeField) {
        	return java.sql.Types.TIME;
        } else if (type == LQTreeConstants.DateTime) {
        	return java.sql.Types.TIMESTAMP;
        } else if (type == LQTreeConstants.Expr) {
            // identifier
            if ((content != null) && (content instanceof GQFieldRef)) {
                SourceField sField = ((GQFieldRef) content).getField();
                if (sField != null) {
                    return sField.getDataType();
                }
            }
        } else if (type == LQTreeConstants.ArithmeticOp) {
            // math operator
            LQExprNode left = (LQExprNode) getChild(0);
            LQExprNode right = (LQExprNode) getChild(1);

            int leftType = left.getOutputType();
            int rightType = right.getOutputType();

            // A string operand makes the result VARCHAR. Otherwise the left operand's type is
            // taken as is, so INTEGER * DOUBLE reports INTEGER.
            if ((leftType == java.sql.Types.VARCHAR) ||
                (rightType == java.sql.Types.VARCHAR)) {
                return java.sql.Types.VARCHAR;
            } else {
                return leftType;
            }
        }

        // This is the default for every type not listed above, including an identifier without a
        // source field.
        return java.sql.Types.INTEGER;
    }

    /**
     * Returns true if this expr node outputs a string.
     * @return boolean true if the output type is a string type
     */
    public boolean isString() {
        int type = getOutputType();

        return (type == java.sql.Types.VARCHAR) ||
            (type == java.sql.Types.CHAR);
    }

    /**
     * Returns true if this expr node is a constant expr.
     * @return boolean true if constant expr
     */
    public boolean isConstant() {
        // Date, time and timestamp constants are not counted as constant here.
        return (type == LQTreeConstants.ExprText) ||
            (type == LQTreeConstants.IntegerExpr) ||
            (type == LQTreeConstants.RealExpr) || (type == LQTreeConstants.BooleanExprT);
    }

    /**
     * Create the sql text for an expression node which represents a 
     * date/time/timestamp.
     * 
     * @return String The sql for the date/time/timestamp expression.
     */
    private String processDate() {
        String mapping;
        
        String quote = "'";
        mapping = DatabaseMapping.getMappingText("#DATE_DELIMITER#",
                this.getDatabase(), this);

        // Non-Date content is returned through toString, without date delimiters.
        if (!(this.getContent() instanceof Date)) {
        	// this isn't a standard date object
        	return this.getContent().toString();
        }

        Date d = (Date) this.getContent();

        // Formatting uses the JVM's default time zone. The formatted text is wrapped on both sides
        // by the database's date delimiter.
        if (this.type == LQTreeConstants.DateField) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String date = df.format(d);

            return mapping + date + mapping;
        } else if (this.type == LQTreeConstants.TimeField) {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            String date = df.format(d);

            return mapping + date + mapping;
        } else if (this.type == LQTreeConstants.DateTime) {
        	DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
            String date = df.format(d);

            return mapping + date + mapping;
        }

        // problem occurred.. this shouldn't happen
        return "ERROR";
    }

    /**
     * Create the sql text for an expression node which represents an 
     * identifier (field, table, or token).
     * 
     * @return String The sql for the expression
     */
    private String processIdentifier() {
        String value;
        // For this one database id, the raw column name is returned without qualification. Content
        // must then be a GQFieldRef, or the cast throws.
        if (database != null && 
            database.getDatabase().getDatabaseId() == 97001100) {
            value = ((GQFieldRef)getContent()).getField().getColumnName();            
            return value;
        }

        if (this.getContent() instanceof GQFieldRef) {
            value = ((GQFieldRef) getContent()).getLocalName();
        } else if (getContent() instanceof GQTableRef) {
            value = ((GQTableRef) getContent()).getLocalName();
        } else {
            if (getContent() != null) {
                value = getContent().toString();
            } else {
                // get content returns a null value.. big problem here.
                return "ERROR";
            }
        }

        return value;
    }

    /**
     * Create the sql text for an expression node which represents an 
     * 'as' identifier (field, table, or token).
     * 
     * @return String The sql for the expression
     */
    private String processAsIdentifier() {
        String mapping = DatabaseMapping.getMappingText("#AS#",
                this.getDatabase(), this);

        String val = getChild(1).generateSQL();

        // A name delimited with double quotes is re-delimited with the target database's delimiter
        // character. It stays a double quote when no database is known.
        if (StringFunc.isDelimited(val, '\"')) {
            char delimChar = '\"';

            if (getDatabase() != null) {
                if (getDatabase().getDatabase() != null) {
                    delimChar = getDatabase().getDatabase().getDelimitChar();
                }
            }

            val = StringFunc.delimitName(val, delimChar);
        }

        // An alias that is an empty delimited name produces no AS clause, only the expression
        // itself.
        if (val.equals("\"\"")) {
            return getChild(0).generateSQL();
        } else {
            return getChild(0).generateSQL() + mapping + val;
        }
    }

    /**
     * Generates the SQL query from this node.
     *
     * @return String value of the query
     */
    public String generateSQL() {
        String value;

        if (type == LQTreeConstants.TableExpr) {
            // table reference
            return ((GQTableRef) getContent()).getLocalName();
        } else if (type == LQTreeConstants.ExprText) {
            // string constant
            value = getContent().toString();
            if (getDatabase() != null) {
                Object slash = getDatabase().getDatabase().getProperty(
                        "string_escape_backslash");

                if (slash != null) {
                    String slashCode = slash.toString();
                    // The regex "\\\\" matches one backslash. quoteReplacement keeps any '$' or
                    // '\' in the replacement literal, so each backslash becomes a backslash
                    // followed by the configured code.
                    value = value.replaceAll("\\\\", Matcher
                        .quoteReplacement("\\" + slashCode));
                }
            }

            return value;
        } else if (type == LQTreeConstants.BooleanExprT || type == LQTreeConstants.IntegerExpr || type == LQTreeConstants.RealExpr || type == LQTreeConstants.Pattern ||
                type == LQTreeConstants.DefaultExpr){
            value = getContent().toString();

            return value;
        }
        else if (type == LQTreeConstants.LongExpr) {
        	value = getContent().toString();

            return value;       	
        }else if ((type == LQTreeConstants.DateField) ||
                (type == LQTreeConstants.TimeField) ||
                (type == LQTreeConstants.DateTime)) {
            return processDate();
        } else if (type == LQTreeConstants.Expr) {
            return processIdentifier();
        } else if (type == LQTreeConstants.Rename) {
            // process an 'as' operator
            return processAsIdentifier();
        } else if (type == LQTreeConstants.AggRef) {
            // pass along the expression
            return ((LQExprNode) getContent()).generateSQL();
        } else if (type == LQTreeConstants.ExprList) {            
            if (content instanceof ArrayList) {
                ArrayList elements = (ArrayList) content;                
                StringBuffer buffer = new StringBuffer(100);
                
                // build multiple output
                buffer.append('(');

                // All but the last element are written with a trailing ", " and the last one
                // without. So [1, 2, 3] gives "(1, 2, 3)", and an empty list gives "()".
                for (int i = 0; i < elements.size() - 1; i++) {
                	buffer.append(((LQExprNode) elements.get(i)).generateSQL() + ", ");
                }                

                if (elements.size() > 0) {
                    buffer.append(((LQExprNode) elements.get(elements.size() - 1)).generateSQL());
                }
                
                buffer.append(')');
                
                return buffer.toString();
            }                        

        } else if ((type == LQTreeConstants.AggregateFunction) || (type == LQTreeConstants.FuncIndV) ||
                (type == LQTreeConstants.Distinct)) {
            return DatabaseMapping.convert(this);
        } else if (type == LQTreeConstants.Parameter) {
            // parameter value
            Parameter param = null;
            Object paramValue = this.getContent();
            if (paramValue == null) {
                // A null parameter value is written as the SQL keyword NULL.
                return "NULL";
            } else if (paramValue instanceof Parameter) {
                param = (Parameter) this.getContent();
                if (param != null) {
                    return param.toSQLString();
                } 
            } else {
                return paramValue.toString();
            }
        } else if (type == LQTreeConstants.ArithmeticOp) {
            // arithmetic, bitwise or concatenation operator
            String op = this.getContent().toString();

            LQExprNode left = (LQExprNode) getChild(0);
            LQExprNode right = (LQExprNode) getChild(1);
            // "||" always concatenates, and "+" concatenates when either side outputs a string. A
            // non-string operand is wrapped in CAST(... AS VARCHAR) only for the one database id
            // tested.
            if (op.equals("||") ||
                (op.equals("+") && (left.isString() || right.isString()))) {
            	ArrayList al = new ArrayList(2);
            	if (!left.isString() &&
            			left.database!=null && left.database.getDatabase() !=null && 
            			left.database.getDatabase().getDatabaseId()==71150500){
            		al.add("CAST(" + left.generateSQL() + " AS VARCHAR)" );
            	}else 
            		al.add(left.generateSQL());
            	if (!right.isString() &&
            			right.database!=null && right.database.getDatabase() !=null && 
            			right.database.getDatabase().getDatabaseId()==71150500)
            		al.add("CAST(" + right.generateSQL() + " AS VARCHAR)" );		            		
            	else
                al.add(right.generateSQL());
            	return DatabaseMapping.convertUnity("CONCATENATE", this, al, this);
            } else if (op.equals("|") || op.equals("&") || op.equals("^")) {
                ArrayList al = new ArrayList(2);
                al.add(left.generateSQL());
                al.add(right.generateSQL());

                return DatabaseMapping.convertUnity(op, this, al, this);
            } else {
                // Every binary operator is parenthesised, so nested expressions keep their tree's
                // precedence when printed. For example, a + b * c as a tree gives "(a+(b*c))".
                if (parent == null) {
                    return "(" + left.generateSQL() + getContent() + right.generateSQL() + ")";
                }
                return "(" + left.generateSQL() + getContent() + right.generateSQL() + ")";
            }
        } else if ((type == LQTreeConstants.NullExpr) || (type == LQTreeConstants.IsExpr)) {
            value = getContent().toString().toUpperCase();

            return value;
        }
        else if (type == LQTreeConstants.NPFunc) {
        	// strip the delimiters from the second child's SQL
            value = getChild(1).generateSQL().replaceAll("''", "\'");
            StringBuffer buffer = new StringBuffer(value);
            return buffer.substring(1, buffer.length() - 1);
        }else if (type == LQTreeConstants.Subquery) {
        	// generate the subquery expression
        	SubQuery subQuery = (SubQuery) getContent();
        	return "(" +
                StringFunc.oneLineSQL(Optimizer.buildSQL(subQuery.getLogicalQueryTree()
                    .getRoot())) + 
                ')';
        }

        // Unhandled types return a message text instead of throwing, so it can end up inside
        // generated SQL. A type 134 node whose content is not an ArrayList also reaches here.
        return UnityDriver.i18n.getString("LQExprNode.GenerateSQLError"); //$NON-NLS-1$
    }

    /**
     * Appends the Pig name of the attribute of the relation that references the given field.
     *
     * @return index of the matching attribute, or -1 if none is found
     */
    private int findFieldByReferencePig(GQFieldRef fieldRef, Relation relation,
        StringBuilder builder, boolean includeTableName) {
        for (int nAttr = 0; nAttr < relation.getNumAttributes(); ++nAttr) {
            Attribute attr = relation.getAttribute(nAttr);
            Object attrRef = attr.getReference();

            if (attrRef instanceof GQFieldRef) {
                // Matching is by object identity, not equals, so only the same GQFieldRef instance
                // that was attached to the attribute is found.
                if (attrRef == fieldRef) {
                    if (includeTableName) {
                        String tableName = fieldRef.getTable().getAliasName();
                        if (null == tableName) {
                            tableName = fieldRef.getTable().getLocalName();
                        }
                        // The table prefix is added only when nothing is in builder yet. Under a
                        // nested relation, the nested attribute's name already serves as the
                        // prefix.
                        if (builder.length() == 0) {
                            builder.append(tableName);
                            builder.append(".");
                        }

                        builder.append(attr.getName());
                        return nAttr;
                    }
                    else {
                        // A reference without a source field is addressed positionally. For
                        // example, the attribute at index 2 becomes "$2".
                        String alias = (fieldRef.getField() != null) ? attr.getName() : "$" + nAttr;
						builder.append(alias);
                        return nAttr;
                    }
                }
            }
            else if (attrRef instanceof Relation) {
                builder.append(attr.getName() + ".");
                // The first attribute that is a nested relation decides the outcome. Its result,
                // including -1, is returned without checking the remaining attributes, and its
                // name prefix stays in builder.
                return findFieldByReferencePig(fieldRef, (Relation) attrRef,
                        builder, includeTableName);
            }
            else {
                // check whether this a group by attribute
                if (attr.getName().equals("group") && 
                    this.getContent() instanceof GQFieldRef) {
                    String fieldName = 
                        ((GQFieldRef) this.getContent()).getField().
                        getColumnName();
                    // This assumes attribute 0 of the relation carries an ArrayList of the
                    // grouping expressions. They are matched case-insensitively against this
                    // node's column name.
                    ArrayList list = 
                        (ArrayList) relation.getAttribute(0).getReference();
                    for (int i = 0; i < list.size(); i++) {
                        LQExprNode elemNode = (LQExprNode) list.get(i);
                        if ((elemNode.getContent()).toString().
                                equalsIgnoreCase(fieldName)) {
                            // With several grouping keys the key is a tuple, so the position goes
                            // under group. For example, the second key of (a, b) is "group.$1"; a
                            // single key is just "$0".
                            if (list.size() > 1) { 
                                builder.append("group.$"+i);
                            }
                            else {
                                builder.append("$"+i);
                            }
                            return nAttr;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns the SQL query from this node in Pig format.
     *
     * @param relation
     *            Parent's relation schema
     * @return String value of the query
     */
    public String generatePig(Relation relation) {
        String value;

        if (type == LQTreeConstants.TableExpr) {
            return ((GQTableRef) getContent()).getLocalName();
        } else if (type == LQTreeConstants.BooleanExprT || type == LQTreeConstants.ExprText
                || type == LQTreeConstants.IntegerExpr 
                || type == LQTreeConstants.RealExpr ||
                (type == LQTreeConstants.Pattern) ||
                (type == LQTreeConstants.DefaultExpr)) {
            value = getContent().toString();

            return value;
        } else if ((type == LQTreeConstants.DateField) ||
                (type == LQTreeConstants.TimeField) ||
                (type == LQTreeConstants.DateTime)) {
            return processDate();
        } else if (type == LQTreeConstants.Expr) {
            LQNode parentNode = this.getParent();
            // The table-qualified name is used only when the parent node is of type 125.
            boolean includeTableName = parentNode != null && 
                    parentNode.getType() == LQTreeConstants.AggregateFunction;
            StringBuilder builder = new StringBuilder();

            if (findFieldByReferencePig(
                    (GQFieldRef) getContent(), relation, 
                    builder, includeTableName) >= 0) {
                return builder.toString();
            }
            
            // When no attribute references the field, the bare column name is used as a last
            // resort.
            return ((GQFieldRef) getContent()).getField().getColumnName();
        } else if (type == LQTreeConstants.Rename) {
            // process an 'as' operator
            return getChild(0).generatePig(relation);
        } else if (type == LQTreeConstants.AggRef) {
            // pass along the expression
            return ((LQExprNode) getContent()).generatePig(relation);
        } else if (type == LQTreeConstants.ExprList) {
            if (content instanceof ArrayList) {
                ArrayList elements = (ArrayList) content;
                StringBuffer buffer = new StringBuffer(100);

                // build multiple output
                buffer.append('(');

                for (int i = 0; i < elements.size() - 1; i++) {
                    buffer.append(((LQExprNode) elements.get(i)).generatePig(
                            relation)
                            + ", ");
                }

                if (elements.size() > 0) {
                    buffer.append(((LQExprNode) elements.get(elements.size() - 1)).generatePig(
                            relation));
                }

                buffer.append(')');

                return buffer.toString();
            }

        } else if ((type == LQTreeConstants.AggregateFunction) ||
                   (type == LQTreeConstants.FuncIndV) || 
                   (type == LQTreeConstants.Distinct)) {
            LQExprNode node;
            
            if (type == LQTreeConstants.AggregateFunction && 
                this.getContent().toString().equalsIgnoreCase("COUNT")) {
                // COUNT(*) needs the name of the grouped Pig relation. That name is taken from the
                // text of the PigOperation attached to the group-by node referenced by the "*"
                // child.
                node = (LQExprNode)this.getChild(0);
                if (node.getContent().toString().equals("*")) {
                    // count(*) function in Pig
                    LQGroupByNode groupByNode = 
                        (LQGroupByNode) node.getReference();
                    PigOperation pigOp = 
                        (PigOperation) groupByNode.getReference();
                    String pigCmd = pigOp.getText();
                    int pos1 = pigCmd.indexOf("GROUP"); 
                    int pos2 = pigCmd.indexOf("BY");
                    pos2 = (pos2 >= 0)? pos2 : pigCmd.indexOf("ALL");
                    // find the pig alias defined in PigOperation (after "GROUP ")
                    String sourceName = 
                        pigCmd.substring(pos1 + 6, pos2 - 1);
                    return "COUNT_STAR(" + sourceName + ')';
                }
            }

            Object ref = this.getReference();
             
            if (ref instanceof GQFieldRef) {
            	GQFieldRef fieldRef = (GQFieldRef)ref;
            	StringBuilder builder = new StringBuilder();

            	if (findFieldByReferencePig(
            			fieldRef, relation, builder, false) >= 0) {
            		return builder.toString();
            	}
            }
            
        	return DatabaseMapping.convertPig(this, relation);
        } else if (type == LQTreeConstants.ArithmeticOp) {
            // arithmetic, bitwise or concatenation operator
            String op = this.getContent().toString();

            LQExprNode left = (LQExprNode) getChild(0);
            LQExprNode right = (LQExprNode) getChild(1);

            if (op.equals("||") ||
                (op.equals("+") && (left.isString() || right.isString()))) {
            	ArrayList al = new ArrayList(2);
            	if (!left.isString() &&
            			left.database!=null && left.database.getDatabase() !=null && 
            			left.database.getDatabase().getDatabaseId()==71150500)
            		al.add("CAST(" + left.generatePig(relation) + " AS VARCHAR)" );
            	else
                al.add(left.generatePig(relation));

            	if (!right.isString() && 
            			right.database!=null && right.database.getDatabase() !=null && 
            			right.database.getDatabase().getDatabaseId()==71150500)
            		al.add("CAST(" + right.generatePig(relation) + " AS VARCHAR)" );		            		
            	else
            		al.add(right.generatePig(relation));
            	
            	return DatabaseMapping.convertUnity("CONCATENATE", this, al, this);
            } else if (op.equals("|") || op.equals("&") || op.equals("^")) {
                ArrayList al = new ArrayList(2);
                al.add(left.generatePig(relation));
                al.add(right.generatePig(relation));

                return DatabaseMapping.convertUnity(op, this, al, this);
            } else {
                if (parent == null) {
                    return "(" + left.generatePig(relation) + getContent() + right.generatePig(relation) + ")";
                }
                else {
                    return "(" + left.generatePig(relation) + getContent() + right.generatePig(relation) + ")";
                }
            }
        } else if ((type == LQTreeConstants.NullExpr) || (type == LQTreeConstants.IsExpr)) {
            value = getContent().toString().toUpperCase();

            return value;
        } else if (type == LQTreeConstants.NPFunc) {
            value = getChild(1).generatePig(relation);
            StringBuffer buffer = new StringBuffer(value);

            return buffer.substring(1, buffer.length() - 1);
        } else if (type == LQTreeConstants.Subquery) {
            SubQuery subQuery = (SubQuery) getContent();

            return "(" +
                Optimizer.buildSQL(subQuery.getLogicalQueryTree().getRoot()) +
                ')';
        }

        return UnityDriver.i18n.getString("LQExprNode.GeneratePigError"); //$NON-NLS-1$
    }

    /**
     * Returns a string for the expression node which is useful for debugging.
     *
     * @return String representation of this node
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(100);

        if (type == LQTreeConstants.NPFunc) {
            buffer.append(getContent() + "(");

            if (getNumChildren() > 0) {
                buffer.append(((LQExprNode) getChild(0)).generateSQL());
            }

            for (int i = 1; i < getNumChildren(); i++) {
                buffer.append("," + ((LQExprNode) getChild(i)).generateSQL());
            }

            buffer.append(')');

            return buffer.toString();
        }else if (type == LQTreeConstants.Subquery) {
        	// return explicit subquery node
        	return ((SubQuery)getContent()).toString();
        }

        buffer.append(generateSQL());

        if (reference != null) {
            if (reference instanceof GQDatabaseRef) {
                buffer.append(" (source: ");
                buffer.append(((GQDatabaseRef) reference).getName());
                buffer.append(')');
            } else if (reference instanceof GlobalFunction) {
                // don't output anything
            } else {
                String localRef = reference.toString();

                // References starting with "?" are parameters and are not printed as an alias.
                if (!localRef.startsWith("?")) {
                    // make sure this isn't a parameter
                    String mapping = DatabaseMapping.getMappingText("#AS#",
                            this.getDatabase(), this);

                    buffer.append(mapping);
                    buffer.append(localRef);
                }
            }
        }

        if (type == LQTreeConstants.TableExpr) {
            buffer.append(" (size: ");
            buffer.append(((GQTableRef) content).getTable().getNumTuples());
            buffer.append(')');
        }

        return buffer.toString();
    }

    /**
     * Builds an operator tree for this local node.
     * Expression nodes do not build an operator, so null is returned.
     *
     * @param childOpTree array of Operator objects
     * @param query query
     * @param subquery subquery
     *
     * @return built query tree
     */
    public Operator buildOperator(Operator[] childOpTree, GlobalQuery query,
        SubQuery subquery) {
        // Expression nodes never build an operator; null is always returned.
        Operator opTree = null;

        if (type == LQTreeConstants.Expr) {
        }

        return opTree;
    }

    /**
     * Builds expression for execution usage.
     *
     * @param outputRelation relation representation of the output of this node
     * @param outputAttr output relation
     * @param query global query
     * @param subquery exists if this is part of a subquery
     * @param childOp child operator.. if there is one.. for subquery built
     * operator trees
     * @return expression tree node
     *
     * @throws SQLException thrown if a problem occurs
     */
    public Expression buildExpression(Relation outputRelation,
        Attribute outputAttr, GlobalQuery query, SubQuery subquery,
        Operator childOp) throws SQLException {
        Expression expression = null;

        int nodeType = this.getType();

        if ((nodeType == LQTreeConstants.Expr) || (nodeType == LQTreeConstants.AggRef)) {
            expression = buildIdentifierExpression(outputRelation, outputAttr,
                    subquery, childOp);
        } else if (nodeType == LQTreeConstants.Rename) {
            expression = ((LQExprNode) getChild(0)).buildExpression(outputRelation,
                    outputAttr, query, subquery, childOp);
            outputAttr.setName((String) getChild(1).getContent());
        } else if ((nodeType == LQTreeConstants.BooleanExprT) ||
                (nodeType == LQTreeConstants.IntegerExpr) ||
                (nodeType == LQTreeConstants.RealExpr) || (nodeType == LQTreeConstants.ExprText)) {
            expression = new ConstantValue((getContent()));
            // The type goes into the attribute and is copied back, so the expression and the
            // attribute end up agreeing.
            outputAttr.setType(expression.getReturnType());
            expression.setReturnType(outputAttr.getType());

            // Names come from the query-wide counter, so each generated column name is unique
            // within the query.
            outputAttr.setName("Constant" + query.getUniqueExprNum());

            if (nodeType == LQTreeConstants.ExprText) {
                // reduce the length by two
                outputAttr.setLength(getContent().toString().length() - 2);
            }

            outputAttr.setReference(null);
        } else if (type == LQTreeConstants.Parameter) {
            Object value = null;
            Object paramValue = this.getContent();
            if (paramValue == null) {
                value = "NULL";
            } else if (paramValue instanceof Parameter) {
                Parameter param = (Parameter) this.getContent();
                if (param != null) {
                    // a bound value keeps its type; text is read back from its SQL literal
                    value = Parameter.retrieveParameterValue(param);
                    if (value == null || value instanceof String) {
                        value = param.toSQLString();
                    }
                } 
            } else {
                value = paramValue.toString();
            }            
            expression = new ConstantValue((value));
            expression.setReturnType(outputAttr.getType());
        } else if (nodeType == LQTreeConstants.Pattern) {
            // convert the SQL pattern to a Java pattern
            String value = StringFunc.convertSQLPatternToJavaPattern((String) getContent());
            expression = new ConstantValue(value);
            expression.setReturnType(outputAttr.getType());
        } else if (nodeType == LQTreeConstants.DefaultExpr) {
            expression = new ConstantValue("");
            expression.setReturnType(outputAttr.getType());
        } else if ((nodeType == LQTreeConstants.DateField) || (nodeType == LQTreeConstants.TimeField) ||
                (nodeType == LQTreeConstants.DateTime)) {
            // build the date/time/timestamp expression
            expression = new ConstantValue(getContent());
            if (nodeType == LQTreeConstants.DateField) {
                expression.setReturnType(java.sql.Types.DATE);
            } else if (nodeType == LQTreeConstants.TimeField) {
                expression.setReturnType(java.sql.Types.TIME);
            } else {
                expression.setReturnType(java.sql.Types.TIMESTAMP);
            }

            outputAttr.setType(expression.getReturnType());
            expression.setReturnType(outputAttr.getType());

            outputAttr.setName("Constant" + query.getUniqueExprNum());

            if ((nodeType == LQTreeConstants.DateField) || (nodeType == LQTreeConstants.TimeField)) {
                // 10 characters fits the formatted date "yyyy-MM-dd". 20 fits the 19-character
                // "yyyy-MM-dd HH:mm:ss".
                outputAttr.setLength(10);
            } else {
                outputAttr.setLength(20);
            }

            outputAttr.setReference(null);
        }
        else if (nodeType == LQTreeConstants.ArithmeticOp) {
            // build expression for a math operation.. + - / *
            expression = buildMathExpression(outputRelation, outputAttr, query,
                    subquery, childOp);
        } else if ((nodeType == LQTreeConstants.FuncIndV) ||
                (nodeType == LQTreeConstants.AggregateFunction) ||
                (nodeType == LQTreeConstants.Distinct)) {
            expression = buildFunctionExpression(outputRelation, outputAttr,
                    query, subquery, childOp);
        } else if (nodeType == LQTreeConstants.ExprList) {
            // expr is of an IN '(c1, c2, c3)' with text elements
            ArrayList nodes = (ArrayList) this.getContent();

            Expression[] expressions = new Expression[nodes.size()];
            
            // Element attributes go into a throwaway attribute, so list elements never change
            // outputAttr's name or length.
            Attribute tempAttribute = new Attribute();
            for (int i = 0; i < nodes.size(); i++) {
                expressions[i] = ((LQExprNode) nodes.get(i)).buildExpression(outputRelation,
                        tempAttribute, query, subquery, childOp);
            }

            expression = new ExprList(expressions);
            expression.setReturnType(outputAttr.getType());        	
        } else if (nodeType == LQTreeConstants.NullExpr) {
            // null value
            expression = new Null();
            outputAttr.setType(java.sql.Types.VARCHAR);
            expression.setReturnType(outputAttr.getType());

            outputAttr.setName("Expr" + query.getUniqueExprNum());
            // 4 characters fits the text NULL.
            outputAttr.setLength(4);

            outputAttr.setReference(null);
        }
        else if (nodeType == LQTreeConstants.Subquery) {
        	// build an expression representing a subquery
        	// value used in expressions
        	Optimizer op = new Optimizer(query, query.getLocalProcessing(), null);
        	
        	// optimize the subquery
        	SubQuery subQuery = (SubQuery) getContent();
        	op.optimizeSubQuery(subQuery);
        	
        	// build execution query tree
        	subQuery.setLocalQueries(new ArrayList());        	
        	// The child operator and the global query must be set before building, because the
        	// execution tree is built from this subquery object.
        	subQuery.setOperator(childOp);
            
        	subQuery.setGlobalQuery(query);
            Operator operator =
                Optimizer.buildExecTree(subQuery.getLogicalQueryTree().getRoot(), subQuery
                    .getLocalQueries(), subQuery.getLocalQueryNodes(), query, subQuery);

            for (LocalQuery q : subQuery.getLocalQueries()) {
                query.addLocalQuery(q);
            }
            
            expression = new SubqueryValue(operator, subQuery);
            outputAttr.setName("Constant" + query.getUniqueExprNum());
            outputAttr.setLength(20);
            outputAttr.setReference(null);
        } else if (type == LQTreeConstants.NPFunc) {
            int numParms = this.getNumChildren();

            // Exactly three children are required; child 2 holds the delimited type name.
            if (numParms != 3) {
                throw new SQLException(UnityDriver
                    .i18n.getString("LQExprNode.ArgError") + numParms +
                    UnityDriver.i18n.getString("For") + toString());
            }

            // parameter 2 must be the conversion string
            String conv = getChild(2).getContent().toString();
            // The first and last characters, which are the delimiters, are dropped.
            conv = conv.substring(1, conv.length() - 1);
            int fieldIdx = outputRelation.getAttributeIndex(getReference());

            // If the attribute is not found, expression stays null and the error below is thrown.
            if (fieldIdx != -1) {
                // attribute was in list correctly
                expression = new ExtractAttribute(fieldIdx);

                Attribute attr = outputRelation.getAttribute(fieldIdx);
                expression.setReturnType(attr.getType());

                outputAttr.setType(attr.getType());
                outputAttr.setName(attr.getName());
                outputAttr.setLength(attr.getLength());
                outputAttr.setReference(attr.getReference());
            }
        }

        if (expression == null) {
            throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ErrorBuildExpression") + getContent()); //$NON-NLS-1$
        }

        return expression;
    }

    /**
     * Builds an expression where an identifier is involved.
     *
     * @param outputRelation output relation
     * @param outputAttr output attribute
     * @param subQuery exists if this is part of a subquery
     * @param childOp child operator.. if there is one.. for subquery built
     * operator trees
     * @return expression for built identifier
     *
     * @throws SQLException thrown if a problem occurs (such as attribute not found)
     */
    private Expression buildIdentifierExpression(Relation outputRelation,
        Attribute outputAttr, SubQuery subQuery, Operator childOp)
        throws SQLException {
        Expression expression = null;

        // Lookup order: by reference first, then by name. A name match whose field belongs to a
        // different table is rejected. Last comes the reference of a wrapped expression node.
        int fieldIdx = outputRelation.getAttributeIndex(getContent());

        if (fieldIdx == -1) {
            // unable perform search by reference.. go by names in expression
            fieldIdx = outputRelation.getAttributeIndexByName(getContent().toString());

            if (fieldIdx != -1) {
                // if the calculated index is different than the passed in
                // index
                // .. likely an error has occurred
                Object ref1 = getContent();
                Object ref2 = outputRelation.getAttribute(fieldIdx)
                    .getReference();

                if ((ref1 != null) && (ref2 != null)) {
                    if ((ref1 instanceof GQFieldRef) &&
                            (ref2 instanceof GQFieldRef)) {
                        GQFieldRef fieldRef1 = (GQFieldRef) ref1;
                        GQFieldRef fieldRef2 = (GQFieldRef) ref2;

                        // if the assumed table names are not the same
                        // .. this could be a problem
                        if (fieldRef1.getTable() != fieldRef2.getTable()) {
                            fieldIdx = -1;
                        }
                    }
                }
            }

            if (fieldIdx == -1) {
                Object ref = this.getContent();

                if (ref != null && ref instanceof LQExprNode) {
                    ref = ((LQExprNode)ref).getReference();
                    for (int i=0; i < outputRelation.getNumAttributes(); i++) {
                        if (ref == outputRelation.getAttribute(i).getReference()) {
                            fieldIdx = i;
                            break;
                        }
                    }
                }
            }
        }

        if ((fieldIdx == -1) && (subQuery != null) && (subQuery.isCorrelated())) {
            if (UnityDriver.DEBUG) {
                System.out.println("Looking for field in correlated subquery.");
            }

            // A correlated subquery must have a non-null childOp. Its first child's output is the
            // outer query's row, and fields found there are read from the parent query.
            outputRelation = childOp.getChild(0).getOutputRelation();
            fieldIdx = outputRelation.getAttributeIndex(getContent());

            if (fieldIdx != -1) {
                expression = new ExtractAttributeParentQuery(subQuery, fieldIdx);

                Attribute attr = outputRelation.getAttribute(fieldIdx);
                expression.setReturnType(attr.getType());

                outputAttr.setType(attr.getType());
                outputAttr.setName(attr.getName());
                outputAttr.setLength(attr.getLength());
                outputAttr.setReference(attr.getReference());
                outputAttr.setScale(attr.getScale());

                return expression;
            } else if ((fieldIdx == -1) &&
                    (childOp.getChild(0).getQueryNode() instanceof LQGroupByNode)) {
                throw new SQLException(
                    "Attribute specified in subquery is not valid as " +
                    "outer query contains a GROUP BY and attribute is not " +
                    "in GROUP BY clause.  " + "Attribute: " + this.toString());
            }
        }

        if (fieldIdx != -1) {
            // attribute was in list correctly
            expression = new ExtractAttribute(fieldIdx);

            Attribute attr = outputRelation.getAttribute(fieldIdx);
            expression.setReturnType(attr.getType());

            outputAttr.setType(attr.getType());
            outputAttr.setName(attr.getName());
            outputAttr.setLength(attr.getLength());
            outputAttr.setReference(attr.getReference());
            outputAttr.setScale(attr.getScale());
        } else {
            // problem, the attribute could not be found
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.NoFindAttributeError") //$NON-NLS-1$
                + toString()); //$NON-NLS-1$
        }

        return expression;
    }

    /**
     * Builds a math expression.
     * This expression should be in the form of (a + b) or (a - b) where the
     * operation is a mathematical operation.
     *
     * @param outputRelation output schema of expression
     * @param outputAttr resulting attribute if the expression is carried out
     * @param query global query
     * @param subQuery subquery expression is a part of
     * @param childOp child operator
     * @return built expression
     * @throws SQLException thrown if an error occurs
     */
    private Expression buildMathExpression(Relation outputRelation,
        Attribute outputAttr, GlobalQuery query, SubQuery subQuery,
        Operator childOp) throws SQLException {
        // build expression for a math operation.. + - / *
        // result
        Expression expression;

        Attribute attr1 = new Attribute();
        Attribute attr2 = new Attribute();

        // get the operands to add together
        Expression opAExpr = ((LQExprNode) getChild(0)).buildExpression(outputRelation,
                attr1, query, subQuery, childOp);
        Expression opBExpr = ((LQExprNode) getChild(1)).buildExpression(outputRelation,
                attr2, query, subQuery, childOp);

        // determine the operation desired
        String operator = (String) getContent();
        boolean interval = false;

        // "||" is handled as Plus here as well; the string result of the operands decides what
        // Plus produces.
        if (operator.equals("+") || operator.equals("||")) {
            // determine if either expression is an interval expression
            if (opAExpr instanceof Interval ||
                    opBExpr instanceof Interval) {
                interval = true;
            }

            if (!interval) {
                // just handle as regular plus
                expression = new Plus(opAExpr, opBExpr);
            } else {
                // need to handle time operations
                // make sure the opAExpr is a datetime operation
                if (!Attribute.isDateType(opAExpr.getReturnType())) {
                    // cast this expression to a date
                    Expression castExpr = new F_Cast(opAExpr, opAExpr.getReturnType(),
                            java.sql.Types.DATE);
                    castExpr.setParent(opAExpr.getParent());
                    opAExpr.setParent(castExpr);

                    opAExpr = castExpr;
                }

                expression = new F_Adddate(opAExpr, opBExpr);
            }
        } else if (operator.equals("-")) {
            // determine if either operand is an interval
            // or if either operand is a date
            if (opAExpr instanceof Interval || opBExpr instanceof Interval ||
                    attr1.isDateType(attr1.getType()) ||
                    attr2.isDateType(attr2.getType())) {
                interval = true;
            }

            if (interval) {
                expression = new F_Datesub(opAExpr, opBExpr);
            } else {
                expression = new Minus(opAExpr, opBExpr);
            }
        } else if (operator.equals("*")) {
            // Note.. don't think an interval multiplication scenario
            // should
            // happen.. so doing a regular multiply on anything
            if (opAExpr instanceof Interval) {
           		
            }
            else if (opBExpr instanceof Interval) {
            	
            }
            expression = new Multiply(opAExpr, opBExpr);
        } else if (operator.equals("/")) {
            if (opAExpr instanceof Interval) {
            }
            
            else if (opBExpr instanceof Interval) {
            	
            }
            expression = new Divide(opAExpr, opBExpr);
        } else if (operator.equals("%")) {
            expression = new Modulus(opAExpr, opBExpr);
        } else if (operator.equals("|")) {
            // handle this as a bitwise operation
            expression = new F_Bitor(opAExpr, opBExpr);
        } else if (operator.equals("&")) {
            // handle this as a bitwise operation
            expression = new F_Bitand(opAExpr, opBExpr);
        } else if (operator.equals("^")) {
            // handle this as a bitwise operation
            expression = new F_Bitxor(opAExpr, opBExpr);
        } else {
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.UndefinedOperator") + operator); //$NON-NLS-1$
        }

        // the output type is the return type of the expression
        outputAttr.setType(expression.getReturnType());
        outputAttr.setName("Expr" + query.getUniqueExprNum());

        // determine the length
        if (expression.getReturnType() == java.sql.Types.VARCHAR) {
            // this is a concatenation operation
            outputAttr.setLength(attr1.getDisplaySize() +
                attr2.getDisplaySize());
        } else {
            outputAttr.setLength(attr1.getLength());
        }
        outputAttr.setReference(null);

        return expression;
    }

    /**
     * Builds a function expression node.
     * Rolled up function types (AGGREGATE, FUNCTION, DISTINCT_FUNC) into one.
     *
     * @param outputRelation output schema of the expression
     * @param outputAttr output attribute of the expression
     * @param query global query this is a part of
     * @param subQuery subquery this function is a part of (if there is one)
     * @param childOp child operator of the expression, if there is one
     * @return expression representing the function
     *
     * @throws SQLException thrown if a problem occurs
     */
    private Expression buildFunctionExpression(Relation outputRelation,
        Attribute outputAttr, GlobalQuery query, SubQuery subQuery,
        Operator childOp) throws SQLException {
        // build expression for a function
        Expression expression = null;

        int numParms = getNumChildren();

        // first see if there is already a field in the relation that
        // represents this exprssion
        int fieldIdx = outputRelation.getAttributeIndexByReferenceString(generateSQL());        
        
        if (fieldIdx >= 0) {
            // attribute was in list correctly
            expression = new ExtractAttribute(fieldIdx);

            Attribute attr = outputRelation.getAttribute(fieldIdx);
            expression.setReturnType(attr.getType());

            outputAttr.setType(attr.getType());
            outputAttr.setName(attr.getName());
            outputAttr.setLength(attr.getLength());
            outputAttr.setReference(attr.getReference());

            return expression;
        }

        ArrayList children = getChildren();
        Expression[] exprParameters = new Expression[numParms];
        Attribute[] attParameters = new Attribute[numParms];

        for (int i = 0; i < numParms; i++) {
            LQExprNode node = (LQExprNode) children.get(i);
            attParameters[i] = new Attribute(); // child attribute

            // build a child expression
            exprParameters[i] =
                node.buildExpression(outputRelation, attParameters[i], query, subQuery,
                    childOp);
        }

        // determine the function name
        String function = (String) getContent();
        String className = null;
        String orgFuncName = (String) getContent();

        if (orgFuncName.equals("CONCAT") || orgFuncName.equals("CONCATENATE")) {
            // build a series of plus (+) expressions

            // build the first part of the expression
            Expression combiner;
            // CONCAT needs at least two arguments; fewer throw ArrayIndexOutOfBoundsException. The
            // arguments fold left, so CONCAT(a, b, c) becomes Plus(Plus(a, b), c).
            combiner = new Plus(exprParameters[0], exprParameters[1]);

            // add on the remaining parts to the expression
            for (int i = 2; i < numParms; i++) {
                combiner = new Plus(combiner, exprParameters[i]);
            }

            expression = combiner;
        } else {
            // class name prefix depends on the function type
            if (type == LQTreeConstants.FuncIndV) {
                className = "F_";
            } else if (type == LQTreeConstants.AggregateFunction) {
                className = "A_";
            } else if (type == LQTreeConstants.Distinct) {
                className = "D_";
            }

            // built-in handling of some scalar functions
            if (type == LQTreeConstants.FuncIndV) {
                if (function.equalsIgnoreCase("TRIM") && (numParms >= 1) &&
                        (numParms <= 3)) {
                    // handle trim separately
                    exprParameters = Function.validateTypes(function,
                            F_Trim.getParamListTypes(), exprParameters, numParms);

                    if (numParms == 1) {
                        // just one parm
                        expression = new F_Trim(exprParameters[0], "BOTH",
                                null);
                    } else {
                        if (numParms == 2) {
                            // there are two parms
                            String val = exprParameters[1].evaluate(null).toString();

                            if (val.equals("BOTH") ||
                                    val.equals("LEADING") ||
                                    val.equals("TRAILING")) {
                                // second param is a trim key word
                                expression = new F_Trim(exprParameters[0], val.toString(),
                                        null);
                            } else {
                                // the second is the string to trim
                                expression = new F_Trim(exprParameters[0], "BOTH",
                                        exprParameters[1]);
                            }
                        } else {
                            // there are three parms
                            String val = exprParameters[1].evaluate(null).toString();

                            expression = new F_Trim(exprParameters[0],
                                    val.toString(), exprParameters[2]);
                        }
                    }
                } else if (function.equalsIgnoreCase("LTRIM") && (numParms == 1)) {
                    expression = new F_Trim(exprParameters[0], "LEADING", null);
                } else if (function.equalsIgnoreCase("RTRIM") && (numParms == 1)) {
                    expression = new F_Trim(exprParameters[0], "TRAILING",
                            null);
                } else if (function.equalsIgnoreCase("UCASE") && (numParms == 1)) {
                    expression = new F_Upper(exprParameters[0]);
                } else if (function.equalsIgnoreCase("LCASE") && (numParms == 1)) {
                    expression = new F_Lower(exprParameters[0]);
                } else if (function.equalsIgnoreCase("CAST") && (numParms == 2)) {
                    expression = new F_Cast(exprParameters[0],
                            exprParameters[0].getReturnType(),
                            exprParameters[1].toString());
                } else if (function.equalsIgnoreCase("SUBSTRING") &&
                        ((numParms == 2) || (numParms == 3))) {                
                    exprParameters = Function.validateTypes(function,
                            F_Substring.getParamListTypes(), exprParameters,
                            numParms);
                    if (numParms == 2) {
                        expression = new F_Substring(exprParameters[0],
                            exprParameters[1], null);
                    } else {
                        expression = new F_Substring(exprParameters[0],
                            exprParameters[1], exprParameters[2]);
                    }                
                }
            }
        }

        try {
            if (expression == null) {
                // this function hasn't been implemented using built in
                // functions
                // .. dynamically try to find a function to use

                if (((type == LQTreeConstants.AggregateFunction) ||
                        (type == LQTreeConstants.Distinct)) &&
                        (!Attribute.isNumberType(attParameters[0].getType())) &&
                        (function.equalsIgnoreCase("SUM") || 
                         function.equalsIgnoreCase("AVG"))) {
                    // cannot perform aggregate on non-numeric type
                    throw new SQLException(UnityDriver.i18n.
                        getString("LQExprNode.NoAggregateOnNonNumericType"));
                }

                Class funcClass;
                
                 
                // These names do not follow the prefix plus capitalised-name convention, so they
                // are mapped to their classes directly before the reflective lookup.
                if (function.equalsIgnoreCase("LENGTH") || 
                   	function.equalsIgnoreCase("CHARACTER_LENGTH") ||  
                   	function.equalsIgnoreCase("CHAR_LENGTH") ||  
                   	function.equalsIgnoreCase("LEN")) {
                   	funcClass = F_Length.class;
            	} 
                else if (function.equalsIgnoreCase("CEIL")) {
                    funcClass = F_Ceiling.class;
                }
                else if (function.equalsIgnoreCase("DAYOFMONTH")) {
                	funcClass = F_Day.class;
                }
                else {
                    // see if there is a class that starts a capital letter
                    function = formatFunctionName(function);

                    // The name is built from the type prefix plus the capitalised name. For
                    // example, type 125 with COUNT looks up A_Count, and type 102 with ABS looks
                    // up F_Abs. className stays null for any other type, so the lookup becomes
                    // "null" plus the name.
                    funcClass = findClass(className + function);
                }

                // A class with no public constructors leaves con null and numArgCons at 0. A
                // zero-argument call then passes the count check, creates nothing, and ends in the
                // UndefinedFunction error.
                if (funcClass != null) {
                    Constructor[] cons = funcClass.getConstructors();
                    Constructor con = null;
                    int numArgCons = 0;

                    // find the constructor to use.
                    for (int i = 0; i < cons.length; i++) {
                        con = cons[i]; // constructor

                        Class[] classes = con.getParameterTypes();
                        numArgCons = classes.length;

                        // if same number as we have found it
                        if (numParms == numArgCons) {
                            break;
                        }
                    }

                    if (numParms != numArgCons) {
                        // incorrect number of args
                        throw new SQLException(UnityDriver
                            .i18n.getString("LQExprNode.WrongNumParameters") + //$NON-NLS-1$
                            toString() + ' ' +
                            UnityDriver.i18n.getString("LQExprNode.Received") + //$NON-NLS-1$
                            numArgCons + ' ' +
                            UnityDriver.i18n.getString("LQExprNode.Expected") + //$NON-NLS-1$
                            numParms); //$NON-NLS-1$
                    }

                    if (type == LQTreeConstants.FuncIndV) {
                        // should have a these method exposed.. but may not
                        Method method = funcClass.getMethod("getParamListTypes",
                                (Class[]) null);
                        // getParamListTypes is called as a static method, so the receiver is null.
                        // A function class without it fails here with NoSuchMethodException, which
                        // is reported as ImproperValidateTypesMethod.
                        int[] paramTypes = (int[]) method.invoke((Object[]) null,
                                (Object[]) null);

                        // validate that the expressions can be used
                        exprParameters = Function.validateTypes(function,
                                paramTypes, exprParameters);
                    }

                    // instantiate a new function using the required
                    // parms
                    if (con != null) {
                        expression = (Expression) con.newInstance(
                                (Object[])exprParameters);
                    }
                }
            }
        } catch (NoSuchMethodException nsme) {
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.ImproperValidateTypesMethod") + toString()); //$NON-NLS-1$
        } catch (IllegalAccessException iae) {
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.IllegalFunctionAccess") + toString()); //$NON-NLS-1$
        } catch (InvocationTargetException ite) {
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.ConstructorException") + toString() + //$NON-NLS-1$
                "Exception: " + ite.getMessage() + ")");
        } catch (Exception e) {
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.FunctionInitializeError") + toString()); //$NON-NLS-1$
        }

        if (expression == null) {
            // could not find class.. error
            throw new SQLException(UnityDriver
                .i18n.getString("LQExprNode.UndefinedFunction") + orgFuncName); //$NON-NLS-1$
        } else {
            // build the output attribute. the return type of the
            // function should be used
            outputAttr.setType(expression.getReturnType());
            outputAttr.setName("Expr" + query.getUniqueExprNum());

            // see if an aggregate value
            if ((type == LQTreeConstants.AggregateFunction) ||
                    (type == LQTreeConstants.FuncIndV) || (type == LQTreeConstants.Distinct)) {
                // get the max length of the attributes used and set the
                // result to be of this size
                int maxSize = 0;

                // The result length is the largest argument length. With argument lengths 10 and
                // 25 the result is 25; with no arguments it is 0.
                for (int i = 0; i < attParameters.length; i++) {
                    if (attParameters[i].getLength() > maxSize) {
                        maxSize = attParameters[i].getLength();
                    }
                }

                outputAttr.setLength(maxSize);

                // The output attribute refers back to this node, which lets later lookups match it
                // by reference.
                outputAttr.setReference(this);
            }
        }

        return expression;
    }

    /**
     * Prepares a given function name for use in dynamically finding its class.
     * The function name will be changed to be of the form 'Identifier'.
     *
     * @param rawName raw name of the function (i.e COUNT)
     * @return String formatted function name (i.e. Count)
     */
    public static String formatFunctionName(String rawName) {
        // rawName must be non-empty, or the next line throws. The space position is taken from
        // rawName, so "DOUBLE PRECISION" gives "Double" and "COUNT" gives "Count".
        char[] buff = rawName.toLowerCase().toCharArray();
        buff[0] = Character.toUpperCase(buff[0]);

        // if the function name contains a space, then up to the space
        // is all that is needed
        int spacePos = rawName.indexOf(' ');
        if (spacePos > 0) {
            return new String(buff, 0, spacePos);
        } else {
            return new String(buff);
        }
    }

    /**
     * Find a class in the package path.  Search in all packages declared in
     * packages array looking for the given class name.
     *
     * @param className class name
     * @return Class object
     */
    public static Class findClass(String className) {
        Class c = null;

        // Packages are tried in order: "unity.functions." first, then the bare name. The first
        // class found wins, and null is returned when no package has it.
        for (int i = 0; i < packages.length; i++) {
            try {
                c = UnityDriver.classLoader.loadClass(packages[i] + className);
                break;
            } catch (ClassNotFoundException e) {
            }
        }

        return c;
    }

    /**
     * Builds an attribute node in  the output relation of an expression node.
     * Payload passed in specifies which fields are involved in the generation
     * of this attribute.
     *
     * @param query global query to determine if attribute in tree
     * @return attribute built for this expr node
     *
     * @throws SQLException thrown if not able to perform operation
     */
    public Attribute buildAttribute(GlobalQuery query) throws SQLException {
        int nodeType = getType();

        Attribute attr;

        if (nodeType == LQTreeConstants.Expr) {
            attr = new Attribute();

            GQFieldRef fieldRef = (GQFieldRef) getContent();

            if (fieldRef == null) {
                throw new SQLException(UnityDriver
                    .i18n.getString("LQExprNode.UnableProcessField")); //$NON-NLS-1$
            }

            // build attribtue based on the given field
            AnnotatedSourceField sField = fieldRef.getField();

            attr.setType(sField.getJavaDataType());
            attr.setLength(sField.getByteSize());
            attr.setName(sField.getColumnName());
            attr.setScale(sField.getDecimalDigits());
            attr.setReference(fieldRef);
        } else if (nodeType == LQTreeConstants.Rename) {
            // build this attribute and then just rename
            attr = ((LQExprNode) getChild(0)).buildAttribute(query);
            attr.setName(getChild(1).content.toString());
        } else if ((nodeType == LQTreeConstants.IntegerExpr) || 
                (nodeType == LQTreeConstants.RealExpr) ||
                (nodeType == LQTreeConstants.ExprText) ||
                (nodeType == LQTreeConstants.BooleanExprT)) {
            attr = new Attribute();

            if (nodeType == LQTreeConstants.IntegerExpr) {
                attr.setType(java.sql.Types.INTEGER);
            } else if (nodeType == LQTreeConstants.RealExpr) {
                attr.setType(java.sql.Types.DOUBLE);
            } else {
                attr.setType(java.sql.Types.VARCHAR);
            }

            // Length is the content's text length; for a string constant this still includes its
            // quotes.
            attr.setLength(getContent().toString().length());

            if (reference == null) {
                String name = "Constant" + query.getUniqueExprNum();
                attr.setName(name);

                // The reference is set on both the attribute and this node, so later lookups by
                // reference find this constant's column.
                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(fieldRef);

                // set the reference for this function
                setReference(fieldRef);
            } else {                
                if (reference instanceof GQFieldRef) {
                    attr.setName(((GQFieldRef) reference).getLocalName());
                } else {
                    attr.setName(reference.toString());
                }

                attr.setReference(reference);
            }
        } else if (nodeType == LQTreeConstants.FuncIndV) {
            // Only a GlobalFunction reference takes the global path; any other reference, or none,
            // is handled as a local function returning VARCHAR.
            if ((reference != null) && (reference instanceof GlobalFunction)) {
                // handle the function as a global function
                String name = "Function" + query.getUniqueExprNum();

                attr = new Attribute();

                attr.setName(name);

                // The attribute keeps the GlobalFunction as its reference, while this node gets
                // the new field reference.
                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(reference);

                int returnType = ((GlobalFunction) reference).getReturnType();

                // A global function's return type of 100 is treated as DOUBLE. Zero, anything
                // above 100 or below -20 becomes VARCHAR. Other codes are kept as given.
                if (returnType == 100) {
                    returnType  = java.sql.Types.DOUBLE;
                } else if ((returnType > 100) || (returnType == 0) ||
                        (returnType < -20)) {
                    returnType = java.sql.Types.VARCHAR;
                }

                attr.setType(returnType);

                // set the reference for this function
                setReference(fieldRef);
            } else {
                // handle the function as a local function
                String name = "Function" + query.getUniqueExprNum();

                attr = new Attribute();
                attr.setName(name);

                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(fieldRef);

                // assume that the return type is a varchar
                attr.setType(java.sql.Types.VARCHAR);

                // set the reference for this function
                setReference(fieldRef);
            }
        } else if ((nodeType == LQTreeConstants.ArithmeticOp) ||
                (nodeType == LQTreeConstants.AggregateFunction)) {
            String functionName = this.getContent().toString();

            attr = new Attribute();

            if (nodeType == LQTreeConstants.ArithmeticOp) {
                int leftType = ((LQExprNode) getChild(0)).getOutputType();
                int rightType = ((LQExprNode) getChild(1)).getOutputType();

                // INTEGER with INTEGER stays INTEGER, and any VARCHAR side gives VARCHAR(50).
                // DOUBLE or FLOAT gives DOUBLE of length 8. Anything else, for example INTEGER
                // with DATE, gives VARCHAR(50).
                if ((leftType == java.sql.Types.INTEGER) &&
                        (rightType == java.sql.Types.INTEGER)) {
                    attr.setType(java.sql.Types.INTEGER);
                } else if ((leftType == java.sql.Types.VARCHAR) ||
                        (rightType == java.sql.Types.VARCHAR)) {
                    attr.setType(java.sql.Types.VARCHAR);
                    attr.setLength(50);
                } else if ((leftType == java.sql.Types.DOUBLE) ||
                        (rightType == java.sql.Types.DOUBLE) ||
                        (leftType == java.sql.Types.FLOAT) ||
                        (rightType == java.sql.Types.FLOAT)) {
                    attr.setType(java.sql.Types.DOUBLE);
                    attr.setLength(8);
                } else {
                    attr.setType(java.sql.Types.VARCHAR);
                    attr.setLength(50);
                }
            } else {
                // The match is case-sensitive, so only "COUNT" gets INTEGER without looking at its
                // argument.
                if (functionName.equals("COUNT")) {
                    attr.setType(java.sql.Types.INTEGER);
                } else {
                    Attribute parent = 
                        ((LQExprNode) getChild(0)).buildAttribute(query);

                    // use the parent's attribute type if an aggregate function
                    if (nodeType == LQTreeConstants.AggregateFunction) {
                        attr.setType(parent.getType());
                        attr.setLength(parent.getLength());
                    } else {
                        attr.setType(java.sql.Types.VARCHAR);
                        attr.setLength(10);
                    }
                }
            }

            if (reference == null) {
                String name = "Expr" + query.getUniqueExprNum();
                attr.setName(name);

                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(fieldRef);

                // set the reference for this function
                setReference(fieldRef);
            } else {
                // not sure how this would work outside of TYPE FUNCTION.
                // .. probably error
                attr.setName(((GQFieldRef) reference).getLocalName());
                attr.setReference(reference);
            }
        } else if (nodeType == LQTreeConstants.NPFunc) {
            int numParms = getNumChildren();

            if (getNumChildren() != 3) {
                throw new SQLException(UnityDriver
                    .i18n.getString("LQExprNode.ArgError") + numParms +
                    UnityDriver.i18n.getString("For") + toString());
            }

            // parameter 2 is the delimited SQL type name
            String conv = getChild(2).getContent().toString();

            attr = new Attribute();
            // The delimiters are dropped before the SQL type name is mapped to a type code.
            attr.setType(Attribute.getTypeBySQLName(conv.substring(1, conv.length() - 1)));

            // A database reference is not a usable field name, so a new generated name is used
            // instead.
            if ((reference != null) && !(reference instanceof GQDatabaseRef)) {
                attr.setName(((GQFieldRef) reference).getLocalName());
                attr.setReference(reference);
            } else {
                String name = "Expr" + query.getUniqueExprNum();
                attr.setName(name);

                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(fieldRef);

                // set the reference for this function
                setReference(fieldRef);
            }
        } else if (nodeType == LQTreeConstants.AggRef) {
            // pass along the parent attribute
            attr = ((LQExprNode) getContent()).buildAttribute(query);
        } else {
            attr = new Attribute();
            attr.setType(java.sql.Types.VARCHAR);
            attr.setLength(10);

            if (reference == null) {
                // global variable.. or constant value

                String name = "Expr" + query.getUniqueExprNum();
                attr.setName(name);

                GQFieldRef fieldRef = new GQFieldRef(null, name, null);
                attr.setReference(fieldRef);

                // set the reference for this function
                setReference(fieldRef);
            } else {
                // not sure how this would work outside of TYPE FUNCTION.
                // .. probably error
                attr.setName(((GQFieldRef) reference).getLocalName());
                attr.setReference(reference);
            }
        }

        return attr;
    }

    /**
     * Searches this expression tree and finds all necessary fields in the
     * tree.
     * @return array list of GQFieldRef objects
     */
    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> result = new ArrayList<Object>();

        if (this.getType() == LQTreeConstants.Expr) {
            if (this.content instanceof GQFieldRef) {
                result.add(this.content);
            }
        }else 
        if (this instanceof LQCaseExpr) {
        	result.addAll(this.getRequiredFields());
        }
        else if ((this.getType() == LQTreeConstants.ArithmeticOp) || 
                 (this.getType() == LQTreeConstants.AggregateFunction) ||
                 (this.getType() == LQTreeConstants.FuncIndV)) {        	
            for (int i = 0; i < this.getNumChildren(); i++) {
                result.addAll(((LQExprNode) this.getChild(i)).getRequiredFields());
            }
        } else if (this.getType() == LQTreeConstants.NPFunc) {
            for (int i = 0; i < this.getNumChildren(); i++) {
                result.addAll(((LQExprNode) this.getChild(i)).
                        getRequiredFields());
            }
            
            // all field refs must be in required list
            result.add(new GQFieldRef(null, null, null));
        } else if (this.getType() == LQTreeConstants.Subquery) {
        	SubQuery subQuery = (SubQuery) this.getContent();
        	
        	// Only a correlated subquery needs fields from the outer query.
        	if (subQuery.isCorrelated()) {
        		result.addAll(subQuery.getFieldRefs().values());
        	}
        }
        else {
            for (int i = 0; i < this.getNumChildren(); i++) {
                result.addAll(((LQExprNode) this.getChild(i)).getRequiredFields());
            }
        }

        return result;
    }

    /**
     * Returns the number of tuples for the given node.
     * This operation requires that the local_proj queries have already
     * been constructed.
     *
     * @return int number of tuples
     */
    public int numTuples() {
        if (type == LQTreeConstants.TableExpr) {
            int tuples = ((GQTableRef) getContent()).getTable().getNumTuples();

            if (tuples > 0) {
                return tuples;
            } else {
                // A table with no positive tuple count is assumed to have 1000 rows. Nodes other
                // than tables return the fixed value below.
                return 1000;
            }
        } else {
            return -5;
        }
    }

    /**
     * Returns the tuple size for the given node.
     * This operation requires that the local_proj queries have already
     * been constructed.
     *
     * @return int tuple size
     */
    public int tupleSize() {
        if (type == LQTreeConstants.TableExpr) {
            ArrayList fRefs = ((GQTableRef) getContent()).getFieldRefs();
            int size = 0;

            // The size is the sum of the byte sizes of the table's referenced fields; no
            // references give 0.
            for (int i = 0; i < fRefs.size(); i++) {
                size += ((GQFieldRef) fRefs.get(i)).getField().getByteSize();
            }

            return size;
        } else {
            return -6;
        }
    }

    /**
     * Clones the data contained in the logical expr node.
     * The children nodes are cloned; subquery nodes get no children.
     *
     * @return Object object clone
     */
    public Object clone() {
        try {
            LQExprNode node = (LQExprNode) super.clone();
            
            // Subquery nodes and nodes without children end up with null children. Everything else
            // gets each child cloned, so the copy shares no child nodes with the original.
            if (children == null || node.getType() == LQTreeConstants.Subquery) {
            	// in case we actually do have a shallow object
                node.children = null;
            }else {
            	// children were shallow copied.. make real copy
                node.children = new ArrayList<LQNode>(children.size());

                for (int i = 0; i < children.size(); i++) {
                    node.children.add((LQNode) children.get(i).clone());
                }
            }
            
            return node;
        } catch (Exception e) {
            System.out.println(UnityDriver.i18n.getString("CloneException") +
                e);
        }

        // null is returned only after a failed clone has been printed.
        return null;
    }
    
    /**
     * Returns the database ref for this logical query node and all children.
     * This method must also reset the database references in all of the child
     * nodes.
     *
     * @param defaultDB default database to use if no database could be found
     * to match
     * @param forceDefaultDB true if to force usage of the default database
     * @return HashSet table set involved in node
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef defaultDB,
        boolean forceDefaultDB) {
        if (type == LQTreeConstants.TableExpr) {
            if ((reference != null) &&
                    (reference instanceof GQDatabaseRef)) {
                // A table takes its database from its reference, and keeps its current one if the
                // reference is not a database.
                this.database = (GQDatabaseRef) reference;
            }
        } else if (type == LQTreeConstants.NPFunc) {
            // use the database of the first child
            LQExprNode firstChild = (LQExprNode) getChild(0);

            if ((firstChild.reference != null) &&
                    (firstChild.reference instanceof 
                            GQDatabaseRef)) {
                this.database = (GQDatabaseRef) firstChild.reference;
            }
        } else if (type == LQTreeConstants.Expr) {
            if (content instanceof GQFieldRef) {
                GQFieldRef fieldRef = (GQFieldRef) content;

                // if the table has not been set, the identifier will go
                // against the default DB
                if (fieldRef.getTable() == null) {
                    // A field with no table runs against the default database.
                    this.database = defaultDB;
                } else {
                    GQDatabaseRef dbRef = fieldRef.getTable().getParentDB();

                    if (dbRef != null) {
                        this.database = dbRef;
                    }
                }
            }
        } else if ((type == LQTreeConstants.FuncIndV) ||
                (type == LQTreeConstants.AggregateFunction) ||
                (type == LQTreeConstants.ArithmeticOp)) {
            // With forceDefaultDB, scalar functions are pinned to unityjdbc. Otherwise any support
            // level other than 0 or 1 moves the node there.
            if (forceDefaultDB && (type == LQTreeConstants.FuncIndV)) {
                // function is not to be used with other databases
                this.database = GQDatabaseRef.UNITYJDBC_DBREF;
            } else {
                if (this.database == null) {
                    this.database = defaultDB;
                }

                // determine the DB mapping support for this function
                int supported = DatabaseMapping.isSupported(this.content
                    .toString(), this.database, this);

                if ((supported != 0) &&
                        (supported != 1)) {
                    // hook this directly to unityjdbc
                    this.database = GQDatabaseRef.UNITYJDBC_DBREF;
                }
            }
        } else if (type == LQTreeConstants.AggRef) {
            // set the content of the child to the default DB
            ((LQExprNode) this.getContent()).setDatabase(defaultDB,
                forceDefaultDB);
            this.database = defaultDB;
        } else if (type == LQTreeConstants.Subquery) {
        	if (database == null) {
        		this.database = defaultDB;
        	}                         
            
        	// determine the subquery support; otherwise connect directly to unityjdbc
        	int supported = DatabaseMapping.isSupported("#SUBQUERY#", database, this);
        	// (as is a subquery on another database than this node's)
        	if ((supported != 0) && (supported != 1) || !database.equals(((SubQuery) content)
        	        .getLogicalQueryTree().getRoot().setDatabase(defaultDB, forceDefaultDB))) {
            this.database = GQDatabaseRef.UNITYJDBC_DBREF;
        }
        } else if (type == LQTreeConstants.Rename) {
            // a renamed expression runs where the expression does
            this.database = getChild(0).setDatabase(defaultDB, forceDefaultDB);
        } else {
            this.database = defaultDB;
        }

        // The set always holds exactly one entry, this node's database, which may be null.
        HashSet<GQDatabaseRef> set = new HashSet<GQDatabaseRef>(1);
        set.add(this.database);

        return set;
    }

    /**
     * Using the table, compute the cost of the expression node.
     */
    public void computeCost() {
        long numTuples = 1000;
        long avgTupleSize = 1000;

        if ((type == LQTreeConstants.TableExpr) && (content != null) &&
                (content instanceof GQTableRef)) {
            GQTableRef tableRef = (GQTableRef) content;
            AnnotatedSourceTable sTable = tableRef.getTable();

            numTuples = sTable.getNumTuples();
            avgTupleSize = sTable.getTupleSize();
        }

        // With the defaults this gives 1000 * 1000 * 0.4 = 400000. Only table nodes use their
        // table's statistics.
        cost = (numTuples * avgTupleSize) * 0.4;
        rows = numTuples;
    }
    
    /**
     * Builds an integer constant expression node.
     */
    public static LQExprNode buildIntExprNode(int theInt) {
        LQExprNode theNode = new LQExprNode();
        theNode.setType(LQTreeConstants.IntegerExpr);
        theNode.setContent(new Integer(theInt));
                
        return theNode;
    }
    
    /**
     * Builds a parameter expression node, binding the value to the field's parameter if it has one.
     */
    public static LQExprNode buildParamExprNode(Object content, 
                                                int dataType, GQFieldRef field) {
        LQExprNode lqExprNode = new LQExprNode();
        lqExprNode.setType(LQTreeConstants.Parameter);
        
        // field must be non-null. When it carries a Parameter, the value is bound into that
        // Parameter, and the node and field are then linked to each other.
        Object fieldReference = field.getReference();
        if (fieldReference != null && fieldReference instanceof Parameter) {
            Parameter param = (Parameter) fieldReference;            
            param.setValue(content, dataType);
            
            lqExprNode.setContent(param);
            lqExprNode.setReference(field);
            field.setReference(lqExprNode); 
        } else {
            // Without a Parameter the raw value becomes the content; generateSQL later writes it
            // with toString.
            lqExprNode.setContent(content);
        }
         
        return lqExprNode;
    }
}
