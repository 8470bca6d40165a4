package unity.query;

/**
 * UPSERT INTO a table: inserts the row, or updates the row with the same key. It is sent to the
 * table's database as MERGE INTO with the columns and values.
 */
public class LQUpsertNode extends LQInsertNode {
    private static final long serialVersionUID = 1L;

    /** @return MERGE INTO */
    protected String getKeyword() {
        return "MERGE INTO ";
    }
}
