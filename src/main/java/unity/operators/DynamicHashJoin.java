package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.util.HashFunc;

/**
 * A dynamic hash join.  The inner input is partitioned into hash tables
 * held in memory; when memory runs out partitions are frozen and written
 * to disk.  Rows of the outer input that hash to an in-memory partition
 * are joined immediately, the others are written to disk and the frozen
 * partitions are joined in a second pass.<P>
 * 
 * The constructor creates the output relation based on the two input
 * relations.  The inner is first and the outer second in the output
 * relation.<P>
 * 
 * It is assumed every tuple has the same schema.<P>
 * 
 * <I>Usage:</I> The inner and outer operator are set.  An output relation
 * and memory size is set.  Initialization must be called before
 * execution and the close method must be called when execution is
 * terminated.<P>
 */

public class DynamicHashJoin extends Operator {

  private static final long serialVersionUID = 1L;

  /**
   * Passed to both PageHashTables and used with HashFunc.getPartition when routing outer rows.
   */
  private int numPartitions = 31;

  // join information:  left outer = right joined, right outer = left joined
  private JoinPredicate pred;
  private Relation inner, outer;
  private boolean isLeftOuterJoin, isRightOuterJoin;
  private Tuple nullLeftTuple; // stored null values for left join outputs.
  private Tuple nullRightTuple; // stored null values for right join output
  
  /**
   *  Holds all the information on the first pass through the first input
   *  table.
   */
  private PageHashTable innerHashTable;
  /**
   * Partitions 0 to frozen-1 are on disk and partitions frozen to numPartitions-1 are in memory.
   * purge only ever increments this value.
   */
  private int frozen;  // number of partitions that are frozen.

    /** Holds all the information on the first pass through the second
   *  input table.
   */
  private PageHashTable outerHashTable;

  /** If the output is coming from files created in the first pass or
   * the output is coming from the hash joins created in the first pass.
   */
  private boolean processingFrozen;

  /** The partition currently being processed */
  private int partitionNum;

  /** Output is from second file that will match the hashBuffer */
  private boolean processingProbe;

  /** Holds all the rows that match a previous set */
  private ArrayList<byte[]> matches;

  /** Used to track the current location in the array */
  private int curLoc;

  /** Used for the probe input into the hash table */
  private Tuple probeTuple;

  /** Tuple in the hash table  */
  private Tuple buildTuple;

  /** If the unmatched rows of the in-memory hash tables have been output
      for a left outer join. */  
  private boolean clearedHashTable;

  /** Reads in the probe tuples */
  private BufferedInputStream probeFile;

  /** Is the second or first input used to build the hashTable 
   *  Only used in the 2nd phase of processing. */
  private boolean leftBuild;
  /** Stores the tuples corresponding to the probeTuple.  */
  private HashBuffer hashTable;

  /** True if the probe input of the current partition is complete */
  private boolean partitionInputDone;

  /** True if the join is complete. */
  private boolean joinComplete;

  /**
   * Creates the join.
   *
   * @param operators	The input operators to this operator.
   * @param pred	The join predicates to apply.
   * @param memorySize The memory quota in bytes the hash join can consume.
   * @param isLeftOuterJoin True if this is a left outer join.
   * @param isRightOuterJoin True if this is a right outer join.
   * @param queryNode The query node of this operator.
   */
  public DynamicHashJoin(Operator[] operators, JoinPredicate pred,
      long memorySize, boolean isLeftOuterJoin, boolean isRightOuterJoin,
      LQNode queryNode) {
    super(operators, memorySize);
    this.pred = pred;
    this.matches = new ArrayList<byte[]>();
    this.queryNode = queryNode;
    // assume left input is first and right outer is second.
    inner = input[0].getOutputRelation();
    outer = input[1].getOutputRelation();
    // Output columns are all inner attributes followed by all outer attributes, so outputJoinTuple
    // must always receive the inner-side tuple first.
    Relation joinedRelation = new Relation(inner);
    joinedRelation.mergeRelation(outer);
    setOutputRelation(joinedRelation);

    this.isLeftOuterJoin = isLeftOuterJoin;
    this.isRightOuterJoin = isRightOuterJoin;

    // Each null tuple is built once, and its bytes are reused as the partner of every unmatched
    // row.
    if (isLeftOuterJoin) { // create a null tuple for right table
      Object nullValues[] = new Object[outer.getNumAttributes()];
      Arrays.fill(nullValues, null);
      nullRightTuple = new Tuple(nullValues, outer);
    }
    if (isRightOuterJoin) { // create a null tuple for left table
      Object nullValues[] = new Object[inner.getNumAttributes()];
      Arrays.fill(nullValues, null);
      nullLeftTuple = new Tuple(nullValues, inner);
    }
  }

