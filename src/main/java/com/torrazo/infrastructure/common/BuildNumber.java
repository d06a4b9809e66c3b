package com.torrazo.infrastructure.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * The purpose of this class is to provide comparison functions for build version strings.
 * Examples of build strings: 18.0.1, 17.0.1dev.2, 17.1.0, 1.5.0, 0, 0.1dev
 *
 * The constructor takes a string.
 * You can obtain an instance of this class with the static 'create' functions:
 *  create(String buildString)  -- construct an instance from a string.
 *  create()   -- create an instance that represents the default build number.
 *
 * You can perform several comparisons:
 *  static compareBuildNum( BuildNumber v1, BuildNumber v2 ):
 *    Can compare any two BuildNumber instance to determined which is newer.
 *
 *  instance methods:
 *     getShortString() : Will return a string that represents the number.
 *     equals(other) : will return true if the the BuildNumber instances compare as the same.
 */

public class BuildNumber implements Comparable<BuildNumber>
{
   // ------------- Instance Variables --------------------------//
   private String shortString = null;

   // ------------- Class Variables -----------------------------//
   /**
    * Prefix of a build number placeholder that was never replaced.
    */
   static private final String TEMPLATE_STRING_PREFIX = "__BUILD_NUMBER__";

   /**
    * UNREPLACED_BUILD_NUMBER is the string that is used when the given string
    * is null or still holds the unreplaced placeholder.
    * 	when used, the string "0" will be returned.
    */
   public static final String UNREPLACED_BUILD_NUMBER = "0";

   /**
    * tokenizer for the string
    */
   static private final Pattern NUMERIC = Pattern.compile("(\\d+)", Pattern.CASE_INSENSITIVE );
   /**
    * A digit run followed by exactly one letter, e.g. "3a"; a token like "1dev" has several
    * letters, matches neither pattern and counts as zero.
    */
   static private final Pattern NUMERIC_WITH_SUFFIX = Pattern.compile("(\\d+)([a-z])", Pattern.CASE_INSENSITIVE );

   /**
    * Comparison Constants.
    */
   static final public int OLDERTHAN = 1;
   static final public int SAMEAS = 0;
   /**
    * Sign convention is reversed from Comparable: a newer left side gives -1, so sorting ascending
    * puts the newest build first.
    */
   static final public int NEWERTHAN = -1;

   // these are used to convert the string to array of numbers for comparison:
   private int[] versionNumbers;
   /**
    * Pattern a version string has to match; the trailing ".*" lets it accept any string.
    */
   static Pattern versionStringPattern = Pattern.compile("(?s)[0-9]*[a-z]*.*");

   // -------------- Class Methods  ------------------------------//

   /**
    * Construct the object from the input parameter
    *  @param str Should be in a format like 1.2 or 1.2.3a
    */
   public BuildNumber( String str )
   {
      // Every invalid, null or placeholder input becomes "0", so the constructor never throws on
      // bad text; a number too long for an int makes the text invalid.
      try
      {
         fromString( str );
      }
      catch( NumberFormatException e )
      {
         fromString( UNREPLACED_BUILD_NUMBER );
      }
   }

   /**
    * Helper function to avoid the need to use the new operator.
    *  @param str Should be in a format like 1.2 or 1.2.3a
    */
   static public BuildNumber create( String str )
   {
      return new BuildNumber( str );
   }

   /**
    * Helper function to avoid the need to use the new operator.
    * @return Return a new instance of this class that represents the default build number.
    */
   static public BuildNumber create()
   {
      return create( UNREPLACED_BUILD_NUMBER );
   }

   @Override
   public String toString()
   {
      return toString( this);
   }

   /**
    * To facilitate using this with a static method
    */
   static public String toString( final BuildNumber buildNum )
   {
      if( buildNum == null )
      {
         return "null";
      }
      else
      {
         int [] numbers = buildNum.getNumbers();
         StringBuilder sb = new StringBuilder( numbers.length * 3);
         for( int i=0; i<numbers.length; i++)
         {
            if( i > 0)
            {
               sb.append('.');
            }
            sb.append( numbers[i]);
         }
         return sb.toString();
      }
   }

