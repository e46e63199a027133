/*
 * Groups coverage records for one component class by method name, adds each signature's coverage
 * and total counts into the matching record, and sums those counts over all methods.
 */
package com.vaadin.modernization.minifinder.report;

import java.util.HashMap;
import java.util.stream.Collectors;

public class ConstructorInvocationSignatureAggregator {
    private String componentClass;
    private HashMap<String, MethodCoverageRecord> aggregates = new HashMap<>();

    public ConstructorInvocationSignatureAggregator(String componentClass) {
        this.componentClass = componentClass;
    }

    public void initForMethod(String methodName) {
        if (!aggregates.containsKey(methodName)) {
            // Starts a record at zero only when the name is new, so repeated calls keep counts
            // already added.
            aggregates.putIfAbsent(methodName, new MethodCoverageRecord(
                    methodName, 0L, 0L
            ));
        }
    }

    public void addCoverageInfo(String methodName, long coverage, long total) {
        // Requires initForMethod for this name first; otherwise get returns null and the next line
        // throws NullPointerException.
        MethodCoverageRecord mcr = aggregates.get(methodName);
        mcr.addNewSignatureCoverageInfo(coverage, total);
    }

    public HashMap<String, MethodCoverageRecord> getAggregates() {
        return aggregates;
    }

    public String getComponentClass() {
        return componentClass;
    }

    /**
     * Sums each record's total; with no methods registered the result is 0.
     */
    public long getTotalOccurenceCount() {
        return aggregates.values()
                .stream()
                .collect(Collectors.summingLong(MethodCoverageRecord::getTotalOfTotalsPerMethodSignature));
    }

    public long getTotalCoverageCount() {
        return aggregates.values()
                .stream()
                .collect(Collectors.summingLong(MethodCoverageRecord::getTotalOfCoveragesPerMethodSignature));
    }
}