  /** Called to start processing the rows */
  public void init() throws SQLException {

    input[0].init();
    innerHashTable = new PageHashTable(numPartitions, MEMORY_SIZE_IN_BYTES, 
           input[0].getOutputRelation(), this, "inner_" + hashCode());
    frozen = 0;
    // The inner is fully partitioned first, because setting up the outer hash table depends on the
    // final value of frozen.
    partitionInner(input[0]);

    // There are currently no non-frozen partitions, thus the mem size is 0
    outerHashTable = new PageHashTable(numPartitions, 0, 
          input[1].getOutputRelation(), this, "outer_" + hashCode());
    input[1].init();
    // Only frozen partitions get an outer partition, since only their outer rows are deferred.
    for (int i = 0; i < frozen; i++)
      outerHashTable.initPartition(i, 2);

    processingFrozen = false;
    leftBuild = true;
    // In the first pass the outer is always the probe side and the inner the build side, hence
    // leftBuild is true.
    probeTuple = new Tuple(this.outer);
    buildTuple = new Tuple(this.inner);
    clearedHashTable = false;
    joinComplete = false;
  }

  /** Called when execution is complete */
  public void close() throws SQLException {

    super.close();
    if (UnityDriver.DEBUG)
      System.out.println("Operation: " + this.toString() +
         " Rows output: " + rowsOut + " IO bytes: " + IOBytes);
    cleanup();
  }

