package unity.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.util.Convert;
import unity.util.StringFunc;

public
class Attribute implements Serializable{
	/**
	 * The reference field is serialized with the attribute, so it must hold a Serializable object
	 * or null for serialization to succeed.
	 */
	private static final long serialVersionUID = 1L;

/** Constructor
 * 
 */ 
  public Attribute()
  {
    // Type 0 is java.sql.Types.NULL, which setTypeNewType replaces with the first type it is
    // given.
    name = "";
    type = java.sql.Types.NULL;
  }
 
 /** Copy constructor
  * 
  */
public Attribute(Attribute a)
 {
	// The reference is shared rather than cloned.
	name = a.name;
	type = a.type;
	length = a.length;
	scale = a.scale;
	reference = a.reference;
 }

 /** Constructor initializing values and reference
  *  
  */
 public Attribute(String n, int t, int l, Object obj)
 {
    name      = n;
    type      = t;
    length    = l;
	reference = obj;
 }
 
 /** Constructor initializing values
  * 
  */
 public Attribute(String n, int t, int l)
 {
    name      = n;
    type      = t;
    length    = l;
 }
 
 /**
  * Reads the record written by convertToBytes(Attribute): a 4-byte name length, the name, a 4-byte
  * type and a 4-byte length. It returns the offset just past the record so records can be read
  * back to back. The name is decoded with the platform default charset.
  */
 public static int convertAttribute(Attribute att, byte[] buffer, int offset)
 {
 	// attribute name
 	int len = Convert.toInt(buffer, offset);
 	offset += 4;
 	att.setName(new String(buffer, offset, len));
 	offset += len;
 	
 	// type
 	att.setType(Convert.toInt(buffer, offset));
 	offset += 4;
 	// length
 	att.setLength(Convert.toInt(buffer, offset));
 	offset += 4;
 	return offset;
 }

 /** Get name of attribute
  * 
  * 
  * @return String - name of attribute
  */
 public String  getName        ()                 { return name;                          }
 
 /** Set name of attribute
  * @param n - name of attribute
  * 
  */
 public void    setName        (String n)         { name   = n;                           }
 
 /** Get type of attribute as defined in java.sql.Types
  * 
  * @return int - type for attribute, java.sql.Types.<type>
  */
 public int     getType        ()                 { return type;                          }
 
 /** Set type of attribute as defined in java.sql.Types or Attribute.TYPE_xxx
  * 
  * @param t - type of attribute from java.sql.Types.xxx
  */
 public void    setType        (int t)            { type = t;                             }
 
 /** Change type of attribute as defined in java.sql.Types
  * 
  * Must determine if number or string
  * 
  * @param t - type of attribute from java.sql.Types.xxx
  */
 public void    setTypeNewType        (int t) { 
	 	// Merges a type seen across several values. A NULL type adopts the new type, and VARCHAR
	 	// on either side wins. Two numeric types widen to DOUBLE when either can hold a fraction
	 	// (DOUBLE, FLOAT, REAL, DECIMAL, NUMERIC), then BIGINT, else INTEGER. Any other pair takes
	 	// the new type.
	 	if ( type == t ) return;
	 	if ( type == java.sql.Types.NULL ) { type = t; return; }
	    if ( t == java.sql.Types.VARCHAR || type == java.sql.Types.VARCHAR)
	    { 
	    	type = java.sql.Types.VARCHAR; 
	    	return;
	    }
	    
	    // The trailing else belongs to this outer if, so the new type replaces the old one only
	    // when at least one side is not numeric.
	    if ( isNumberType(t) && isNumberType(type) )
	    	if ( hasFraction(t) || hasFraction(type) ) type = java.sql.Types.DOUBLE;
	    	else if ( t == java.sql.Types.BIGINT || type == java.sql.Types.BIGINT ) type = java.sql.Types.BIGINT;
	    	else type = java.sql.Types.INTEGER;
	    else type = t;
 }
 
 /** Get length of attribute
  * 
  * 
  */
 public int     getLength      ()                 { return length;                        }
 