   public void fromString( String str )
   {
      if( str == null )
      {
         str = UNREPLACED_BUILD_NUMBER;
      }

      if( str.startsWith( TEMPLATE_STRING_PREFIX ) )
      {
         str = UNREPLACED_BUILD_NUMBER;
      }
      // ensure that it conforms to our standard patterns!
      if( ! versionStringPattern.matcher( str ).matches() )
      {
         // The pattern ends in ".*" with DOTALL, so this branch is never taken.
         str = UNREPLACED_BUILD_NUMBER;
      }

      String [] tokens = StringUtils.split( str, '.');
      List<Integer> temp = new ArrayList<Integer>();
      Matcher m;
      for( int i=0; i<tokens.length; i++)
      {
         String s = tokens[i];
         // Each plain numeric token adds two entries, number then 0, so "1.2" becomes [1,0,2,0].
         if( (m = NUMERIC.matcher( s )).matches() )
         {
            temp.add( Integer.valueOf( m.group(1)));
            temp.add( Integer.valueOf( 0));  // the minor number for this is zero
         }
         else if( (m= NUMERIC_WITH_SUFFIX.matcher( s )).matches() )
         {
            temp.add( Integer.valueOf( m.group(1)));
            // The letter counts the same in either case: "3a" and "3A" both give [3,1].
            int val = 1 + Character.toLowerCase(m.group(2).charAt(0)) - 'a';
            temp.add( Integer.valueOf(val));  // 'a' = 1,  'b' = 2, etc
         }
         else
         {
            // Two entries like every other token, so "1.x.2" gives [1,0,0,0,2,0].
            temp.add( Integer.valueOf( 0));   // anything else counts as zero
            temp.add( Integer.valueOf( 0));
         }
      }
      // Integer.valueOf on a very long digit run throws NumberFormatException, which the
      // constructor catches.
      versionNumbers = ArrayUtils.toPrimitive( temp.toArray(new Integer[0]) );
      // Keeps the normalized input, so getShortString returns "0" for placeholder or null input
      // rather than the original text.
      shortString = str;
   }

   /**
    * Compares two instances -- are they the same.
    *  This may not be suitable for certain situations.  Consider using the static BuildNumber.compareBuildNum( )
    *  function instead.
    */
   @Override
   public boolean equals( Object other )
   {
      if( !(other instanceof BuildNumber) ) return false;

      if (this == other) return true;

      // We allow 1.2 == 1.2.0 in the comparison
      return this.compareTo( (BuildNumber) other ) == 0;
   }

   /**
    * hashCode leaves out trailing zero entries, since equals takes 1.2 and 1.2.0 as the same.
    */
   @Override
   public int hashCode()
   {
      int [] numbers = getNumbers();
      int length = numbers.length;
      while( length > 0 && numbers[length - 1] == 0 ) length--;
      return Arrays.hashCode( Arrays.copyOf( numbers, length ) );
   }

   /**
    * Implementation of Comparable<BuildNumber>
    */
   @Override
   public int compareTo( BuildNumber other )
   {
      return compareBuildNum( this, other );
   }

   /**
    *  @return OLDERTHAN, NEWERTHAN, SAMEAS constants
    */
   static public int compareBuildNum( final BuildNumber lhs, final BuildNumber rhs )
   {
      // first do the null conditions:
      int result = 0;
      if( lhs == rhs )
      {
         result = 0;
      }
      else if( lhs == null )
      {
         // A null build number counts as older than any non-null one; two nulls compare as the
         // same.
         result = OLDERTHAN;
      }
      else if( rhs == null )
      {
         result = NEWERTHAN;
      }
      else
      {
         result = compare( lhs.getNumbers(), rhs.getNumbers() );
      }
      return result;
   }

   /**
    * @return true if both build numbers compare as the same.
    */
   static public boolean equals( final BuildNumber lhs, final BuildNumber rhs )
   {
      return compareBuildNum( lhs, rhs ) == 0;
   }
   /**
    * @return OLDERTHAN, NEWERTHAN, SAMEAS comparison constants.
    */
   private static int compare( final int[] lhs, final int[] rhs )
   {
      int maxLen = lhs.length;
      if( rhs.length > maxLen )
      {
         maxLen = rhs.length;
      }

      // Missing trailing entries count as 0, so [1,0,2,0] equals [1,0,2,0,0,0].
      for( int ii = 0; ii < maxLen; ii++ )
      {
         int ourVal = ii < lhs.length ? lhs[ii] : 0;
         int theirVal = ii < rhs.length ? rhs[ii] : 0;

         if( ourVal > theirVal )
         {
            return NEWERTHAN;
         }
         if( ourVal < theirVal )
         {
            return OLDERTHAN;
         }
      }
      return SAMEAS;
   }

   /**
    * Accessory function.
    */
   public int [] getNumbers()
   {
      return versionNumbers;
   }

   public String getShortString()
   {
      // Always non-null once constructed, since the constructor sets it through fromString.
      if( shortString != null) {
         return shortString;
      }
      return toString();
   }
}
