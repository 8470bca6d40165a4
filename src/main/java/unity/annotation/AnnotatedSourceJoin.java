/*
 * A join recorded by table and key names, as SAXHandler reads it from a JOIN element. It has
 * fields for the resolved SourceKey objects on each side. fromKey and toKey are null until
 * setFromKey and setToKey are called.
 */
package unity.annotation;

/**
 * A join of an annotated source, linked to the key objects it joins.
 */
public class AnnotatedSourceJoin extends SourceJoin {

    private static final long serialVersionUID = 1L;

    protected SourceKey fromKey;
    protected SourceKey toKey;

    /**
     * Creates a join from the key fromKeyName of fromTableName to the key toKeyName of toTableName.
     */
    public AnnotatedSourceJoin(String fromTableName, String fromKeyName, String toTableName, String toKeyName) {
        super(fromTableName, fromKeyName, toTableName, toKeyName);
    }

    public String getFromTableName() { return fromTableName; }
    public String getFromKeyName() { return fromKeyName; }
    public String getToKeyName() { return toKeyName; }
    public void setFromKey(SourceKey fromKey) { this.fromKey = fromKey; }
    public void setToKey(SourceKey toKey) { this.toKey = toKey; }
}