 /** Get size to display for attribute
  * 
  * 
  */
 public int     getDisplaySize      ()                 { if ( type == TYPE_INT ) return 11;
	 														else if ( type == TYPE_LONG ) return 21;
	 														else if ( type == TYPE_DECIMAL ) return 17;
	 														else if ( type == TYPE_DOUBLE || type == TYPE_FLOAT) return 21;
	 														else if ( type == TYPE_DATE || type == TYPE_TIMESTAMP) return 20;
															else return length; 
													 							  }
 
 /** Set length for attribute
  * @param l - length for attribute
  * 
  */
 public void    setLength      (int l)            { length = l;                           }

 /** Set object referenced in this attribute
  * @param obj - referenced object
  * 
  */
 public void    setReference      (Object obj)            { reference = obj;                           }
 
 /** Get object referenced in this attribute
  * 
  * 
  */
 public Object    getReference      ()            { return reference;                           }
 
 	
  public static Object convertToObject(byte[] buffer, int offset, int type) throws SQLException
  {
        if ( type == java.sql.Types.INTEGER )
        {
        	return new Integer(Convert.toInt(buffer, offset));
        }
        else if ( type == java.sql.Types.BIGINT )
        {
        	return new Long(Convert.toLong(buffer, offset));
        }
        else if ( type == java.sql.Types.SMALLINT )
        {
        	return new Short(Convert.toShort(buffer, offset));
        }
        else if ( type == java.sql.Types.DECIMAL||type == java.sql.Types.NUMERIC)
        {
    		// The first byte is taken as the length of the decimal data that follows. If
    		// conversion throws, the bytes are returned as a length-prefixed string instead of a
    		// BigDecimal.
    		try { return Convert.toBigDecimal(buffer, (int) buffer[offset], offset + 1); }
    		catch (Exception ex) { return Convert.toStringWithLen(buffer, offset);}        	
        }
        else if ( type == java.sql.Types.DATE )
        {
        	return new java.sql.Date(Convert.toLong(buffer, offset));
        }
        else if ( type == java.sql.Types.TIME )
        {
        	return new java.sql.Time(Convert.toLong(buffer, offset));
        }
        else if ( type == java.sql.Types.TIMESTAMP )
        {
        	// Stored as 8 bytes of epoch milliseconds followed by 4 bytes of nanoseconds, the same
        	// 12-byte layout convertToBytes writes. setNanos replaces the fractional second set by
        	// the millisecond constructor.
        	java.sql.Timestamp ts = new java.sql.Timestamp(Convert.toLong(buffer, offset));
        	ts.setNanos(Convert.toInt(buffer, offset + 8));
        	return ts;
        }
        else if ( type == java.sql.Types.FLOAT || type == java.sql.Types.REAL)
        {
        	return new Float(Convert.toFloat(buffer, offset));
        }
        else if ( type == java.sql.Types.DOUBLE)
        {
        	return new Double(Convert.toDouble(buffer, offset));
        }
        else if ( type == java.sql.Types.BLOB )
        {
        	return Convert.toBytesWithLen(buffer, new AtomicInteger(offset));
        }
        else if ( type == Types.ARRAY)
        {
        	// Array layout is a 2-byte element type, a 4-byte element count, then that many
        	// length-prefixed strings. The element type is read but ignored, and every element is
        	// decoded as a string.
        	@SuppressWarnings("unused")
			short elementType = Convert.toShort(buffer,  offset);
        	offset += 2;
        	int count = Convert.toInt(buffer, offset);
        	offset += 4;
        	ArrayList<String> al = new ArrayList<String>(count);
        	// One AtomicInteger is passed to every element read so the read position can carry
        	// from one element to the next.
        	AtomicInteger position = new AtomicInteger(offset);
        	for (int i=0; i < count; i++)
        	{
        		al.add(Convert.toStringWithLen(buffer, position));
        	}
        	return al;
        }
        
        else
        {
        	// CHAR, VARCHAR, BOOLEAN and every other unlisted type are read as one length-prefixed
        	// string.
        	return Convert.toStringWithLen(buffer, offset);
        }
  }
     
