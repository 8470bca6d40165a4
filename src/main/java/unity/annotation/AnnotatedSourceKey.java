/*
 * A table key as SAXHandler builds it for PRIMARYKEY and CANDIDATEKEY elements; its type is the
 * keyType read from the file, or the element's default when keyType is absent.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A key of an annotated source table; its fields are AnnotatedSourceFields.
 */
public class AnnotatedSourceKey extends SourceKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a key of the given type (SourceKey.PRIMARY_KEY, CANDIDATE_KEY) on the fields.
     */
    public AnnotatedSourceKey(ArrayList<SourceField> fields, int keyType, String name) {
        super(fields, keyType, name);
    }
}
