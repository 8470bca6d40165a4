/*
 * Maps one function of the virtual database to the SQL text that a given dialect uses for it.
 * importXML reads the function id, template and support flag. getKey combines the dialect id and
 * the function id, so dialect 3 and function 17 give 3-17. generate builds the SQL of each
 * argument node, then substitutes those strings into the template in one left-to-right pass of the
 * placeholder pattern. The static helpers also work with other templates and produce Pig text.
 */
package unity.mapping;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.engine.Relation;
import unity.query.LQExprNode;
import unity.query.LQNode;

/**
 * How one dialect writes a function of the virtual database: an SQL template, or unsupported.
 * In a template, $1 to $9 stand for the arguments and $* for all of them separated by commas.
 */
public class DatabaseFunction {

    /**
     * Group 1 is either * or a single digit, so $12 is read as $1 followed by the text 2.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\*|\\d)");

    private Database database;
    private int unityId;
    private String exprText = "";
    private boolean supported = true;

    /**
     * Creates the mapping of a function for the dialect.
     */
    public DatabaseFunction(Database database) {
        this.database = database;
    }

    /**
     * Reads a Function element of a dialect: unityId, exprText and supported (true if absent).
     */
    public void importXML(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            String tag = n.getNodeName();
            if (tag.equals("unityId")) unityId = Integer.parseInt(CommonMethods.getName(n));
            else if (tag.equals("exprText")) exprText = n.getTextContent();
            else if (tag.equals("supported")) supported = Boolean.parseBoolean(CommonMethods.getName(n));
        }
    }

    /** Returns the key "databaseId-unityId". */
    public String getKey() {
        return database.getDatabaseId() + "-" + unityId;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getExprText() {
        return exprText;
    }

    /**
     * Returns the SQL of the function node in this dialect.
     */
    public String generate(LQExprNode node) {
        return generate(exprText, node, generateChildren(node));
    }

    /**
     * Fills a template with the SQL of the arguments.
     */
    public static String generate(String exprText, LQNode node, ArrayList<String> args) {
        Matcher m = PLACEHOLDER.matcher(exprText);
        // Matcher.appendReplacement in this form needs a StringBuffer; its capacity starts 50
        // characters above the template length.
        StringBuffer sb = new StringBuffer(exprText.length() + 50);
        while (m.find()) {
            // A digit n picks the SQL of argument n, counting from 1. For example, SUBSTR($1,$2)
            // with args [name, 3] gives SUBSTR(name,3), and CONCAT($*) with [a, b, c] gives
            // CONCAT(a,b,c).
            String arg = m.group(1).equals("*") ? String.join(",", args) : args.get(Integer.parseInt(m.group(1)) - 1);
            // quoteReplacement makes a $ or a backslash in the argument SQL literal text, not a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(arg));
        }
        // Copies the text after the last placeholder.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the SQL of each argument of the function node.
     */
    public static ArrayList<String> generateChildren(LQExprNode node) {
        ArrayList<String> args = new ArrayList<String>(node.getNumChildren());
        for (int i = 0; i < node.getNumChildren(); i++) {
            args.add(((LQExprNode) node.getChild(i)).generateSQL());
        }
        return args;
    }

    /**
     * Returns the Pig text of each argument of the function node over the relation.
     */
    public static ArrayList<String> generateChildrenPig(LQExprNode node, Relation relation) {
        ArrayList<String> args = new ArrayList<String>(node.getNumChildren());
        for (int i = 0; i < node.getNumChildren(); i++) {
            args.add(((LQExprNode) node.getChild(i)).generatePig(relation));
        }
        return args;
    }
}