   /**
    * The value must already be the Java type each branch casts to, otherwise ClassCastException. A
    * null value throws NullPointerException in every branch except ARRAY.
    */
   public static byte[] convertToBytes(int type, Object value) throws SQLException
   {
	   
       if ( type == java.sql.Types.INTEGER) {
     	   return Convert.toByte(((Number)value).intValue());
       }
       else if ( type == java.sql.Types.BIGINT) {
    	   return Convert.toByte(((Number)value).longValue());
       }
       else if ( type == java.sql.Types.SMALLINT) {
    	   return Convert.toByte(((Number)value).shortValue());
       }
       else if ( type == java.sql.Types.DECIMAL)
       {
    	   return Convert.toByteWithLen(value.toString());
       }
       else if ( type == java.sql.Types.NUMERIC)
       {
    	   return Convert.toByteWithLen(value.toString());
       }
       else if ( type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR)  {
    	   return Convert.toByteWithLen(value.toString());
       }
       else if ( type == java.sql.Types.DATE)  {
    	   // A string is parsed into a date first; one that is not a date is an error, as the
    	   // reader takes 8 bytes of milliseconds.
    	   if ( value instanceof String ) {
    		   java.util.Date d = StringFunc.convertStringToDate(value.toString());
    		   if ( d == null ) throw new SQLException("Invalid date: " + value);
    		   value = d;
    	   }
    		   
    	   if ( value instanceof java.util.Date )
    		   return Convert.toByte(((java.util.Date) value).getTime());
    	   else
    		   return Convert.toByteWithLen(value.toString());  // need to convert to String?
       }
       else if ( type == java.sql.Types.TIME)
       {
    	   return Convert.toByte(((java.sql.Time) value).getTime());
       }
       else if ( type == java.sql.Types.TIMESTAMP)
       {
    	   // 12 bytes, with epoch milliseconds at 0 and nanoseconds at 8, matching the TIMESTAMP
    	   // read in convertToObject.
    	   byte[] ba = new byte[12];
    	   java.sql.Timestamp ts = (java.sql.Timestamp) value;
    	   Convert.toByte(ts.getTime(), ba, 0);
	   	   Convert.toByte(ts.getNanos(), ba, 8);
	   	   return ba;
       }
       else if ( type == java.sql.Types.FLOAT || type == java.sql.Types.REAL)
       {
    	   return Convert.toByte(((Number)value).floatValue());
       }
       else if ( type == java.sql.Types.DOUBLE)
       {
    	   return Convert.toByte(((Number)value).doubleValue());
       } 
       else if ( type == java.sql.Types.BLOB)
       { 
    	   if ( value instanceof Blob )
    	   {
    		   Blob b = (Blob) value;
    		   // Blob positions start at 1, and the length is cast to int.
    		   return Convert.toByteWithLen(b.getBytes(1, (int) b.length()));
    	   }
    	   return Convert.toByteWithLen(value.toString());  // need to convert to String?
       }
       else if ( type == java.sql.Types.ARRAY)  {
    	   List<Object> arr = null;
    	   // 6 header bytes: 2 for the element type and 4 for the count. A non-List value and an
    	   // empty list both produce just the header with count 0. Each element is written through
    	   // toString, so a null element throws NullPointerException.
    	   int l = 6;
    	   int count = 0;
    	   byte[][] values = null;
    	   if ( value instanceof List ) { 
    	       arr = (List<Object>) value;
    	       count = arr.size();
    	       values = new byte[count][];
    	       for (int i=0; i < count; i++) {
    	    	   values[i] = Convert.toByteWithLen(arr.get(i).toString());
    	    	   l += values[i].length;
    	       }
    	   }
    	   byte[] ret = new byte[l];
    	   int offset = 0;
    	   Convert.toByte((short)java.sql.Types.VARCHAR, ret, offset);
    	   offset += 2;
    	   
    	   Convert.toByte(count, ret, offset);
    	   offset += 4;
    	   
    	   for (int i=0 ; i < count; i++) {
    		   System.arraycopy(values[i], 0 , ret, offset, values[i].length);
    		   offset += values[i].length;
    	   }
    	   return ret;
       }
       else return Convert.toByteWithLen(value.toString());  // need to convert to String?
  }
       
