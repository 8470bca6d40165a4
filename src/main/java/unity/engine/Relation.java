/*
 * Describes the columns of a relation as an array of Attribute, which operators and tables use to
 * find a column by position, by name, by the object it refers to, or by the SQL text of an
 * expression node. mergeRelation builds the schema of combined inputs by appending one array to
 * another. The copy constructor gives an independent array over shared attributes. Properties are
 * created lazily on first set.
 */
package unity.engine;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;

import unity.query.LQNode;

/**
 * A relation: the ordered list of attributes that describes the rows an operator or a table
 * produces, plus a few named properties (such as the table "name").<P>
 *
 * The attribute array is kept as given, so attributes may be changed in place through the
 * relation and the array may hold null slots.
 */
public class Relation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Attribute[] attributes;
    /**
     * Null until setProperty is first called or a relation with properties is copied.
     */
    private HashMap<String, String> properties;

    /**
     * Creates a relation with no attributes.
     */
    public Relation()
    {
        attributes = new Attribute[0];
    }

    /**
     * Creates a relation over the given attribute array (kept, not copied).
     *
     * @param attrs attributes of the relation
     */
    public Relation(Attribute[] attrs)
    {
        attributes = attrs;
    }

    /**
     * Creates a copy of a relation. The copy has its own attribute array holding the same
     * attributes, and its own properties.
     *
     * @param r relation to copy
     */
    public Relation(Relation r)
    {
        // A null array in the source becomes an empty one; cloning the array means a later
        // setAttributes or mergeRelation on either relation leaves the other alone, though the
        // Attribute objects stay shared.
        attributes = r.attributes == null ? new Attribute[0] : r.attributes.clone();
        if (r.properties != null)
            properties = new HashMap<String, String>(r.properties);
    }

    /**
     * Appends the attributes of another relation to this one.
     *
     * @param r relation whose attributes are appended
     */
    public void mergeRelation(Relation r)
    {
        // A fresh array is built, so arrays obtained earlier from getAttributes keep the old
        // attributes. Example: merging 3 and 2 attributes gives 5, with the other relation's at
        // positions 3 and 4; a null array on either side counts as empty.
        int n = getNumAttributes(), m = r.getNumAttributes();
        Attribute[] merged = new Attribute[n + m];
        if (n > 0)
            System.arraycopy(attributes, 0, merged, 0, n);
        if (m > 0)
            System.arraycopy(r.attributes, 0, merged, n, m);
        attributes = merged;
    }

    /**
     * Returns the number of attribute slots (0 when the relation has no attributes).
     *
     * @return number of attributes
     */
    public int getNumAttributes()
    {
        return attributes == null ? 0 : attributes.length;
    }

    /**
     * Returns the attribute at a position.
     *
     * @param index position, starting at 0
     * @return the attribute (null for an empty slot)
     */
    public Attribute getAttribute(int index)
    {
        // There is no bounds or null check: an index out of range throws
        // ArrayIndexOutOfBoundsException, and a relation whose array was set to null throws
        // NullPointerException.
        return attributes[index];
    }

    /**
     * Returns the attribute array itself (not a copy).
     *
     * @return the attributes, possibly null
     */
    public Attribute[] getAttributes()
    {
        return attributes;
    }

    /**
     * Replaces the attribute array.
     *
     * @param attrs new attributes, null for none
     */
    public void setAttributes(Attribute[] attrs)
    {
        attributes = attrs;
    }

    /**
     * Returns the java.sql.Types code of the attribute at a position.
     *
     * @param index position, starting at 0
     * @return type of the attribute
     */
    public int getAttributeType(int index)
    {
        // Also throws NullPointerException for an empty slot.
        return attributes[index].getType();
    }

    /**
     * Finds the attribute whose reference is the given object.
     *
     * @param reference referenced object (compared by identity)
     * @return its position, or -1 if no attribute references it
     */
    public int getAttributeIndex(Object reference)
    {
        // Compared with ==, so an equal but distinct object does not match; the first match wins
        // and null slots are skipped.
        for (int i = 0; i < getNumAttributes(); i++)
            if (attributes[i] != null && attributes[i].getReference() == reference)
                return i;
        return -1;
    }

    /**
     * Finds an attribute by name, ignoring case.
     *
     * @param name attribute name
     * @return its position, or -1 if there is no attribute of that name
     */
    public int getAttributeIndexByName(String name)
    {
        // name must not be null; the first attribute whose name matches regardless of case is
        // returned.
        for (int i = 0; i < getNumAttributes(); i++)
            if (attributes[i] != null && name.equalsIgnoreCase(attributes[i].getName()))
                return i;
        return -1;
    }

    /**
     * Finds the attribute computed by the expression whose SQL text is given: the attribute whose
     * reference is a query node generating that SQL.
     *
     * @param sql SQL text of the expression
     * @return its position, or -1 if no attribute holds that expression
     */
    public int getAttributeIndexByReferenceString(String sql)
    {
        for (int i = 0; i < getNumAttributes(); i++)
        {
            Object ref = attributes[i] == null ? null : attributes[i].getReference();
            // Only references that are LQNode count, and generateSQL is called on each in turn
            // until one produces exactly the given text.
            if (ref instanceof LQNode && sql.equals(((LQNode) ref).generateSQL()))
                return i;
        }
        return -1;
    }

    /**
     * Replaces the attributes of a relation with one attribute per name, in the collection's order.
     * The attributes have no type yet (java.sql.Types.NULL), so the first values seen set it.
     *
     * @param r relation to change
     * @param names attribute names
     */
    public static void createRelationNoTypes(Relation r, Collection<String> names)
    {
        Attribute[] attrs = new Attribute[names.size()];
        int i = 0;
        for (String name : names)
            attrs[i++] = new Attribute(name, Types.NULL, 0);
        r.setAttributes(attrs);
    }

    /**
     * Sets a named property of the relation.
     *
     * @param key property name
     * @param value property value
     */
    public void setProperty(String key, String value)
    {
        // The map is created on first use, so a relation that never gets a property carries no
        // map.
        if (properties == null)
            properties = new HashMap<String, String>();
        properties.put(key, value);
    }

    /**
     * Returns a named property of the relation.
     *
     * @param key property name
     * @return its value, or null if not set
     */
    public String getProperty(String key)
    {
        return properties == null ? null : properties.get(key);
    }
}
