/*
 * Holds running occurrence and coverage sums for one type name. addTypeCoverageInfo adds to them,
 * and the setters replace them.
 */
package com.vaadin.modernization.minifinder.report;

public class TypeCoverageRecord {

    private long totalOccurance;
    private long coverage;
    private String type;

    /**
     * Takes the occurrence total before coverage, unlike MethodCoverageRecord, so the argument
     * order matters when building a record directly.
     */
    public TypeCoverageRecord(String type, long totalOccurance, long coverage) {
        this.type = type;
        this.totalOccurance = totalOccurance;
        this.coverage = coverage;
    }

    /**
     * Adds to both sums: (4, 2) followed by (3, 1) gives 7 occurrences and coverage 3.
     */
    public void addTypeCoverageInfo(long occurance, long coverage) {
        this.totalOccurance += occurance;
        this.coverage += coverage;
    }

    public long getTotalOccurance() {
        return totalOccurance;
    }

    public void setTotalOccurance(long totalOccurance) {
        this.totalOccurance = totalOccurance;
    }

    public long getCoverage() {
        return coverage;
    }

    public void setCoverage(long coverage) {
        this.coverage = coverage;
    }

    public String getType() {
        return type;
    }

    public void setType(String clazz) {
        this.type = clazz;
    }
}