     /**
      * Only INTEGER, DOUBLE and SMALLINT get fixed sizes. BIGINT, dates and other types fall to
      * the string length plus one, and DECIMAL requires a BigDecimal value. A null value throws
      * NullPointerException for every variable-size type.
      */
     public static int getByteSize(int type, Object value) {
            if ( type == java.sql.Types.INTEGER) 
            	return 4;
          else if ( type == java.sql.Types.DOUBLE) 
        	 	return 8;
          else if ( type == java.sql.Types.SMALLINT) 
        	  return 2;
           else if ( type == java.sql.Types.DECIMAL) 
        	    return ((BigDecimal) value).toString().length() + 1;
          else if ( type == java.sql.Types.VARCHAR) 
          { 
        	  if ( value instanceof String )
        		  return ((String) value).length() + 1;
        	  else if ( value instanceof Integer ) // if pretending as String
        		  return 4;
        	  else
        		  return value.toString().length() + 1;
          }
            else return value.toString().length() + 1;
	 }     
     
     public String toString() {
     	return name + ":" + type + "(" + length + ")" + reference;
     }
     
  public String getTypeName() { return getTypeName(type); }
     
  // byte size of a value of this attribute's type
  public int getByteSize() {
    	if ( type == java.sql.Types.INTEGER) 
    		return 4;
    	else if ( type == java.sql.Types.DOUBLE || type == java.sql.Types.FLOAT) 
    	 		return 8;
    	else if ( type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP) 
	 			return 8;
    	else
    		return length;
    	
    }
   
  /** get precision for type
   *  
   * @return precision of the attribute's type
   */
  public int getPrecision()
  {
	  if ( type == java.sql.Types.INTEGER) 
	    	return 10;
		  else if ( type == java.sql.Types.BIGINT )
			  return 20;
		  else if ( type == java.sql.Types.DOUBLE || type == java.sql.Types.FLOAT) 
			  return 20;
		  else if ( type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP) 
			  return 20;
		  else
			  return length;
  }
  
  /* ---------------------------------------------------------------------------------------------------------------------------
   *                                    types
   *                               
   * --------------------------------------------------------------------------------------------------------------------------
   */
  
  public static final int TYPE_TINYINT = java.sql.Types.TINYINT;
  public static final int TYPE_SMALLINT = java.sql.Types.SMALLINT;
  public static final int TYPE_INT = java.sql.Types.INTEGER;;
  public static final int TYPE_REAL = java.sql.Types.REAL;
  public static final int TYPE_LONG = java.sql.Types.BIGINT;
  public static final int TYPE_FLOAT= java.sql.Types.FLOAT;
  public static final int TYPE_DECIMAL= java.sql.Types.DECIMAL;
  public static final int TYPE_NUMERIC= java.sql.Types.NUMERIC;   
  public static final int TYPE_DOUBLE= java.sql.Types.DOUBLE;  
  public static final int TYPE_CHAR = java.sql.Types.CHAR;
  public static final int TYPE_STRING = java.sql.Types.VARCHAR;     
  public static final int TYPE_BLOB = java.sql.Types.BLOB; 
  public static final int TYPE_DATE = java.sql.Types.DATE; 
  public static final int TYPE_TIMESTAMP = java.sql.Types.TIMESTAMP;     
  public static final int TYPE_TIME = java.sql.Types.TIME;  
  /**
   * TYPE_NUMBER, TYPE_INTERVAL, TYPE_NQSTRING and TYPE_BYTE are not java.sql.Types values. getType
   * returns TYPE_NUMBER for numbers other than Integer, Float, Double and Long.
   */
  public static final int TYPE_NUMBER = 99999;  
  public static final int TYPE_INTERVAL = 99998;    
  public static final int TYPE_BOOLEAN = java.sql.Types.BOOLEAN;  
  public static final int TYPE_ARRAY = java.sql.Types.ARRAY;  
  public static final int TYPE_NQSTRING = 1001;  // unicode string
  public static final int TYPE_BYTE = 1002;
  /**
   * -1 is also the value of java.sql.Types.LONGVARCHAR, so isStreamType returns true for
   * TYPE_COLLAPSE.
   */
  public static final int TYPE_COLLAPSE = -1;
  
  public static boolean isStringType(int t) {
	  if ( t == java.sql.Types.VARCHAR || t == java.sql.Types.CHAR ) return true; 
	  return false;
  }
  
  public static boolean isStreamType(int t) {
	  if ( t == java.sql.Types.VARBINARY || t == java.sql.Types.BLOB || t == java.sql.Types.CLOB || t == java.sql.Types.NCLOB ||
	  		t == java.sql.Types.LONGNVARCHAR || t == java.sql.Types.LONGVARBINARY || t == java.sql.Types.LONGVARCHAR ) return true; 
	  return false;
  }
  
