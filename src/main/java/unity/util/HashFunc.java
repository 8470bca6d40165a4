/*
 * Maps a hash value to a hash-join partition.
 */
package unity.util;

/**
 * Hash helpers of the hash join.
 */
public class HashFunc
{
    /**
     * Returns the partition a hash value belongs to. The hash is mixed first, so values that
     * differ only in their high bits (or are multiples of numPartitions) still spread out.
     *
     * @param hash hash value (may be negative)
     * @param numPartitions number of partitions
     * @return partition number from 0 to numPartitions-1
     */
    public static int getPartition(int hash, int numPartitions)
    {
        // The multiply moves low-bit differences upward; the XOR with h >>> 16 folds the high bits
        // back down.
        int h = hash * 0x9E3779B9;
        // floorMod, unlike %, never returns a negative partition.
        return Math.floorMod(h ^ (h >>> 16), numPartitions);
    }
}
