/*
 * Renders an insert's columns and values as one MERGE statement matched on the table's primary
 * key, reusing the fields and values lists inherited from LQInsertNode.
 */
package unity.query;

import unity.annotation.SourceKey;

/**
 * UPSERT INTO a table: inserts the row, or updates the row with the same primary key. It is sent
 * to the table's database as a standard MERGE of the values on the primary key.
 */
public class LQUpsertNode extends LQInsertNode {
    private static final long serialVersionUID = 1L;

    /**
     * @return MERGE INTO t USING (VALUES (...)) AS v (c1, c2) ON t.k = v.k WHEN MATCHED THEN
     *         UPDATE SET c2 = v.c2 WHEN NOT MATCHED THEN INSERT (c1, c2) VALUES (v.c1, v.c2)
     */
    public String generateSQL() {
        SourceKey key = getSourceTable().getTable().getPrimaryKey();
        StringBuilder vals = new StringBuilder(), cols = new StringBuilder(), ins = new StringBuilder();
        StringBuilder on = new StringBuilder(), set = new StringBuilder();

        // Each column goes into the ON match if it is part of the primary key, otherwise into SET;
        // columns (id, name) with key id give ON t.id = v.id and SET name = v.name. Without a key
        // every column goes to SET.
        for (int i = 0; i < fields.size(); i++) {
            String c = columnName(fields.get(i)), sep = (i > 0) ? ", " : "";
            vals.append(sep).append(values.get(i).generateSQL());
            cols.append(sep).append(c);
            ins.append(sep).append("v.").append(c);
            if (key != null && key.containsField(fields.get(i).getField())) {
                on.append(on.length() > 0 ? " AND " : "").append("t.").append(c).append(" = v.").append(c);
            } else {
                set.append(set.length() > 0 ? ", " : "").append(c).append(" = v.").append(c);
            }
        }

        // When every column is a key column there is nothing to update, so the WHEN MATCHED branch
        // is left out.
        return "MERGE INTO " + getSourceTable().getTable().getFullSQLTableName() + " t USING (VALUES (" + vals
            + ")) AS v (" + cols + ") ON " + on + (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
            + " WHEN NOT MATCHED THEN INSERT (" + cols + ") VALUES (" + ins + ")";
    }
}