  // types that express floating point, so need to be converted when going to MongoDB
  public static boolean isDoubleType(int t) {
	  if ( t == java.sql.Types.DOUBLE || t == java.sql.Types.FLOAT ) return true; 
	  return false;
  }
  
  public static boolean isNumberType(int t) {
	  if ( t == java.sql.Types.INTEGER || t == java.sql.Types.BIGINT || t == java.sql.Types.DOUBLE || t == java.sql.Types.FLOAT || t == java.sql.Types.REAL
		|| t == java.sql.Types.DECIMAL  || t == java.sql.Types.TINYINT || t == java.sql.Types.SMALLINT 
		|| t == java.sql.Types.NUMERIC 	|| t == TYPE_NUMBER) return true; 
	  return false;
  }
  
  // number types that can hold a fraction
  private static boolean hasFraction(int t) {
	  return isDoubleType(t) || t == java.sql.Types.REAL || t == java.sql.Types.DECIMAL || t == java.sql.Types.NUMERIC;
  }
  
  public static boolean isDateType(int t) {
	  if ( t == java.sql.Types.DATE || t == java.sql.Types.TIME || t == java.sql.Types.TIMESTAMP) return true; 
	  return false;
  }
  
  public static String getTypeName(int t) {
    	if ( t ==  java.sql.Types.INTEGER) return "integer";
    	else if ( t ==  java.sql.Types.BIGINT) return "bigint";
    	else if ( t ==  java.sql.Types.VARCHAR) return "varchar";
    	else if ( t ==  java.sql.Types.FLOAT) return "float";
    	else if ( t ==  java.sql.Types.DECIMAL) return "decimal";
    	else if ( t ==  java.sql.Types.SMALLINT) return "smallint";
    	else if ( t ==  java.sql.Types.DOUBLE) return "double";
    	else if ( t ==  java.sql.Types.CHAR) return "char";
    	else if ( t ==  java.sql.Types.BLOB) return "blob";
    	else if ( t ==  java.sql.Types.DATE) return "date";
    	else if ( t ==  java.sql.Types.TIMESTAMP) return "timestamp";
    	else if ( t ==  TYPE_INTERVAL) return "interval";
    	else if ( t ==  java.sql.Types.BOOLEAN) return "boolean";
    	else if ( t ==  TYPE_COLLAPSE) return "hashmap/JSON";
    	else if ( t ==  java.sql.Types.ARRAY) return "arrayList";
    	else return "(unknown)";
    }
  
  public static String getTypeClass(int t) {
  	if ( t ==  java.sql.Types.INTEGER) return "java.lang.Integer";
  	else if ( t ==  java.sql.Types.BIGINT) return "java.lang.Long";
  	else if ( t ==  java.sql.Types.VARCHAR) return "java.lang.String";
  	else if ( t ==  java.sql.Types.FLOAT) return "java.lang.Float";
  	else if ( t ==  java.sql.Types.DECIMAL || t ==  java.sql.Types.NUMERIC) return "java.math.BigDecimal";
  	else if ( t ==  java.sql.Types.SMALLINT) return "java.lang.Short";
  	else if ( t ==  java.sql.Types.DOUBLE) return "java.lang.Double";
  	else if ( t ==  java.sql.Types.CHAR) return "java.lang.String";
  	else if ( t ==  java.sql.Types.BLOB) return "java.sql.Blob";
  	else if ( t ==  java.sql.Types.DATE) return "java.sql.Date";
  	else if ( t ==  java.sql.Types.TIMESTAMP) return "java.sql.Timestamp";
  	else if ( t ==  TYPE_INTERVAL) return "java.sql.Date";
  	else if ( t ==  java.sql.Types.BOOLEAN) return "java.lang.Boolean";
  	else if ( t ==  TYPE_COLLAPSE) return "java.util.HashMap";
  	else if ( t ==  java.sql.Types.ARRAY) return "java.util.List";
  	else return "java.lang.String";
  }
  
