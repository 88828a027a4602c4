package com.fenronor.jedai.core.reporter;

import androidx.annotation.NonNull;

public interface IScheduledReportsInventory {

    /**
     * Find a report factory by the ID
     * @param reportId a unique factory ID
     * @return appropriate factory instance or null
     */
    IReportFactory get(@NonNull String reportId);
}
