/*
 * Builds a set of string key/value pairs and renders them as one string. Each setter turns its
 * argument into text and stores it in a per-instance java.util.Properties under a key that decode
 * rebuilds from a slice of a static char table, XORing each char with a position-dependent mask.
 * The table and the mask value are static, so every instance shares them, and the static
 * initializer fills them in before any instance method can run. Callers set any subset of values,
 * in any order, then call toPropertyString to get them back as one concatenated string.
 */
package fenronor.mobility.internal;

import java.util.Enumeration;

public final class ConfigWriter
{
	/**
	 * Per-instance store of the values set so far; calling the same setter again replaces the
	 * earlier value, because Properties keeps one value per key.
	 */
	private java.util.Properties properties;

	static {
		// The fields assigned here are declared at the bottom without initializers, so later class
		// initialization does not overwrite these values, and assigning them ahead of their
		// declaration is a legal forward reference.
		initTables();
		// Assigned after initTables returns, so it becomes 1 only once the table and mask are in
		// place.
		state = 1;
	}

	public ConfigWriter() {
		// Created without defaults, so propertyNames in toPropertyString enumerates only keys
		// stored through the setters.
		properties = new java.util.Properties();
	}

	// Decodes a property key from the shared character table
	private static String decode(int length, char salt, int offset) {
		// Reads encodedChars from offset to offset+length-1, so that whole range must lie inside
		// the table. A length of 1 reads exactly one char, as the separator and terminator calls
		// do.
		char[] buffer = new char[length];
		for(int i = 0; i < length; i++)
		{
			// The char, the long product i*decodeKey and the salt are XORed as longs, and the cast
			// keeps the low 16 bits. Overflow in the product does no harm, because a wrapped
			// product still has the correct low bits. At i = 0 the product is 0, so with salt 0
			// the first char is copied from the table unchanged.
			buffer[i] = (char)(encodedChars[offset+i] ^ i * decodeKey ^ salt); // decode one char at a time
		}
		// A new String on each call; the callers intern it to get the pooled instance with the
		// same contents.
		return new String(buffer);
	}

