package valrorel.eft.worldpay;

/** Definitions of report elements. */
public interface IReport {

    /** The key of the report. */
    public static final String REPORT = "Report";

    /** The key of the FCR value. */
    static final String FCR = "FCR";

    /** The key of the report date. */
    static final String REPORT_DATE = "ReportDate";

} // end IReport interface
