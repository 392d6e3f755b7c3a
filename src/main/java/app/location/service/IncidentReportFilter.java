/*
 * Accepts only names starting with incidentReport_ and ending with .awb; the directory argument is
 * ignored, so matching depends on the name alone.
 */
package app.location.service;

import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import java.io.File;
import java.io.FilenameFilter;

public final class IncidentReportFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        // Reading the field loads ReportJobIntentService
        int i = ReportJobIntentService.successCode;
        return name.startsWith("incidentReport_") && name.endsWith(".awb");
    }
}
