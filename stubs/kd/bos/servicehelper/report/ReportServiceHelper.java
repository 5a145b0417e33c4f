/* Stand-in for the platform (not part of the permission module): the columns of a report form. This
   stand-in has no report designer; the host registers a report's columns with setColumns. */
package kd.bos.servicehelper.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.report.ReportColumn;

public class ReportServiceHelper {
    private static final Map<String, List<ReportColumn>> COLUMNS = new ConcurrentHashMap<>();

    /** Host hook. */
    public static void setColumns(String formNum, List<ReportColumn> columns) {
        COLUMNS.put(formNum, new ArrayList<>(columns));
    }

    /** The registered columns; null for a report with none. */
    public static List<ReportColumn> fetchRptAllColumns(String formNum) {
        List<ReportColumn> columns = COLUMNS.get(formNum);
        return columns == null ? null : new ArrayList<>(columns);
    }
}
