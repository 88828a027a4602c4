/*
 * Static helpers for null-tolerant string work: empty checks, equality that treats two nulls as
 * equal, trimming a chosen set of characters (or whitespace when that set is empty) from either
 * end, and joining part of an array with a separator. trim runs trimStart and then trimEnd, and
 * the whole-array join hands off to the ranged join.
 */
package com.valnozo.core.NMEAParser;

public final class DotNetToJavaStringHelper
{
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.equals("");
	}

	public static boolean stringsEqual(String lhs, String rhs) {
		// A null and a non-null string are never equal here, but two nulls are.
		return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
	}

	public static String trim(String string, char[] charsToTrim) {
		return trimEnd(trimStart(string, charsToTrim), charsToTrim);
	}

	public static String trimStart(String string, char[] charsToTrim) {
		// A null charsToTrim leaves the string unchanged, while an empty array switches to
		// whitespace trimming.
		if ((string == null) || (charsToTrim == null)) {
			return string;
		}
		else {
			int indexTrimmedTo = 0;
			char[] charArray = string.toCharArray();
			int charArrayLength = string.length();
			for (int currentIndex = 0; currentIndex < charArrayLength; ++currentIndex) {
				boolean trimCharFound = false;
				if (charsToTrim.length != 0) {
					// trim all chars in charsToTrim
					for (int currentTrimCharIndex = 0; currentTrimCharIndex < charsToTrim.length; ++currentTrimCharIndex) {
						if (charArray[currentIndex] == charsToTrim[currentTrimCharIndex]) {
							// indexTrimmedTo sits one past the last matched prefix character, so
							// "xxab" with {'x'} gives "ab".
							indexTrimmedTo = currentIndex + 1;
							trimCharFound = true;
							break;
						}
					}
				}
				else {
					// trim whitespace
					if (Character.isWhitespace(charArray[currentIndex])) {
						indexTrimmedTo = currentIndex + 1;
						trimCharFound = true;
					}
				}
				// The scan stops at the first character not in the set, so matches further in are
				// kept.
				if (trimCharFound == false) {
					break;
				}
			}
			return string.substring(indexTrimmedTo);
		}
	}

	public static String trimEnd(String string, char[] charsToTrim) {
		if ((string == null) || (charsToTrim == null)) {
			return string;
		}
		else {
			// Starting at the length means nothing is cut unless the last character matches;
			// "abyy" with {'y'} stops at 2 and gives "ab".
			int indexTrimmedTo = string.length();
			char[] charArray = string.toCharArray();
			int charArrayLength = string.length();
			for (int currentIndex = charArrayLength - 1; currentIndex >= 0; --currentIndex) {
				boolean trimCharFound = false;
				if (charsToTrim.length != 0) {
					// trim all chars in charsToTrim
					for (int currentTrimCharIndex = 0; currentTrimCharIndex < charsToTrim.length; ++currentTrimCharIndex) {
						if (charArray[currentIndex] == charsToTrim[currentTrimCharIndex]) {
							indexTrimmedTo = currentIndex;
							trimCharFound = true;
							break;
						}
					}
				}
				else {
					// trim whitespace
					if (Character.isWhitespace(charArray[currentIndex])) {
						indexTrimmedTo = currentIndex;
						trimCharFound = true;
					}
				}
				if (trimCharFound == false) {
					break;
				}
			}
			return string.substring(0, indexTrimmedTo);
		}
	}

	public static String join(String separator, String[] values) {
		return values == null ? null : join(separator, values, 0, values.length);
	}

	public static String join(String separator, String[] values, int startIndex, int count) {
		StringBuilder value = new StringBuilder();
		if (values == null) {
			return null;
		}
		else {
			// The loop ends at the array end or after count items, whichever comes first;
			// startIndex 1 and count 5 over three items joins only indexes 1 and 2.
			for (int currentValueIndex = startIndex; currentValueIndex < values.length && (currentValueIndex - startIndex) < count; ++currentValueIndex) {
				// A separator goes before every item but the first, even a null item, so {"a",
				// null, "b"} with "," gives "a,,b".
				if ((separator != null) && (currentValueIndex > startIndex)) {
					value.append(separator);
				}
				if (values[currentValueIndex] != null) {
					value.append(values[currentValueIndex]);
				}
			}
			return value.toString();
		}
	}

}