  /**
   * Returns the next tuple.
   *
   *@param tuple	Tuple to place result in.
   */
  public boolean next(Tuple tuple) throws SQLException {

    if (joinComplete) return false;	

    nextRow:
    while (true) {

      // Emits the buffered matches one per call. curLoc counts those already returned, and the
      // buffer is cleared once curLoc reaches matches.size().
      if (processingProbe) { // read directly from the hashBuffer
        if (curLoc == matches.size()) { // end of this probe
          processingProbe = false;
          matches.clear();
          continue;
        }
        curLoc++;
        incrementRowsOut();
        // When leftBuild is true, buildTuple holds an inner row and goes left. Otherwise the probe
        // row is the inner one and goes left.
        if (leftBuild) {
          buildTuple.setBytes(matches.get(curLoc-1));
          return outputJoinTuple(buildTuple, probeTuple, tuple);
        } else {
          buildTuple.setBytes(matches.get(curLoc-1));
          return outputJoinTuple(probeTuple, buildTuple,  tuple);
        }
      }

      // Second pass over frozen partitions. setupPartition loaded the smaller side into hashTable,
      // and the other side is streamed from probeFile.
      if (processingFrozen) {
        if (!partitionInputDone) {
          while (probeTuple.read(probeFile)) {
            // Probe rows come from the side not built: outer rows when leftBuild is true, inner
            // rows otherwise.
            int hashKey;
            // match the rows with the hashBuffer
            if (leftBuild)	hashKey = pred.getHashKeyInput2(probeTuple);
            else		hashKey = pred.getHashKeyInput1(probeTuple);

            hashTable.find(hashKey, probeTuple, matches);

            // With leftBuild false the probe rows are inner, so a left outer join pads an
            // unmatched one with the null right tuple. With leftBuild true they are outer, so a
            // right outer join pads with the null left tuple.
            if ((isLeftOuterJoin && leftBuild==false) && (matches.size()==0))
              // rows still match so output the inner rows with a null list
              // of outer rows
              matches.add(nullRightTuple.getBytes());
            else if (isRightOuterJoin && leftBuild==true && matches.size()==0)
              // add inner left rows for rows that did not match outer
              matches.add(nullLeftTuple.getBytes());
            curLoc = 0;
            processingProbe = true;
            if (matches.size() > 0) continue nextRow;
          }
          try { FileManager.closeFile(probeFile);
          } catch (IOException ex) { }  // no error for closing

          curLoc = 0;
          matches.clear();

          // Unmatched build rows are only known once the whole probe file is read. probeFile is
          // nulled so setupPartition does not close it again. partitionInputDone makes the next
          // pass move to the next partition instead of reading again.
          if (isLeftOuterJoin && leftBuild) {// get all the left inner rows
            hashTable.getNonMatched(matches);
            processingProbe = true;
            probeTuple = nullRightTuple;
            probeFile = null;
            partitionInputDone = true;
            continue;
          } else if (isRightOuterJoin && leftBuild==false) {
            // get all the remaining outer rows                           
            hashTable.getNonMatched(matches);
            processingProbe = true;
            probeTuple = nullLeftTuple;
            probeFile = null;
            partitionInputDone = true;
            continue;
          }
        }

        // done with this partition so setup the next partition
        partitionNum++;
        // setupPartition skips partitions that cannot produce output; false means none remain.
        if (setupPartition() == false) {
          joinComplete = true;
          cleanup();
          return false;
        }
        continue;
      }

      // still reading in rows and processing them.
      while (input[1].next(probeTuple)) {// read until a match is found
        // First pass: rows of in-memory partitions are joined at once, and the others are
        // deferred.
        int h = pred.getHashKeyInput2(probeTuple);
        // A status of 1 marks a null tuple, which can match nothing. It is output only for a right
        // outer join, paired with the null left tuple, and is otherwise dropped.
        if (probeTuple.getStatus() == 1) { // null tuple
          if (isRightOuterJoin) {
            curLoc = 0;
            processingProbe = true;
            matches.add(nullLeftTuple.getBytes());
            continue nextRow;
          }
          continue;
        }
        int part = HashFunc.getPartition(h, numPartitions);
        // This partition's inner rows are on disk, so the outer row is written out and joined in
        // the second pass.
        if (part < frozen)// write to the frozen partition 
          outerHashTable.insert(h, probeTuple);
        else { // control is returned each time a partition is filled.
          innerHashTable.probeHashTable(part, h, probeTuple, matches);
          if (isRightOuterJoin && matches.size() == 0)
            matches.add(nullLeftTuple.getBytes());
          if (matches.size() > 0) {
            curLoc = 0;
            processingProbe = true;
            continue nextRow;
          }
          // there were no matching row, continue
        }
      }
      // Unmatched inner rows are only known once the outer input is exhausted. clearedHashTable
      // makes this run once. Frozen partitions are left to setupPartition.
      if (isLeftOuterJoin && clearedHashTable == false) {
        matches.clear();
        // output all the un-matched rows of the first file
        for (int i = frozen; i < numPartitions; i++) {
          HashBuffer partitionTable = innerHashTable.getHashTable(i);
          if (partitionTable != null) partitionTable.getNonMatched(matches);
        }
        processingProbe = true;
        probeTuple = nullRightTuple;
        clearedHashTable = true;
        curLoc = 0;
        continue;
      }
      // Outer partition files are closed before the second pass reopens them for reading.
      input[1].close();	// Done processing rows so close the output
      outerHashTable.close(2); // close any open files

      processingFrozen = true; // start processing the rows from the files
      partitionNum = 0;		// start with partition 0

      if (setupPartition() == false) {
        cleanup();
        joinComplete = true;
        return false;
      }
    }
  }

