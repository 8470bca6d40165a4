/*
 * Small helpers shared by the XML readers and writers. element and properties build the lines of
 * the files, escaping text with exportString, and getName reads an element's trimmed text. findKey
 * looks up an entry in a name-keyed map by its literal key or its idHashKey. Failing that, it
 * compares the key with the idHashKey of each entry's name, plain or delimited.
 */
package unity.annotation;

import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Node;

import unity.util.StringFunc;

/**
 * Methods shared by the readers and writers of the sources, schema and mapping files.
 */
public class CommonMethods {

    /**
     * Returns the trimmed text content of an element, or "" if it has none.
     */
    public static String getName(Node node) {
        String text = node.getTextContent();
        // getTextContent is null for document and doctype nodes, which this turns into "".
        return text == null ? "" : text.trim();
    }

    /**
     * Escapes text for an XML element or attribute value. Null is written as "".
     */
    public static String exportString(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Quotes and apostrophes are escaped too, so the result can also sit inside an
                // attribute value, as properties uses it for names.
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the map key of the entry with the given name or key, or null. A key matches an entry
     * stored under it, or one whose name has that key plain or quoted.
     */
    static <T> String findKey(Map<String, T> map, String name, Function<T, String> nameOf) {
        // The cheap lookups come first. The scan below runs only when neither the name nor its
        // idHashKey is a map key, and it returns the first match in the map's iteration order.
        if (map.containsKey(name)) return name;
        String key = StringFunc.idHashKey(new String[]{name});
        if (map.containsKey(key)) return key;
        for (Map.Entry<String, T> e : map.entrySet()) {
            String n = nameOf.apply(e.getValue());
            // Entries whose name function gives null are skipped; comparing with the delimited
            // form as well covers names that match only once quoted.
            if (n != null && (key.equals(StringFunc.idHashKey(new String[]{n})) || key.equals(StringFunc.idHashKey(new String[]{StringFunc.delimitName(n)}))))
                return e.getKey();
        }
        return null;
    }

    /**
     * Returns one line with the element holding the escaped value, or "" for a null value.
     */
    static String element(String indent, String name, Object value) {
        // A null value yields nothing, which is how exportXML leaves unset settings out.
        if (value == null) return "";
        return indent + "<" + name + ">" + exportString(value.toString()) + "</" + name + ">\n";
    }

    /**
     * Returns the property elements of a property map.
     */
    static String properties(String indent, java.util.Map<String, Object> properties) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Object> e : properties.entrySet())
            sb.append(indent + "<property name=\"" + exportString(e.getKey()) + "\">" + exportString(String.valueOf(e.getValue())) + "</property>\n");
        return sb.toString();
    }
}
