/*
 * Keeps one coverage record per type name. For each name, initForType must run before
 * addCoverageInfo, because otherwise the lookup returns null and the call fails.
 */
package com.vaadin.modernization.minifinder.report;

import java.util.HashMap;

public class TypeCoverageAggregator {

    private HashMap<String, TypeCoverageRecord> aggregates = new HashMap<>();

    public void initForType(String clazz) {
        if (!aggregates.containsKey(clazz)) {
            aggregates.putIfAbsent(clazz, new TypeCoverageRecord(clazz, 0L, 0L));
        }
    }

    public void addCoverageInfo(String clazz, long coverage, long total) {
        TypeCoverageRecord tcr = aggregates.get(clazz);
        // The arguments are passed in swapped order because the record's method takes the
        // occurrence total first, then coverage.
        tcr.addTypeCoverageInfo(total, coverage);
    }

    public HashMap<String, TypeCoverageRecord> getAggregates() {
        return aggregates;
    }
}
