/*
 * Holds the id of one data type read from a UnityType element; Database keys its types by this id,
 * which stays 0 if the element has no unityId child.
 */
package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * A data type of the mapping file, in general or for one database dialect, by its id (a
 * java.sql.Types code).
 */
public class TypeInfo {

    private int unityId;

    /**
     * Reads a UnityType element: its unityId.
     */
    public void importXML(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("unityId")) unityId = Integer.parseInt(CommonMethods.getName(n));
        }
    }

    public int getUnityId() {
        return unityId;
    }
}