  /**
   * Partitions the inner input into the inner hash table, freezing
   * partitions when memory runs out, and then builds the in-memory hash
   * tables of the partitions that are not frozen.
   *
   *@param input The input operator.
   */
  private void partitionInner(Operator input) throws SQLException {

    Tuple tuple = new Tuple();
    int hashKey;
    while (input.next(tuple)) {
      hashKey = pred.getHashKeyInput1(tuple);
      // if tuple is null then attribute not created in outer row
      if (tuple.getStatus() == 1) {
        // For a left outer join a null inner tuple is kept, under key 0, so it is still output
        // with a null right side. Otherwise it is dropped.
        if (isLeftOuterJoin) hashKey = 0;
        else continue;
      }
      // insert returns false when the memory quota is full; purge then freezes the next partition.
      if (innerHashTable.insert(hashKey, tuple) == false)
        purge(); // open up space by purging.
    }
    input.close();
    // Frozen partition files are closed so they can be reopened for reading. Hash tables are built
    // only for partitions still in memory.
    innerHashTable.close(2);

    // build all the in-memory hash tables.
    for (int i = frozen; i < numPartitions; i++)
      innerHashTable.buildHashTable(i, pred);
  }

  /*************************** setupPartition ******************************
   * Finds a partition and sets up the needed data structures to process
   * either the inner or outer rows. If the input rows for a partition do not
   * trigger any output the partition is skipped and the next partition is
   * checked.
   */
  private boolean setupPartition() throws SQLException {

    BufferedInputStream buildFile = null;
    // The previous partition's probe file may still be open.
    if (probeFile != null) { // close the opened output file
      try { FileManager.closeFile(probeFile);
      } catch (IOException e)
      { throw new SQLException(e.getMessage());
      }
    }

    while (partitionNum < frozen) {
      // if there are no rows in one of the files, check the next file
      int innerTupleNum = innerHashTable.getTuples(partitionNum);
      int outerTupleNum = outerHashTable.getTuples(partitionNum);

      // A partition is set up only if it can produce output. For example, 0 inner and 40 outer
      // rows are skipped unless this is a right outer join.
      if ((innerTupleNum > 0 && outerTupleNum > 0) || 
          (innerTupleNum > 0 && isLeftOuterJoin) ||
          (outerTupleNum > 0 && isRightOuterJoin)) {
        partitionInputDone = false;
        // Determine which of the two files to process.
        int bufferSize;
        Relation buildRel;

        try {
          // The side with fewer rows is loaded into memory, and a tie loads the inner. For
          // example, 500 inner and 200 outer rows build the outer and probe with the inner, so
          // leftBuild is false.
          if (outerTupleNum < innerTupleNum) {
            // open the file into the hashTable
            buildFile = FileManager.openInputFile(
                outerHashTable.getFileName(partitionNum));
            probeFile = FileManager.openInputFile(
                innerHashTable.getFileName(partitionNum));
            leftBuild = false;
            buildRel = outer;
            bufferSize = outerTupleNum;
          } else {
            probeFile = FileManager.openInputFile(
                outerHashTable.getFileName(partitionNum));
            buildFile = FileManager.openInputFile(
                innerHashTable.getFileName(partitionNum));
            leftBuild = true;
            buildRel = inner;
            bufferSize = innerTupleNum;
          }
        } catch (Exception ex) {
          try { if (buildFile != null) FileManager.closeFile(buildFile);
            FileManager.closeFile(probeFile); }
          catch (Exception ee) { throw new SQLException(ee); }
          throw new SQLException(ex);
        }
        JoinPredicate p = pred;
        // When the outer is the build side, the predicate's inputs are swapped for the HashBuffer.
        if (leftBuild == false) p = pred.inversePredicate();// New Predicate

        // load the file
        hashTable = new HashBuffer(bufferSize, p, buildRel);
        Tuple tuple;
        int hashKey;

        if (leftBuild) {
          tuple = new Tuple(inner);
          probeTuple = new Tuple(outer);
          buildTuple = new Tuple(inner);
        } else {
          tuple = new Tuple(outer);
          probeTuple = new Tuple(inner);
          buildTuple = new Tuple(outer);
        }
        while (tuple.read(buildFile)) {
          if (leftBuild)
            hashKey = pred.getHashKeyInput1(tuple);
          else
            hashKey = pred.getHashKeyInput2(tuple);

          // Each stored row gets its own byte array, so later reads into tuple cannot change
          // entries already in the buffer.
          byte b[] = new byte[tuple.getBytes().length];
          System.arraycopy(tuple.getBytes(), 0, b, 0, b.length);
          hashTable.insert(hashKey, b);
          incrementIOBytes(b.length);
        }

        try { FileManager.closeFile(buildFile);
        } catch (IOException e) { }
        return true;
      }
      partitionNum++;
    }
    return false;	// no partition found
  }

