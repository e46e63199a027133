/*
 * Shared collector that the analysis fills and exportfile reads. It keeps a list of source
 * occurrences in the order they were added, and counters per LogicalPhysicalProject. These are
 * keyed by that class's equals and hashCode, so projects with the same package, jar and project
 * share one counter.
 */
package com.vaadin.modernization.common;

import java.util.ArrayList;
import java.util.HashMap;

public class Reporting {
	private ArrayList<Occurrence> occurrences = new ArrayList<Occurrence>();
	public HashMap<LogicalPhysicalProject, BinaryOccurrence> binaryOccurrences = new HashMap<LogicalPhysicalProject, BinaryOccurrence>();
	
	public void addOccurrence(Occurrence occurrence) {
		this.occurrences.add(occurrence);
	}
	
	public void addOrIncrement(LogicalPhysicalProject project, SyntacticPrimitive primitive) {
		// Nothing to count without a project
		if (project == null) return;
		
		if (!binaryOccurrences.containsKey(project)) {
			binaryOccurrences.put(project, new BinaryOccurrence());
		}
		
		switch (primitive) {
			case JDA_METHOD_INVOCATION:
				binaryOccurrences.get(project).numberOfMethods++;
				break;
			case JDA_EXPRESSION_EVALUATION:
				binaryOccurrences.get(project).numberOfReturns++;
				break;
			case JDA_MARKER_ANNOTATION:
				binaryOccurrences.get(project).numberOfAnnotations++;
				break;
			// For example, a Type Declaration primitive creates a zeroed counter for a new project
			// but changes no count.
			default: // Other primitives are not counted in this report.
		}
				
	}
	
	/**
	 * Returns the stored list itself, so callers see later additions and can change it.
	 */
	public ArrayList<Occurrence> getOccurrences() {
		return this.occurrences;
	}
	
}
