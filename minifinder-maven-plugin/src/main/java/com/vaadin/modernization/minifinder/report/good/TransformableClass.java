/*
 * Immutable value that pairs a class name with three long counts. The counts are set once in the
 * constructor and exposed only through getters, and the class checks no relation between them, so
 * callers must supply consistent values.
 */
package com.vaadin.modernization.minifinder.report.good;

public class TransformableClass {

    private final String className;
    private final long coveredLoc;
    private final long convertibleLoc;
    private final long allLoc;

    public TransformableClass(String className, long coveredLoc,
            long convertibleLoc, long allLoc) {
        this.className = className;
        this.coveredLoc = coveredLoc;
        this.convertibleLoc = convertibleLoc;
        this.allLoc = allLoc;
    }

    public String getClassName() {
        return className;
    }

    public long getCoveredLoc() {
        return coveredLoc;
    }

    public long getConvertibleLoc() {
        return convertibleLoc;
    }

    public long getAllLoc() {
        return allLoc;
    }
}