  /* 
   *  Very primitive way of getting types from different vendors SQL types
   *  Often has no indication for number of chars that is present, but 
   *  for now leave it as unknown
   */
  public static int getTypeBySQLName(String pName) {
	  // These are substring tests, so their order decides the result: BIGINT is checked before
	  // INT, and TIMESTAMP before TIME. Any name containing CHAR gives VARCHAR, DATETIME gives
	  // DATE, and INTERVAL or POINT give INTEGER. DECIMAL and NUMERIC give DECIMAL, and other
	  // unmatched names give TYPE_COLLAPSE. A null name throws NullPointerException.
	  String typeName = pName.toUpperCase();
	  if ( typeName.indexOf("VARCHAR") >= 0) return java.sql.Types.VARCHAR; 
	  else if ( typeName.indexOf("CHAR") >= 0) return java.sql.Types.VARCHAR; 
	  else if ( typeName.indexOf("BIGINT") >= 0) return java.sql.Types.BIGINT; 
	  else if ( typeName.indexOf("INT") >= 0) return java.sql.Types.INTEGER; 
	  else if ( (typeName.indexOf("FLOAT") >= 0) || (typeName.indexOf("REAL") >= 0)) return java.sql.Types.FLOAT; 
	  else if ( (typeName.indexOf("DOUBLE") >= 0)) return java.sql.Types.DOUBLE; 
	  else if ( typeName.indexOf("DATE") >= 0) return java.sql.Types.DATE; 
	  else if ( typeName.indexOf("TIMESTAMP") >= 0) return java.sql.Types.TIMESTAMP; 
	  else if ( typeName.indexOf("TIME") >= 0) return java.sql.Types.TIME; 
	  else if ( typeName.indexOf("DECIMAL") >= 0 || typeName.indexOf("NUMERIC") >= 0) return java.sql.Types.DECIMAL; 
	  return TYPE_COLLAPSE;
  }
  
  public static int getTypeByXSDType(String pType) {
	  String p = pType;
	  
	  // These are case-sensitive substring tests in order. "dateTime" is checked before "date" and
	  // "time", and any type containing "int" is INTEGER. Only an upper-case "REAL" reaches the
	  // float case. Anything unmatched is VARCHAR.
	  if ( p.indexOf("string") >= 0) return java.sql.Types.VARCHAR; 
		else if ( (p.indexOf("integer")>=0) || (p.indexOf("int")>=0)) return java.sql.Types.INTEGER; 
		else if ( p.indexOf("long")>=0) return java.sql.Types.BIGINT; 
		else if ( p.indexOf("short")>=0) return  java.sql.Types.SMALLINT; 
		else if ( p.indexOf("boolean")>=0) return java.sql.Types.BOOLEAN; 
		else if ( p.indexOf("byte")>=0) return  java.sql.Types.CHAR; 
		else if ( p.indexOf("decimal")>=0) return java.sql.Types.DECIMAL; 
		else if ( (p.indexOf("float")>=0) || (p.indexOf("REAL")>=0)) return java.sql.Types.FLOAT; 
		else if ( p.indexOf("double")>=0) return java.sql.Types.DOUBLE; 
		else if ( ( p.indexOf("dateTime")>=0)) return java.sql.Types.TIMESTAMP; 
		else if ( ( p.indexOf("date")>=0)) return java.sql.Types.DATE; 
		else if ( ( p.indexOf("time")>=0)) return java.sql.Types.TIME; 
		else  return java.sql.Types.VARCHAR; 
  }
  
/** Determines how two attributes must be treated in unionCompatible() method
 * 
 * @param r0Att - left attribute in union compatible
 * @param r1Att - right attribute to compare with left
 * @param bCast - booleans that will be flipped on if either need to be casted to a String
 * @param pCast - expressions created to cast to a string, one for each of the relations
 * @param i - index of attribute in relation
 * @return the attribute to use for the union result
 * @throws SQLException
 */
  public static Attribute unionCompatible(Attribute r0Att, Attribute r1Att, boolean [] bCast, Expression[] pCast, int i) throws SQLException
  {
	    // Both flags are cleared first so a caller reusing the arrays across columns does not see
	    // a stale flag. When exactly one side is VARCHAR, the other side gets a cast to VARCHAR on
	    // column i and the VARCHAR attribute is returned. Any other mismatch, such as INTEGER
	    // against BIGINT, throws.
	    int r1type = r1Att.getType();
	    int r0type = r0Att.getType();
	 
	  	bCast[0] = false;
	  	bCast[1] = false;
	  	
	  	// if both of same types --> no problem
	  	if ( (r0type) == (r1type) )  return r0Att;
	  	
	  	// if casting to String is allowed
	  	if ( (r0type == java.sql.Types.VARCHAR) || (r1type == java.sql.Types.VARCHAR) )
	  	{ 
	  		if ( r0type == java.sql.Types.VARCHAR)
	  		{
	  			bCast[1] = true;
	  			pCast[1] = new F_Cast(new ExtractAttribute(i, r1type), r1type, java.sql.Types.VARCHAR);
	  			return r0Att;
	  		}
	  		else
	  		{
	  			bCast[0] = true;
	  			pCast[0] = new F_Cast(new ExtractAttribute(i, r0type), r0type, java.sql.Types.VARCHAR);
	  			return r1Att;
	  		}
	  	}
	  	// Integer compared with BigInt? 
	  	else if ( r0Att.getType() != r1Att.getType() )
	  		throw new SQLException("Relations are not union-compatible because type of left attribute: " +   r0Att.getName() + " (type: " + r0Att.getTypeName() +  ") does not match right attribute: " +   r1Att.getName() + " (type: " + r1Att.getTypeName() +  ")");
	  	
	  
	  	return null; // same data types
  }

