/*
 * Describes one function of the virtual database as read from a Function element: its name,
 * numeric id, argument count, return type code and SQL template. importXML fills the fields from
 * the child elements and ignores any others. getKey gives the name in upper case, so names that
 * differ only in case share a key.
 */
package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * A function of the virtual database, from the mapping file. Its key is the upper-case name; a
 * name such as SUBSTRING-3 is the function for that number of arguments.
 */
public class GlobalFunction {

    private String name = "";
    private int unityId;
    private int numParameters;
    private int returnType;
    private String exprText = "";

    /**
     * Reads a Function element: name, unityId, numParameters, returnType (a java.sql.Types code,
     * 100 for a number) and exprText (the SQL template, see DatabaseFunction.generate).
     */
    public void importXML(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            String tag = n.getNodeName();
            // Elements absent from the node leave the defaults: an empty name and template, and 0
            // for the numbers. A non-numeric number element makes Integer.parseInt throw.
            if (tag.equals("name")) name = CommonMethods.getName(n);
            else if (tag.equals("unityId")) unityId = Integer.parseInt(CommonMethods.getName(n));
            else if (tag.equals("numParameters")) numParameters = Integer.parseInt(CommonMethods.getName(n));
            else if (tag.equals("returnType")) returnType = Integer.parseInt(CommonMethods.getName(n));
            else if (tag.equals("exprText")) exprText = n.getTextContent();
        }
    }

    public String getKey() {
        return name.toUpperCase();
    }

    public int getUnityId() {
        return unityId;
    }

    public String getExprText() {
        return exprText;
    }

    public int getNumParameters() {
        return numParameters;
    }

    public int getReturnType() {
        return returnType;
    }
}
