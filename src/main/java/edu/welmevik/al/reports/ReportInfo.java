package edu.welmevik.al.reports;

/* a local class used for organizing report information for display */

public class ReportInfo {

    public String reportName;
    public String reportID;
    
    public ReportInfo(String name, String ID) {
        reportName = name;
        reportID = ID;
    }
    
    /**
     * ArrayAdapter renders each item with toString(), so this is the text shown in the list.
     */
    @Override
    public String toString() {
        return reportName;
    }
}