  public static Attribute generateRandom(Random r, String attName) {
	  // nextInt(12) yields 0 to 11, one per case, so the default branch is never taken. The length
	  // is always 0.
	  int num = r.nextInt(12);
	  int type;
	  
	  switch (num) {
	  case 0: type = Types.SMALLINT; break;
	  case 1: type = Types.INTEGER; break;
	  case 2: type = Types.REAL; break;
	  case 3: type = Types.BIGINT; break;
	  case 4: type = Types.FLOAT; break;	
	  case 5: type = Types.DOUBLE; break;  
	  case 6: type = Types.CHAR; break; 
	  case 7: type = Types.VARCHAR; break;     
	  case 8: type = Types.DECIMAL; break;
	  case 9: type = Types.TIME; break;
	  case 10: type = Types.DATE; break;     
	  case 11: type = Types.TIMESTAMP; break; 
	  default: type = Types.INTEGER; break;
	  }
	  return new Attribute(attName, type, 0);
  }

  public static Object generateRandomValue(Random r, int type) {
	  
	  switch (type) {
	  // SMALLINT ranges from 0 to 32766. REAL, FLOAT and DOUBLE scale a fraction by any int, so
	  // they can be negative. Times are up to 1,000,000 ms, about 17 minutes, after now.
	  case Types.SMALLINT: return new Short((short) r.nextInt(Short.MAX_VALUE));
	  case Types.INTEGER: return r.nextInt();
	  case Types.REAL: return r.nextFloat() * r.nextInt();
	  case Types.BIGINT: return r.nextLong();
	  case Types.FLOAT: return r.nextFloat() * r.nextInt();	
	  case Types.DOUBLE: return r.nextDouble()  * r.nextInt();  
	  case Types.CHAR: return StringFunc.randomString(256);
	  case Types.VARCHAR: return StringFunc.randomString(300);     
	  // The integer part is 0 to 99998 and the fraction 0 to 98 without zero padding, so 5 and 7
	  // give 5.7.
	  case Types.DECIMAL: return new BigDecimal("" + r.nextInt(99999) +  '.' + r.nextInt(99));
	  case Types.TIME: return new java.sql.Time(new java.util.Date().getTime() + r.nextInt(1000000));
	  case Types.DATE: return new java.sql.Date(new java.util.Date().getTime() + r.nextInt(1000000));     
	  case Types.TIMESTAMP: return new java.sql.Timestamp(new java.util.Date().getTime() + r.nextInt(1000000));
	  default: return r.nextInt();
	  }
  }
  
  public static Object generateRandomValueOrNull(Random r, int type) {
	  // About 15% of calls return null.
	  if ( r.nextFloat() < 0.15) return null;
	   
	  return generateRandomValue(r, type);
  }

