/*
 * Stores the build side of one hash join partition in memory and answers probes against it. insert
 * files each row's bytes under its hash and also in an insertion-ordered list. find looks in the
 * probe's bucket, decodes each candidate into a single reused tuple, tests the join predicate and
 * records matches. getNonMatched then walks the list for rows never recorded. All calls to find
 * must finish before getNonMatched gives the final unmatched set.
 */
package unity.operators;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;

/**
 * An in-memory hash table of the build rows of one partition of a hash join. Rows are stored in
 * their byte form by hash value; a probe returns the rows that satisfy the join predicate and
 * marks them matched, so the unmatched rows can be output for an outer join.
 */
public class HashBuffer implements Serializable
{
    private static final long serialVersionUID = 1L;

    private HashMap<Integer, ArrayList<byte[]>> table;
    /** Rows that have matched a probe row (compared by identity). */
    private HashMap<byte[], Boolean> matched;
    private ArrayList<byte[]> rows;
    private JoinPredicate pred;
    private Tuple buildTuple;

    /**
     * Creates the hash table.
     *
     * @param expectedRows expected number of rows
     * @param p join predicate: its input 1 is the build side, its input 2 the probe side
     * @param buildRel relation of the build rows
     */
    public HashBuffer(int expectedRows, JoinPredicate p, Relation buildRel)
    {
        // The map starts at twice the expected rows, with a minimum of 16.
        table = new HashMap<Integer, ArrayList<byte[]>>(Math.max(16, expectedRows * 2));
        matched = new HashMap<byte[], Boolean>();
        rows = new ArrayList<byte[]>(expectedRows);
        pred = p;
        buildTuple = new Tuple(buildRel);
    }

    /**
     * Adds a build row.
     *
     * @param hash hash of the row's join key
     * @param row the row's byte form (kept, not copied)
     */
    public void insert(int hash, byte[] row)
    {
        ArrayList<byte[]> bucket = table.get(hash);
        if (bucket == null)
            table.put(hash, bucket = new ArrayList<byte[]>(1));
        bucket.add(row);
        rows.add(row);
    }

    /**
     * Finds the build rows that join with a probe row, adds them to matches and marks them
     * matched.
     *
     * @param hash hash of the probe row's join key
     * @param probe the probe row
     * @param matches list the matching rows are added to
     * @throws SQLException if the predicate cannot be evaluated
     */
    public void find(int hash, Tuple probe, ArrayList<byte[]> matches) throws SQLException
    {
        ArrayList<byte[]> bucket = table.get(hash);
        if (bucket == null)
            return;
        for (byte[] row : bucket)
        {
            buildTuple.setBytes(row);
            // Rows in one bucket share only a hash value, so the predicate decides whether their
            // keys really join.
            if (pred.isEqual(buildTuple, probe))
            {
                matches.add(row);
                // Byte arrays use identity for equals and hashCode, so two build rows with the
                // same bytes are tracked separately. Marking a row a second time has no further
                // effect.
                matched.put(row, Boolean.TRUE);
            }
        }
    }

    /**
     * Adds the build rows that never matched a probe row to a list.
     *
     * @param out list the rows are added to
     */
    public void getNonMatched(ArrayList<byte[]> out)
    {
        // The list is walked instead of the buckets, so the unmatched rows come out in insertion
        // order.
        for (byte[] row : rows)
            if (!matched.containsKey(row))
                out.add(row);
    }
}
