package fenronor.mobility.internal;

/**
 * Interface to compare two objects.
 */
public interface Matchable {
    /**
     * Tests whether two objects differ.
     * @param other the other object to compare
     * @return true when the objects differ
     */
    boolean matches(Matchable other);
}
