/*
 * Holds one SQL dialect read from a Database element of the mapping file: its id, product name,
 * parent dialect id, and the data types it declares, kept by their type id. importXML must run
 * before the getters return anything but the defaults, which are 0, an empty name and no types.
 */
package unity.mapping;

import java.util.HashMap;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * An SQL dialect of the mapping file. A dialect inherits the function mappings and types of its
 * parent dialect; parent 0 ends the chain.
 */
public class Database {

    private int databaseId;
    private String productName = "";
    private int parentDialect;
    private HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();

    /**
     * Reads a Database element: databaseId, productName, parentDialect and UnityType elements.
     */
    public void importXML(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            String name = n.getNodeName();
            // Unknown elements are skipped. A non-numeric id makes Integer.parseInt throw
            // NumberFormatException.
            if (name.equals("databaseId")) databaseId = Integer.parseInt(CommonMethods.getName(n));
            else if (name.equals("productName")) productName = CommonMethods.getName(n);
            else if (name.equals("parentDialect")) parentDialect = Integer.parseInt(CommonMethods.getName(n));
            else if (name.equals("UnityType")) {
                TypeInfo t = new TypeInfo();
                t.importXML(n);
                // A later UnityType with the same id replaces the earlier one.
                types.put(t.getUnityId(), t);
            }
        }
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getProductName() {
        return productName;
    }

    public int getParentDialect() {
        return parentDialect;
    }

    /** Returns this dialect's type for the id, or null. */
    public TypeInfo getType(int unityId) {
        return types.get(unityId);
    }
}
