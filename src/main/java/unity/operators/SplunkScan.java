package unity.operators;

import com.splunk.Event;
import com.splunk.MultiResultsReaderJson;
import com.splunk.SearchResults;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;

/**
  * This class scans Splunk export results, converting all events into rows of data.<BR>
 */
public class SplunkScan extends Operator
{
	private static final long serialVersionUID = 1L;
	
	/**
	  * Rows sampled while building the schema
	  */
	protected ArrayList<Tuple> rows;
	/**
	  * Current position in the sampled rows
	  */
	protected int pos;
	/**
	  * The scanned relation we are supposed to output to.
	  */
	protected Relation relation;
   	
   /**
     * Reader of the Splunk results.
     */
 	private MultiResultsReaderJson multiResultsReader;
 	
	/**
	 * True when the relation has no attributes yet; init then takes the schema from a sample of
	 * the events.
	 */
	private boolean buildSchema;
	private Iterator<SearchResults> iterator;
   private Iterator<Event> eventIterator;

	private boolean isComplete;
	
	private boolean sampledAll;
	
	// reusable variable
	private TypeValue tv = new TypeValue();
	
   public SplunkScan(MultiResultsReaderJson reader, Relation scannedRelation)
   {
      multiResultsReader = reader;
      relation = scannedRelation;
      buildSchema = relation.getNumAttributes() == 0
         || relation.getAttribute(0) == null;
      setOutputRelation(scannedRelation);
   }