	/**
	 * Numeric setters store String.valueOf of the argument, so an int 42 is stored as the text 42.
	 * The key slices sit end to end in the table: this one covers indices 0 to 4, and the next
	 * starts at 5.
	 */
	public final void setInt1(int i) { properties.setProperty(decode(5, '\ucd17', 0).intern(), String.valueOf(i)); }
	public final void setLong1(long l) { properties.setProperty(decode(11, '\ufa39', 5).intern(), String.valueOf(l)); }
	/**
	 * A salt of (char)0 makes the XOR with the salt a no-op, so only the position mask changes
	 * these chars.
	 */
	public final void setLong2(long l) { properties.setProperty(decode(7, (char)0, 16).intern(), String.valueOf(l)); }
	public final void setLong3(long l) { properties.setProperty(decode(7, (char)0, 23).intern(), String.valueOf(l)); }
	/**
	 * Text setters store the argument as given. Properties rejects a null value with a
	 * NullPointerException, so s must not be null.
	 */
	public final void setText1(String s) { properties.setProperty(decode(10, '\ua060', 30).intern(), s); }
	public final void setLong4(long l) { properties.setProperty(decode(10, (char)0, 40).intern(), String.valueOf(l)); }
	public final void setText2(String s) { properties.setProperty(decode(5, (char)0, 50).intern(), s); }
	public final void setLong5(long l) { properties.setProperty(decode(13, '\uce7b', 55).intern(), String.valueOf(l)); }
	public final void setText3(String s) { properties.setProperty(decode(12, '\u7f04', 68).intern(), s); }
	public final void setText4(String s) { properties.setProperty(decode(12, '\ub3c6', 80).intern(), s); }
	public final void setText5(String s) { properties.setProperty(decode(16, '\u77c6', 92).intern(), s); }
	public final void setText6(String s) { properties.setProperty(decode(6, (char)0, 108).intern(), s); }
	public final void setText7(String s) { properties.setProperty(decode(14, (char)0, 114).intern(), s); }
	public final void setText8(String s) { properties.setProperty(decode(10, '\ub5da', 128).intern(), s); }
	public final void setText9(String s) { properties.setProperty(decode(7, (char)0, 138).intern(), s); }
	public final void setText10(String s) { properties.setProperty(decode(10, '\ua1a0', 145).intern(), s); }
	public final void setText11(String s) { properties.setProperty(decode(7, (char)0, 155).intern(), s); }
	public final void setText12(String s) { properties.setProperty(decode(11, '\u7e7c', 162).intern(), s); }
	/**
	 * Writes three separate keys in the order x, y, z. Each double becomes its String.valueOf
	 * text, so 1.5 is stored as 1.5 and NaN as NaN.
	 */
	public final void setVector(double x, double y, double z) { 
		properties.setProperty(decode(12, (char)0, 173).intern(), String.valueOf(x));
		properties.setProperty(decode(13, (char)0, 185).intern(), String.valueOf(y));
		properties.setProperty(decode(14, (char)0, 198).intern(), String.valueOf(z));
	}
	public final void setInt2(int i) { properties.setProperty(decode(14, '\ufe3a', 212).intern(), String.valueOf(i)); }
	public final void setText13(String s) { properties.setProperty(decode(11, (char)0, 226).intern(), s); }
	public final void setText14(String s) { properties.setProperty(decode(7, (char)0, 237).intern(), s); }
	public final void setText15(String s) { properties.setProperty(decode(9, (char)0, 244).intern(), s); }
	/**
	 * Doubles are stored via String.valueOf, so very large or very small values take exponent
	 * form, such as 1.0E10.
	 */
	public final void setDouble1(double d) { properties.setProperty(decode(14, (char)0, 253).intern(), String.valueOf(d)); }
	public final void setDouble2(double d) { properties.setProperty(decode(15, (char)0, 267).intern(), String.valueOf(d)); }
	public final void setInt3(int i) { properties.setProperty(decode(15, (char)0, 282).intern(), String.valueOf(i)); }
	public final void setInt4(int i) { properties.setProperty(decode(9, '\u7272', 297).intern(), String.valueOf(i)); }
	public final void setLong6(long l) { properties.setProperty(decode(8, '\u8e41', 306).intern(), String.valueOf(l)); }
	public final void setText16(String s) { properties.setProperty(decode(14, '\u0b6a', 314).intern(), s); }
	public final void setText17(String s) { properties.setProperty(decode(21, (char)0, 328).intern(), s); }
	public final void setText18(String s) { properties.setProperty(decode(12, '\u6710', 349).intern(), s); }
	public final void setText19(String s) { properties.setProperty(decode(16, (char)0, 361).intern(), s); }
	public final void setText20(String s) { properties.setProperty(decode(17, '\ufa05', 377).intern(), s); }
	public final void setText21(String s) { properties.setProperty(decode(16, '\uc0a3', 394).intern(), s); }
	public final void setText22(String s) { properties.setProperty(decode(16, (char)0, 410).intern(), s); }
	public final void setText23(String s) { properties.setProperty(decode(22, (char)0, 426).intern(), s); }
	public final void setText24(String s) { properties.setProperty(decode(17, (char)0, 448).intern(), s); }
	public final void setText25(String s) { properties.setProperty(decode(15, (char)0, 465).intern(), s); }
	public final void setText26(String s) { properties.setProperty(decode(21, '\u19d7', 480).intern(), s); }
	public final void setText27(String s) { properties.setProperty(decode(19, '\u3cf2', 501).intern(), s); }
	public final void setText28(String s) { properties.setProperty(decode(16, '\u0587', 520).intern(), s); }
	public final void setText29(String s) { properties.setProperty(decode(17, '\ucaf4', 536).intern(), s); }
	public final void setText30(String s) { properties.setProperty(decode(18, (char)0, 553).intern(), s); }
	public final void setText31(String s) { properties.setProperty(decode(20, (char)0, 571).intern(), s); }
	public final void setText32(String s) { properties.setProperty(decode(23, '\u901e', 591).intern(), s); }
	public final void setText33(String s) { properties.setProperty(decode(23, (char)0, 614).intern(), s); }
	public final void setText34(String s) { properties.setProperty(decode(11, (char)0, 637).intern(), s); }
	public final void setText35(String s) { properties.setProperty(decode(14, '\u01fd', 648).intern(), s); }
	public final void setText36(String s) { properties.setProperty(decode(11, (char)0, 662).intern(), s); }
	public final void setText37(String s) { properties.setProperty(decode(22, '\ua92d', 673).intern(), s); }
	public final void setText38(String s) { properties.setProperty(decode(11, '\ua2f4', 695).intern(), s); }
	public final void setText39(String s) { properties.setProperty(decode(11, (char)0, 706).intern(), s); }
	public final void setText40(String s) { properties.setProperty(decode(8, (char)0, 717).intern(), s); }
	public final void setText41(String s) { properties.setProperty(decode(15, (char)0, 725).intern(), s); }
	public final void setText42(String s) { properties.setProperty(decode(24, (char)0, 740).intern(), s); }
	public final void setText43(String s) { properties.setProperty(decode(20, (char)0, 764).intern(), s); }
	public final void setText44(String s) { properties.setProperty(decode(20, (char)0, 784).intern(), s); }
	public final void setText45(String s) { properties.setProperty(decode(12, (char)0, 804).intern(), s); }
	public final void setText46(String s) { properties.setProperty(decode(13, (char)0, 816).intern(), s); }
	public final void setText47(String s) { properties.setProperty(decode(15, '\u4689', 829).intern(), s); }
	public final void setText48(String s) { properties.setProperty(decode(23, (char)0, 844).intern(), s); }
	public final void setText49(String s) { properties.setProperty(decode(12, (char)0, 867).intern(), s); }
	public final void setText50(String s) { properties.setProperty(decode(21, (char)0, 879).intern(), s); }
	public final void setText51(String s) { properties.setProperty(decode(10, '\u7d02', 900).intern(), s); }
	public final void setText52(String s) { properties.setProperty(decode(22, '\u7965', 910).intern(), s); }
	public final void setText53(String s) { properties.setProperty(decode(13, '\u6d72', 932).intern(), s); }
	public final void setText54(String s) { properties.setProperty(decode(17, (char)0, 945).intern(), s); }
	public final void setText55(String s) { properties.setProperty(decode(14, (char)0, 962).intern(), s); }
	public final void setText56(String s) { properties.setProperty(decode(19, '\u5ac6', 976).intern(), s); }
	public final void setText57(String s) { properties.setProperty(decode(21, '\u2b07', 995).intern(), s); }
	public final void setText58(String s) { properties.setProperty(decode(20, (char)0, 1016).intern(), s); }
	public final void setText59(String s) { properties.setProperty(decode(17, '\u9caa', 1036).intern(), s); }
	public final void setText60(String s) { properties.setProperty(decode(19, (char)0, 1053).intern(), s); }
	public final void setText61(String s) { properties.setProperty(decode(16, '\ua1ac', 1072).intern(), s); }
	public final void setText62(String s) { properties.setProperty(decode(15, (char)0, 1088).intern(), s); }
	public final void setText63(String s) { properties.setProperty(decode(20, (char)0, 1103).intern(), s); }
	public final void setText64(String s) { properties.setProperty(decode(23, (char)0, 1123).intern(), s); }
	public final void setText65(String s) { properties.setProperty(decode(16, '\ue27f', 1146).intern(), s); }
	public final void setText66(String s) { properties.setProperty(decode(21, (char)0, 1162).intern(), s); }
	/**
	 * Last key slice before the two single chars read by toPropertyString. It covers 1183 to 1199,
	 * leaving 1200 and 1201 for the separator and terminator.
	 */
	public final void setText67(String s) { properties.setProperty(decode(17, '\u4e55', 1183).intern(), s); }

