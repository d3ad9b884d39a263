/*
 * Sorts arbitrary objects by a chain of sort conditions, each naming a property and a direction.
 * addCondition appends conditions, and compare applies them in the order they were added,
 * returning the first nonzero result, so earlier conditions take priority. Each condition reads
 * the property from both objects by reflection, through either a no-argument getter or a public
 * get(String) method, and puts nulls first. Any failure while reading or comparing stops the
 * chain, and compare then returns 0.
 */
package com.ibm.websphere.personalization.rules;

import com.ibm.websphere.personalization.PersonalizationException;
import com.ibm.websphere.personalization.log.LogFactory;
import com.ibm.websphere.personalization.log.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator that orders objects by a list of sort conditions.
 */
 public class PznOrderComparator implements Comparator
 {
   
   private static final String COPYRIGHT = 
     "Licensed Materials - Property of Example, 5724-E76 and 5724-E77, (C) Copyright Example Corp. 2001, 2004 - All Rights reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

   private static final Logger log = 
     LogFactory.getLog(PznOrderComparator.class);

   /**
    * ArrayList of sort conditions
    */
   ArrayList sortConditions = new ArrayList();

   /**
    * Flag indicating whether or not to prepend "get" to the field
    * names when constructing getters.
    */
   boolean prePendGet = true;
   
   /**
    * With this constructor prePendGet stays true, so a condition named "price" is read through
    * getPrice().
    */
   public PznOrderComparator  ()
   {
   }


   /**
    * Passing false makes each condition's getter string the exact method name to call.
    */
   public PznOrderComparator (boolean addGetPrefix)
   {
     prePendGet = addGetPrefix;
   }
   


   /**
    * This class represents the sort condition:  [getter]:[order]
    * "Order" specifies whether the result of val1.compareTo(val2) is
    * used as is (ascending) or negated (descending).
    **/
   protected class SortCondition 
   {
     SortCondition (String getterName, String order)
     {
       // The direction string is kept as given; only a case-insensitive "descending" reverses the
       // order, and every other value sorts ascending.
       getter = getterName;
       direction = order;
     }

     protected String getter;
     protected String direction;

     /**
      * Do the compare
      **/
     protected int compare (Object o1, Object o2) 
       throws PersonalizationException{
       int result = 0;
         

       if (log.isEntryExitEnabled())
         log.entering(PznOrderComparator.class.getName(), 
                      "compare", 
                      new Object[] {o1,o2});
           
       // Builds the method name: "price" becomes "get" + "P" + "rice" = "getPrice" when prePendGet
       // is true.
       StringBuffer buf = new StringBuffer();
       if (prePendGet)
       {
         buf.append("get");
         buf.append(getter.substring(0,1).toUpperCase());
         buf.append(getter.substring(1));
       }
       else
         buf.append(getter);
       
       try 
       {
         Class c1 = null;
         Class c2 = null;
         Class [] getterParams = {};
         Object [] getterArgs = {};
         Method getter1 = null;
         Method getter2 = null;

         c1 = o1.getClass();
         c2 = o2.getClass();
         Object val1;
         Object val2;
         // getMethod finds public methods only, and each object's own class is searched, so o1 and
         // o2 may be of different types that share the accessor.
         try {
           getter1 = c1.getMethod(buf.toString(),getterParams);
           getter2 = c2.getMethod(buf.toString(),getterParams);
           val1 = getter1.invoke(o1,getterArgs);
           val2 = getter2.invoke(o2,getterArgs);
         }
         catch (NoSuchMethodException failure)
         {
           // fall back to a generic get(String) accessor
           Class [] oneStringParam = new Class[1];
           // getter.getClass() is String.class, so this looks for a public method named get that
           // takes one String and passes the condition name as its argument.
           oneStringParam[0]=getter.getClass();
           getter1 = c1.getMethod("get",oneStringParam);
           getter2 = c2.getMethod("get",oneStringParam);
           Object [] params = new Object[1];
           params[0]=getter;
           val1 = getter1.invoke(o1,params);
           val2 = getter2.invoke(o2,params);
         }

         if (log.isDebugEnabled())
           log.debug("compare",
                     "val1 & val2",
                     new Object[] {val1,val2});
             
         // Nulls sort before any non-null value, so in ascending order (null, "a") gives -1 and
         // ("a", null) gives 1.
         if (val1==null && val2==null)
           result = 0;
         else if (val1==null)
           result = -1;
         else if (val2 == null)
           result = 1;
         else if (val1.equals(val2))
           result = 0;
         else if (val1 instanceof Comparable)
           result = ((Comparable) val1).compareTo(val2);
         else if (val1.getClass().isArray()||
                  val2.getClass().isArray())
         {
           // A one-element array is replaced by its element; for example {"b"} against "a"
           // compares "b" with "a" as strings and gives a positive result.
           if (val1.getClass().isArray())
             if (Array.getLength(val1) != 1)
             {
               throw new PersonalizationException("Unable to sort when criteria is not a single value, val1 length is " + 
                                                  Array.getLength(val1));
             }
             else 
               val1 = Array.get(val1,0);
           if (val2.getClass().isArray())
             if (Array.getLength(val2) != 1)
             {
               throw new PersonalizationException("Unable to sort when criteria is not a single value, val2 length is " + 
                                                  Array.getLength(val2));
             }
             else 
               val2 = Array.get(val2,0);
           result = val1.toString().compareTo(val2.toString());
         }
         else 
           result = val1.toString().compareTo(val2.toString());
       }
       catch (Exception e)
       {
         // Every exception from the lookup, the invoke or the comparison, including the
         // array-length PersonalizationExceptions above, is wrapped in a new
         // PersonalizationException.
         String[] strings = {};
         throw new PersonalizationException(
          "PznOrderComparator:compare() - Error " + 
         " attempting to get values to compare: " + e.toString()
         ,strings);
       }
       // Negation is applied after every case, so in descending order nulls come last.
       if (this.direction.equalsIgnoreCase("descending"))
         result = -1 * result;

       if (log.isEntryExitEnabled()) 
         log.exiting(PznOrderComparator.class.getName(),
                     "compare",
                       new Integer(result));
         
       return result;
     }
   }


   public void addCondition (String getter, String order)
   {
     SortCondition c = new SortCondition(getter, order);
     this.sortConditions.add(c);
   }


   /**
    * Compares by each sort condition in the order they were added,
    * stopping at the first one that differs
    **/
   @Override
   public int compare (Object o1, Object o2)
   {
     // The loop runs only while result is 0, so a later condition breaks ties left by an earlier
     // one.
     int result = 0;
     try
     {
       int i = 0;
       while (result==0 && i<sortConditions.size())
       {
         SortCondition c = (SortCondition) this.sortConditions.get(i);
         result = c.compare(o1,o2);
         i++;
       }
     } catch  (PersonalizationException e) {
       // The exception is logged, at error level, only when debug is enabled; compare then returns
       // 0, and the pair counts as equal.
       if (log.isDebugEnabled()) {
         log.error(PznOrderComparator.class.getName(), "compare", "PersonalizationException occured in sort compare", e);
       }
     }
     return result;
   }



 }
