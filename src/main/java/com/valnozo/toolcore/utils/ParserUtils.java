/*
 * Parses a signed integer from the characters [fromPos, toPos) of a StringBuffer without first
 * making a substring. It accepts an optional leading '-', takes digits in the given radix and
 * throws NumberFormatException on any bad character or on overflow. The shorter overload uses
 * radix 10.
 */
package com.valnozo.toolcore.utils;

public class ParserUtils {

	public static int parseInt(StringBuffer s, int fromPos, int toPos, int radix)
		     throws NumberFormatException {
	  if (s == null) {
	      throw new NumberFormatException("null");
	  }

	  if (s.length() == 0) {
	      throw new NumberFormatException("empty buffer");
	  }
	  
	  if (radix < Character.MIN_RADIX) {
	      throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
	  }

	  if (radix > Character.MAX_RADIX) {
	      throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
	  }

	  int result = 0;
	  boolean negative = false;
	  int i = 0, len = toPos - fromPos;
	  // The accumulator runs negative. Its floor is -MAX_VALUE for positive input and MIN_VALUE
	  // for negative input, because MIN_VALUE has one more unit of magnitude.
	  int limit = -Integer.MAX_VALUE;
	  int multmin;
	  int digit;

	  if (len <= 0) {
		  throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	  }

	  char firstChar = s.charAt(fromPos);
	  // The only character below '0' accepted first is '-', so '+' throws; other non-digits fail
	  // later in the loop.
	  if (firstChar < '0') { // Possible leading "-"
	      if (firstChar == '-') {
	          negative = true;
	          limit = Integer.MIN_VALUE;
	      } else {
	          throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	      }

	      if (len == 1) { // Cannot have lone "-"
	    	  throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	      }
	      i++;
	  }
	  // If the result is already below multmin, multiplying by radix would pass limit.
	  // "2147483648": -214748364*10 = -2147483640, which is below limit+8 = -2147483639, so it
	  // throws; with '-', the limit is MIN_VALUE and the same digits succeed.
	  multmin = limit / radix;
	  while (i < len) {
	      // Accumulating negatively avoids surprises near MAX_VALUE
	      digit = Character.digit(s.charAt(fromPos + (i++)),radix);
	      if (digit < 0) {
	          throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	      }
	      if (result < multmin) {
	          throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	      }
	      result *= radix;
	      if (result < limit + digit) {
	          throw new NumberFormatException("For input string " + s.substring(fromPos, toPos));
	      }
	      result -= digit;
	  }

	  // Flips the negative accumulator back for input without '-'.
	  if (!negative) {
	      result = -result;
	  }
	  return result;	
	}

	  public static int parseInt(StringBuffer s, int fromPos, int toPos)
	  	throws NumberFormatException {
	  return parseInt(s, fromPos, toPos, 10);
	  }
}
