package fenronor.mobility.internal;

/**
 * A table of the tracking database: its creation statements and its row counts.
 */
public interface TableSchema extends DataSource {
    void countEntries(DatabaseHelper databaseHelper);
}
