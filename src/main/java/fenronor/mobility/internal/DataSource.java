package fenronor.mobility.internal;

import java.util.ArrayList;

public interface DataSource {
    String getLabel();
    ArrayList getEntries();
}