	// Serializes all properties as key, separator, value, terminator
	public final String toPropertyString()
	{
		// Yields an empty string when no setter has been called on this instance.
		StringBuffer buffer = new StringBuffer();
		// Keys come out in the Properties hash order, not in the order the setters ran, so callers
		// must not rely on the order of pairs.
		for (Enumeration<?> enumeration = properties.propertyNames(); enumeration.hasMoreElements();)
    	{
			// The cast holds because the setters store only String keys.
			String key = (String)enumeration.nextElement();
			buffer.append(key);
			// Separator between key and value: one char at index 1200 with salt 0. By decode's i =
			// 0 case, that is the table char itself.
			buffer.append(decode(1, (char)0, 1200).intern());
			buffer.append(properties.getProperty(key));
			// Terminator appended after each pair, the last one included, so a non-empty result
			// ends with it.
			buffer.append(decode(1, (char)0, 1201).intern());
    	}
		return buffer.toString();
	}

	/**
	 * Key slices resume at 1202, just past the separator and terminator chars.
	 */
	public final void setText68(String s) { properties.setProperty(decode(21, (char)0, 1202).intern(), s); }
	public final void setText69(String s) { properties.setProperty(decode(14, '\u5767', 1223).intern(), s); }
	public final void setText70(String s) { properties.setProperty(decode(22, '\u1a81', 1237).intern(), s); }
	public final void setText71(String s) { properties.setProperty(decode(20, '\uf87a', 1259).intern(), s); }
	public final void setText72(String s) { properties.setProperty(decode(28, (char)0, 1279).intern(), s); }
	public final void setText73(String s) { properties.setProperty(decode(30, (char)0, 1307).intern(), s); }
	public final void setText74(String s) { properties.setProperty(decode(24, (char)0, 1337).intern(), s); }
	public final void setText75(String s) { properties.setProperty(decode(25, '\ufba1', 1361).intern(), s); }
	public final void setText76(String s) { properties.setProperty(decode(26, (char)0, 1386).intern(), s); }
	/**
	 * This slice ends at index 1425, so across all the calls the key slices cover table positions
	 * 0 through 1425.
	 */
	public final void setText77(String s) { properties.setProperty(decode(14, '\ueee7', 1412).intern(), s); }

	/**
	 * Sets the shared table and mask. The static initializer calls it once, before state is set.
	 */
	private static void initTables() 
    {
    	encodedChars = new char[]{};
    	// Multiplied by the char index in decode; only its low 16 bits can affect the decoded
    	// chars.
    	decodeKey = -5858213239123794118L;
    }
    /**
     * Encoded key chars that decode reads by offset and length.
     */
    private static char[] encodedChars;
    private static long decodeKey;
    /**
     * 0 until the static initializer finishes, then 1.
     */
    private static int state;
}
