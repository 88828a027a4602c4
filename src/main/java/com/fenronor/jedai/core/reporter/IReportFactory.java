package com.fenronor.jedai.core.reporter;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * This class instantiate <code>Report</code> objects.
 */
public interface IReportFactory {
    /**
     * Method to get ID of Factory
     * @return String representing Factory ID
     */
    String getId();
    /**
     * This method generates Report Object
     * @return instance of <code>Report</code>
     * @throws IOException if an IO error happen during object generation
     */
    @Nullable
    Report generate() throws IOException;
}
