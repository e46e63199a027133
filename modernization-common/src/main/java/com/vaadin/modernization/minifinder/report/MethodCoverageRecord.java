/*
 * Holds running sums for one method name: a coverage count and a total count, each built up by
 * adding one method signature's figures at a time. Each call to addNewSignatureCoverageInfo adds
 * to both sums, while the setters replace them outright.
 */
package com.vaadin.modernization.minifinder.report;

public class MethodCoverageRecord {
    private String methodName;
    private long totalOfCoveragesPerMethodSignature;
    private long totalOfTotalsPerMethodSignature;

    /**
     * Takes coverage before total, the reverse of TypeCoverageRecord's constructor. The aggregator
     * starts both sums at zero.
     */
    public MethodCoverageRecord(String methodName, long totalOfCoveragesPerMethodSignature,
            long totalOfTotalsPerMethodSignature) {
        this.methodName = methodName;
        this.totalOfCoveragesPerMethodSignature = totalOfCoveragesPerMethodSignature;
        this.totalOfTotalsPerMethodSignature = totalOfTotalsPerMethodSignature;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public long getTotalOfCoveragesPerMethodSignature() {
        return totalOfCoveragesPerMethodSignature;
    }

    public void setTotalOfCoveragesPerMethodSignature(long totalOfCoveragesPerMethodSignature) {
        this.totalOfCoveragesPerMethodSignature = totalOfCoveragesPerMethodSignature;
    }

    public long getTotalOfTotalsPerMethodSignature() {
        return totalOfTotalsPerMethodSignature;
    }

    public void setTotalOfTotalsPerMethodSignature(long totalOfTotalsPerMethodSignature) {
        this.totalOfTotalsPerMethodSignature = totalOfTotalsPerMethodSignature;
    }

    /**
     * Adds one signature's counts: (2, 4) followed by (1, 3) leaves coverage 3 and total 7.
     */
    public void addNewSignatureCoverageInfo(long coverage, long total) {
        totalOfCoveragesPerMethodSignature += coverage;
        totalOfTotalsPerMethodSignature += total;
    }
}
