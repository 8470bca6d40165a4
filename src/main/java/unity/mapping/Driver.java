/*
 * Holds the name of one JDBC driver read from a Driver element of the mapping file. The name stays
 * empty if there is no name child, and a later name child replaces an earlier one.
 */
package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * A JDBC driver of the mapping file, by name.
 */
public class Driver {

    private String name = "";

    /**
     * Reads a Driver element: its name.
     */
    public void importXML(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("name")) name = CommonMethods.getName(n);
        }
    }

    public String getName() {
        return name;
    }
}
