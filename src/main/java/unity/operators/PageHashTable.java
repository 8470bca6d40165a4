/*
 * Buffers one side of a hash join in numPartitions buckets, choosing each row's bucket from its
 * hash, while a byte budget decides what stays in memory. Callers insert rows until insert reports
 * the budget is exceeded, then purge a partition to spill it. From then on that partition's rows
 * go straight to its temporary file, and memUsed tracks only bytes still in memory. After the
 * input ends, close(2) flushes the spill files so they can be read back, and buildHashTable turns
 * each partition still in memory into a HashBuffer that probeHashTable searches. clear releases
 * everything at the end.
 */
package unity.operators;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.util.HashFunc;

/**
 * The rows of one hash join input, split into partitions by hash value. A partition is held in
 * memory until it is frozen; a frozen partition is written to a temporary file, and rows added to
 * it later go to the file. Each row in a file is its 4-byte length followed by the tuple's byte
 * form, as Tuple.read reads it.
 */
public class PageHashTable implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int numPartitions;
    /**
     * Budget for in-memory row bytes. It is only compared against; insert never refuses a row
     * because of it.
     */
    private long memBytes;
    /**
     * Sum of the byte lengths of the rows held in the rows lists; rows of frozen partitions are
     * not counted.
     */
    private long memUsed;
    private Relation rel;
    private Operator owner;
    private String name;

    /** In-memory rows of each partition (byte form) and their hash values. */
    private ArrayList<byte[]>[] rows;
    /**
     * Parallel to rows: entry i of both lists belongs to the same row, which is how buildHashTable
     * pairs them by index.
     */
    private ArrayList<Integer>[] hashes;
    private HashBuffer[] hashTables;
    /**
     * Rows per partition, including those written to disk; getTuples returns this.
     */
    private int[] counts;
    /**
     * True once a partition has a spill file; insert then writes the row instead of buffering it.
     */
    private boolean[] frozen;
    private File[] files;
    /**
     * Open writers of the spill files, null once closed; transient, so they are not serialized
     * with the table.
     */
    private transient DataOutputStream[] outs;

    /**
     * Creates the partitions.
     *
     * @param numPartitions number of partitions
     * @param memBytes memory quota of the in-memory partitions in bytes
     * @param rel relation of the rows
     * @param owner operator the I/O is counted for
     * @param name name used in the temporary file names
     */
    @SuppressWarnings("unchecked")
    public PageHashTable(int numPartitions, long memBytes, Relation rel, Operator owner, String name)
    {
        this.numPartitions = numPartitions;
        this.memBytes = memBytes;
        this.rel = rel;
        this.owner = owner;
        this.name = name;
        rows = new ArrayList[numPartitions];
        hashes = new ArrayList[numPartitions];
        for (int i = 0; i < numPartitions; i++)
        {
            rows[i] = new ArrayList<byte[]>();
            hashes[i] = new ArrayList<Integer>();
        }
        hashTables = new HashBuffer[numPartitions];
        counts = new int[numPartitions];
        frozen = new boolean[numPartitions];
        files = new File[numPartitions];
        outs = new DataOutputStream[numPartitions];
    }

    /**
     * Adds a row to the partition of its hash value. The row is always stored; false tells the
     * caller that the memory quota is exceeded and a partition should be frozen.
     *
     * @param hash hash of the row's join key
     * @param t the row
     * @return false if the in-memory rows now exceed the memory quota
     * @throws SQLException if the row cannot be encoded or written
     */
    public boolean insert(int hash, Tuple t) throws SQLException
    {
        // The partition depends only on the hash and the partition count, so rows with equal
        // hashes always land in the same partition.
        int p = HashFunc.getPartition(hash, numPartitions);
        byte[] b = t.getBytes();
        // Counted before the branch, so the total covers both buffered and spilled rows.
        counts[p]++;
        if (frozen[p])
        {
            write(p, b);
            return true;
        }
        rows[p].add(b);
        hashes[p].add(hash);
        memUsed += b.length;
        // Example: with a 1000-byte quota and 950 bytes used, an 80-byte row brings memUsed to
        // 1030. The call returns false, yet the row is kept.
        return memUsed <= memBytes;
    }

    /**
     * Freezes a partition: its in-memory rows are written to its file, and later rows of the
     * partition go to the file.
     *
     * @param partition partition number
     * @throws SQLException if the file cannot be written
     */
    public void purge(int partition) throws SQLException
    {
        // Opens the file before anything is written. On a partition that is already frozen this
        // does nothing, and the existing stream is reused.
        initPartition(partition, 2);
        for (byte[] b : rows[partition])
        {
            write(partition, b);
            // Each spilled row comes off the memory total, so later insert results reflect the
            // freed space.
            memUsed -= b.length;
        }
        // Fresh empty lists drop the references to the rows just written.
        rows[partition] = new ArrayList<byte[]>();
        hashes[partition] = new ArrayList<Integer>();
    }

    /**
     * Sets up a partition. Mode 2 puts the partition on disk: it is frozen and its file is opened
     * for writing.
     *
     * @param partition partition number
     * @param mode 2 for an on-disk partition
     * @throws SQLException if the file cannot be created
     */
    public void initPartition(int partition, int mode) throws SQLException
    {
        // Any mode other than 2 is ignored. A partition that is already frozen keeps its first
        // file, so a second call never truncates rows already written.
        if (mode != 2 || frozen[partition])
            return;
        try
        {
            files[partition] = File.createTempFile(name + "_" + partition + "_", ".tmp");
            // The file is removed when the JVM exits, even if clear is never called.
            files[partition].deleteOnExit();
            outs[partition] = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(files[partition])));
            // Set only after the stream exists, so a failed file creation leaves the partition in
            // memory.
            frozen[partition] = true;
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    private void write(int p, byte[] b) throws SQLException
    {
        try
        {
            // writeInt writes 4 bytes, which is why 4 is added to the I/O count below; e.g. a
            // 60-byte row counts as 64 bytes.
            outs[p].writeInt(b.length);
            outs[p].write(b);
            owner.incrementIOBytes(b.length + 4);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Closes the partition files. Mode 2 closes the files of the on-disk partitions, so they can
     * be read.
     *
     * @param mode 2 for the on-disk partitions
     * @throws SQLException if a file cannot be closed
     */
    public void close(int mode) throws SQLException
    {
        if (mode != 2)
            return;
        try
        {
            for (int i = 0; i < numPartitions; i++)
                if (outs[i] != null)
                {
                    // Closing the buffered stream flushes it, so the file holds every written row
                    // before it is read.
                    outs[i].close();
                    // Nulling the slot makes later calls, including the one from clear, skip this
                    // file.
                    outs[i] = null;
                }
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Builds the in-memory hash table of a partition that is not frozen.
     *
     * @param partition partition number
     * @param pred join predicate (its input 1 is the side of these rows)
     */
    public void buildHashTable(int partition, JoinPredicate pred)
    {
        // A frozen partition holds no rows in memory, so it gets no hash table, and probeHashTable
        // adds nothing for it.
        if (frozen[partition])
            return;
        // The table is sized by the number of buffered rows; pred and rel are passed along for
        // HashBuffer's key matching.
        HashBuffer hb = new HashBuffer(rows[partition].size(), pred, rel);
        for (int i = 0; i < rows[partition].size(); i++)
            hb.insert(hashes[partition].get(i), rows[partition].get(i));
        hashTables[partition] = hb;
        // The rows now live in the hash table, so the lists are replaced to drop the second set of
        // references.
        rows[partition] = new ArrayList<byte[]>();
        hashes[partition] = new ArrayList<Integer>();
    }

    /**
     * Finds the rows of an in-memory partition that join with a probe row (see HashBuffer.find).
     *
     * @param partition partition number
     * @param hash hash of the probe row's join key
     * @param probe the probe row
     * @param matches list the matching rows are added to
     * @throws SQLException if the predicate cannot be evaluated
     */
    public void probeHashTable(int partition, int hash, Tuple probe, ArrayList<byte[]> matches)
            throws SQLException
    {
        // A partition with no built table adds no matches and leaves the list unchanged.
        if (hashTables[partition] != null)
            hashTables[partition].find(hash, probe, matches);
    }

    /**
     * Returns the hash table of an in-memory partition.
     *
     * @param partition partition number
     * @return its hash table, or null if none was built
     */
    public HashBuffer getHashTable(int partition)
    {
        return hashTables[partition];
    }

    /**
     * Returns the number of rows of a partition.
     *
     * @param partition partition number
     * @return number of rows
     */
    public int getTuples(int partition)
    {
        return counts[partition];
    }

    /**
     * Returns the file name of an on-disk partition.
     *
     * @param partition partition number
     * @return the file's path, or null if the partition is in memory
     */
    public String getFileName(int partition)
    {
        return files[partition] == null ? null : files[partition].getPath();
    }

    /**
     * Frees the rows and deletes the partition files. It may be called more than once.
     *
     * @throws SQLException if a file cannot be closed
     */
    public void clear() throws SQLException
    {
        // Closes the writers first, so the delete calls act on closed files.
        close(2);
        for (int i = 0; i < numPartitions; i++)
        {
            rows[i].clear();
            hashes[i].clear();
            hashTables[i] = null;
            if (files[i] != null)
                files[i].delete();
        }
        // Reset because every in-memory row was just dropped.
        memUsed = 0;
    }
}