  /*************************** cleanup *************************************
   * Clears the inner and outer hash tables.
   */
  private void cleanup() throws SQLException {

    if (innerHashTable != null) innerHashTable.clear();
    if (outerHashTable != null) outerHashTable.clear();
    try { FileManager.closeFile(probeFile);
    } catch (IOException e) { }  // no error for closing
  }

  /*********************** purge **********************************************
   * Freeze the partition and update the meta data used to track partitions.
   */
  private void purge() throws SQLException {

    // Partitions freeze in order 0, 1, 2 and so on, which keeps the frozen ones a prefix.
    int part = frozen++;           // increment the frozen position
    innerHashTable.purge(part);  // purge this value
  }

  /**************************** outputJoinTuple *************************
   * Output the merged join results.
   *
   *@param left	The left source tuple.
   *@param right	The right source tuple.
   *@param tuple	The tuple to place the merged tuple results.
   *
   *@return	Always true, as a tuple has been produced.
   */
  private boolean outputJoinTuple(Tuple left, Tuple right,
      Tuple tuple) throws SQLException {
    tuple.mergeTuple(left,right,getOutputRelation(),true);
    return true;
  }

  /** Converts the state of the operator to a string */
  public String toString() {

    StringBuilder out = new StringBuilder(250);
    out.append("DYNAMIC HASH JOIN: ");
    out.append(pred.toString(inner,outer));
    out.append("   (BufferSizeInBytes=" + MEMORY_SIZE_IN_BYTES + " ; "
        + "IsLeftOuter=" + isLeftOuterJoin +
        " ; IsRightOuter=" + isRightOuterJoin + ")");

    return out.toString();
  }
  
  public String getName()
  {
    return "DYNAMIC HASH JOIN";
  }

  @Override
  public String getDescription()
  {
    return toString();
  }

  /**
   * A very rough estimation of the cost of this join.  The formula used is:<BR>
   * 
   * cost = 200 + (leftInputRows + rightInputRows) * 1.0
   * 
   * When the left input does not fit in memory, the I/O cost calculated
   * through the getIO method, weighted by 0.005, is added.
   *     
   *@return The estimated instruction cost. 
   */    
  public double getCost()
  {
        // leftRows counts input[0] and rightRows counts input[1]; only input[0] decides whether
        // memory suffices. For example, 1000 rows of 100 bytes under a 200000-byte quota, with 500
        // rows on input[1], gives 200 + 1500 = 1700.
        long leftRows = input[0].getRows(), rightRows = input[1].getRows();
        int rowSize = input[0].getRowSize();
        double baseCost = 200;
        double cost;

        if ((leftRows * rowSize) < MEMORY_SIZE_IN_BYTES)
                cost = baseCost + (leftRows + rightRows) * 1.0;
        else
                cost = baseCost + (leftRows + rightRows) * 1.0 + getIO() * 0.005;
        return cost;
   }
       
   /**
    * A very rough estimation of the I/O.  It is zero when the left input
    * fits in memory, otherwise three times the size of both inputs.
    * @return  The disk I/Os takes to perform the operation.
    */  
   public double getIO()
   {
        long leftRows = input[0].getRows(), rightRows = input[1].getRows();
        int leftRowSize = input[0].getRowSize();
        int rightRowSize = input[1].getRowSize();

        // For example, 10000 rows of 100 bytes on input[0] and 20000 rows of 50 bytes on input[1],
        // over a 500000-byte quota, give 3 * 2000000 = 6000000. getCost then adds 30000.
        if ((leftRows * leftRowSize) < MEMORY_SIZE_IN_BYTES)
                return 0.0;
        return 3L * (leftRows * leftRowSize + rightRows * rightRowSize);
   }	
}