	/*
	 * quick method to determine type of result set n row 
	 */
     public static int getType(Object pObj) {
    	   // A java.sql.Timestamp is also a java.util.Date, so it is tested before the DATE
    	   // branch. A null argument matches no instanceof test
    	   // and yields VARCHAR. Short and BigDecimal give TYPE_NUMBER. Only ArrayList and HashMap
    	   // are recognised as collections.
    	   if ( pObj instanceof Number)  { 
    		   if ( pObj instanceof Integer) return java.sql.Types.INTEGER;
    		   if ( pObj instanceof Float) return java.sql.Types.FLOAT;
    		   if ( pObj instanceof Double) return java.sql.Types.DOUBLE;
    		   if ( pObj instanceof Long) return java.sql.Types.BIGINT;
    		   return TYPE_NUMBER;
    	   }
    	   else if ( pObj instanceof ArrayList)
    		   return java.sql.Types.ARRAY;
    	      else if ( pObj instanceof HashMap)
    	    	   return TYPE_COLLAPSE;
    	      else if ( pObj instanceof java.sql.Timestamp)
          		   return java.sql.Types.TIMESTAMP;
    	      else if ( pObj instanceof java.util.Date)
        		   return java.sql.Types.DATE;
    	      else if ( pObj instanceof byte[])
        		   return 	 Attribute.TYPE_BYTE;
    	      else return java.sql.Types.VARCHAR;
     }

	/* types found in String. Set up in TypeValue structure
	 * 		if starting with a digit try parsing as an integer, a long, then a double
	 * 		else if not a number try parsing as a date
	 * 		else (types remain Strings)
	 */

   public static void   getTypeByString(String pStr, TypeValue pTV) {
    	// The input string is the default result, and later steps overwrite it only on a
    	// successful parse. Null or empty input stays VARCHAR with the original value.
    	pTV.value = pStr;
		pTV.type = java.sql.Types.VARCHAR;
		
	   	if ( (pStr == null) || (pStr.isEmpty())) return;
	   	
	   	// don't consider for parsing a numeric value if doesn't being with numeric
    	char c = pStr.charAt(0);
    	// Only a leading digit starts parsing, so "-5", "+5" and " 5" stay VARCHAR and are not
    	// tried as dates either.
    	if ( !Character.isDigit(c)) return; 
    	
    	// convert to an integer value
    	try {
    		// Narrowest type first: "123" becomes INTEGER, "3000000000" overflows int and becomes
    		// BIGINT, and "1.5" falls through to DOUBLE.
    		pTV.value = Integer.valueOf(pStr);
    		pTV.type = java.sql.Types.INTEGER;
    		return;
    	}catch (NumberFormatException ne) {}

    	try {
    		pTV.value = Long.valueOf(pStr);
    		pTV.type = java.sql.Types.BIGINT;
    		return;
    	}catch (NumberFormatException ne) {}

    	// parse into double to get rid of . or , to see if a number
    	try {
    	       pTV.value = Double.valueOf(pStr);
    	    	pTV.type = java.sql.Types.DOUBLE;
    		    return;
    	    }catch (NumberFormatException ne) {}
    		
    	// may be a date string, attempt to parse into a date
    	java.util.Date utilDate = StringFunc.convertStringToDate(pStr);
    	// A parsed date is stored as TIMESTAMP, not DATE. If parsing returns null, the value stays
    	// the original VARCHAR string.
    	if (utilDate != null) {
    	pTV.value = new java.sql.Timestamp(utilDate.getTime());
    	pTV.type =  java.sql.Types.TIMESTAMP;
    	
    	}
   }

  /** Convert Attribute-Object to bytes
   * 
   *  Format is attribute name len, name, type, length
   */
   public static byte[] convertToBytes(Attribute att) {
	    byte[] bytes = Convert.toByte(att.getName());
		// 4 bytes for the name length, the name bytes, 4 for the type and 4 for the length, so a
		// 2-byte name gives a 14-byte record. convertAttribute reads this layout back.
		byte[] b = new byte[8 + 4 + bytes.length];
		Convert.toByte(bytes.length, b, 0);
		System.arraycopy(bytes, 0, b, 4, bytes.length);
		Convert.toByte(att.getType(), b, 4 + bytes.length);
		Convert.toByte(att.getLength(), b, 8 + bytes.length);
	  return b;
   }

   private int scale;
   public int getScale() { return scale; }
   public void setScale(int s) { scale = s; }
  
    // attribute information
    private String name;
    private int type;
    private int length;
    private Object reference;
   
}
