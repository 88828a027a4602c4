package fenronor.mobility.internal;

/**
 * A place label and how often it was seen.
 */
public final class CountedLabel {

    public final String label;

    public final int count;

    public CountedLabel(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
