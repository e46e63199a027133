/*
 * A class name and a method name with the number of covered occurrences of that method, as
 * GoodNewsAnalysisPrinter lists them under the top used convertible APIs.
 */
package com.vaadin.modernization.minifinder.report.good;

public class ConvertibleApi {

    private final String className;
    private final String methodName;
    private long count;

    public ConvertibleApi(String className, String methodName, long count) {
        this.className = className;
        this.methodName = methodName;
        this.count = count;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