   /**
    * Starts reading the Splunk results.  If the relation has no attributes,
    * a sample of the events is read into an internal array and the
    * attributes found in it are set in the relation passed in.<BR>
     */
	public void init() throws SQLException
	{
		pos = 0;
		isComplete = false;
		
		if (buildSchema)
		{
			// the relation does not have attributes, so they are taken from a sample of the events
			int SPLUNK_MAX_ROWS_TO_SAMPLE_BEFORE_BUILDING_ATTRS = 10000;
			// At most 10000 events are held in memory to find field names.
			int numEvents = 0;
			
			// sorted set of all field names seen in the sample
			TreeSet<String> treeNames = new TreeSet<String>();
			
			// the sampled events
			ArrayList<Event> events = new ArrayList<Event>(SPLUNK_MAX_ROWS_TO_SAMPLE_BEFORE_BUILDING_ATTRS);

	      iterator = multiResultsReader.iterator();
	      	     		
	      // read events until the sample size is reached
	      sampling:
	      while(iterator.hasNext())
	      {
            eventIterator = iterator.next().iterator();
	      	while (eventIterator.hasNext())
	      	{
	      	   Event event = eventIterator.next();
	      	   
	      		events.add(event);
	      		// The TreeSet keeps the union of field names sorted and unique, so attribute order
	      		// does not depend on event order.
	      		treeNames.addAll(event.keySet());
	      		
					// Sampling can stop partway through a result set. iterator and eventIterator
					// stay positioned there, so next continues with the first unsampled event. If
					// exactly 10000 events exist, sampledAll is false and next ends when
					// getNextEvent returns null.
					if (++numEvents >= SPLUNK_MAX_ROWS_TO_SAMPLE_BEFORE_BUILDING_ATTRS) break sampling;
	      	}
			}
			
			// if we sampled anything less than 10,000, then we sampled in its entirety
			sampledAll = numEvents < SPLUNK_MAX_ROWS_TO_SAMPLE_BEFORE_BUILDING_ATTRS;
			
			// build and store attributes
			Relation.createRelationNoTypes(relation, treeNames);
			Attribute[] attributes = relation.getAttributes();

			// With no fields at all, a single VARCHAR(100) placeholder attribute keeps the
			// relation non-empty, while numAttributes stays 0 for building the sampled rows.
			int numAttributes = relation.getNumAttributes();
			
			// handle case where Splunk returned no results
			if (numAttributes == 0)
			{
				attributes = new Attribute[1];
				attributes[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
				relation.setAttributes(attributes);
			}
			
			// create rows from the sampled events
			rows = new ArrayList<Tuple>(events.size());
			for (int i=0; i<events.size(); i++)
			{
			   Event event = events.get(i);
				rows.add(ServerConnection.buildTuple(relation, attributes, numAttributes, event, tv));
			}
			
		}
		else
		{
			// we already have the list of attribute names, so when passing through the data, just report the
			// names in the order provided.
		   
	      iterator = multiResultsReader.iterator();
	      // With no result set, isComplete is set and eventIterator stays null. next returns false
	      // before it is used.
	      if(iterator.hasNext()) {
	         eventIterator = iterator.next().iterator();
	      }
	      else {
	         isComplete = true;
	      }
		}
	}
	
	/** Iterate to the next value.  When this is hit, eventIterator should already be set. */
	private Event getNextEvent() {
	   
	   // Moves across result sets until one yields an event. Once the reader has none left, it
	   // sets isComplete and returns null. eventIterator must already be set.
	   while(true) {
   	   if(eventIterator.hasNext()) {
   	      return eventIterator.next();
   	   }
   	   
   	   multiResultsReader.iterator();
   	   if(iterator.hasNext()) {
   	      eventIterator = iterator.next().iterator();
   	   }
   	   else {
   	      isComplete = true;   	      
   	   }   	   
   	   
   	   if(isComplete) return null; // complete
	   }
	}
	
	/** 
	  * Return the next scanned row.
	  *@param tuple	Next tuple to place in. 
     */
	public boolean next(Tuple tuple) throws SQLException
	{
	   if(isComplete) {
	      return false;
	   }
	   
		if (!buildSchema)
		{
			// read one tuple directly off the stream, using the relation's attributes
			Event nxtEvent = getNextEvent();
			if (nxtEvent == null) {
				return false;
			}
			
			// The tuple's value array is reused when large enough and replaced only when too
			// short.
			Attribute[] attributes = relation.getAttributes();
			// make sure we have the right number of slots for the values of this tuple
			if (tuple.getValues() == null || tuple.getValues().length < attributes.length)
			{
				tuple.setValues(new Object[attributes.length]);
			}
			
			ServerConnection.buildTuple(tuple, attributes, attributes.length, nxtEvent, tv);

	 		incrementRowsOut();
			return true;
		}
		else
		{
			// take one tuple out of the array we read in
			if (pos < rows.size() )
			{
				// Sampled rows are returned first, with their value arrays handed over as they
				// are. Streaming resumes only if the sample did not cover every event.
				tuple.setValues(rows.get(pos).getValues());
				pos += 1;
		 		incrementRowsOut();
				return true;
			}
			
			// else, pass through
			if (sampledAll) return false;
			
			// else, continue!
         // read one tuple directly off the stream, using the relation's attributes
         Event nxtEvent = getNextEvent();
         if (nxtEvent == null) {
            return false;
         }
         
         Attribute[] attributes = relation.getAttributes();
         // make sure we have the right number of slots for the values of this tuple
         if (tuple.getValues() == null || tuple.getValues().length < attributes.length)
         {
            tuple.setValues(new Object[attributes.length]);
         }
         
         ServerConnection.buildTuple(tuple, attributes, attributes.length, nxtEvent, tv);

         incrementRowsOut();
         return true;
		}
	}
	
	public void close() throws SQLException
	{
		// Close the IO stream
	   try {
         multiResultsReader.close();
      } catch (IOException e) { throw new SQLException(e); }
	}

	public String toString()
	{
		StringBuilder out = new StringBuilder(250);
		
		out.append("SPLUNK EXPORT SCAN: ");
		return out.toString();
	}
	
	@Override
	public String getName()
	{
		return "SPLUNK EXPORT SCAN";
	}

	@Override
	public String getDescription()
	{
		return "SPLUNK EXPORT SCAN";
	}
}
