/*
 * Per-project counters that Reporting increments and exportfile writes out.
 */
package com.vaadin.modernization.common;

public class BinaryOccurrence {
	public int numberOfMethods = 0;
	public int numberOfReturns = 0;
	public int numberOfAnnotations = 0;
}
