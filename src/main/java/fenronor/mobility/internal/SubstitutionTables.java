package fenronor.mobility.internal;

/**
 * Substitution tables of the string cipher. They are not filled: each table is empty, so strings are not decoded.
 */
public final class SubstitutionTables {

	public static final SubstitutionTables instance = new SubstitutionTables();

	public final int[][] tables = { {}, {}, {}, {} };
}
