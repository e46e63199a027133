/*
 * Turns the occurrences collected during parsing into coverage figures and report rows.
 * processStats first hands the raw method and type occurrences to the printer. It then checks each
 * type expression, and each distinct method or constructor signature, against GoodNewsService. It
 * adds totals to the printer and appends rows in a fixed order: method rows per class, then
 * constructor rows, then the type table. The find methods split a Reporting by occurrence type and
 * group invocations by dependency class, producing the inputs processStats expects. Type coverage
 * builds up in a single aggregator per instance, so a second processStats call on the same
 * instance adds to it.
 */
package com.vaadin.modernization.minifinder.report;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.Reporting;
import com.vaadin.modernization.common.SyntacticPrimitive;
import com.vaadin.modernization.minifinder.report.good.GoodNewsService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AnalysisCalculator {

	public static final boolean MAXIFINDER_MODE = true;
	
	/**
	 * Limit on printed classes and on printed methods per class. processMethodInvocations sets it
	 * to Integer.MAX_VALUE, and because it is static that value then holds for every instance.
	 */
	private static int PRINT_NUMBER = 5;
	
	/**
	 * Stays null until the first type expression is processed; while null, appendTypeCoverageTable
	 * prints only its heading.
	 */
	private TypeCoverageAggregator typeCoverageAggregator;
	
	/**
	 * The printer needs the raw occurrence lists for its header and its no-match check. Rows are
	 * appended in call order, so the type table ends up after the method and constructor tables.
	 */
	public void processStats(AnalysisPrinter analysisPrinter, List<Occurrence> methodInvocations,
			Map<String,List<Occurrence>> methodInvocationsPerComponent, List<Occurrence> typeExpressions, List<Occurrence> allOccurrences) {
		analysisPrinter.setMethodOccurrences(methodInvocations);
		analysisPrinter.setTypeOccurences(typeExpressions);
		processTypeExpressions(typeExpressions, analysisPrinter, allOccurrences);
		processMethodInvocations(analysisPrinter, methodInvocationsPerComponent, allOccurrences);
		appendTypeCoverageTable(analysisPrinter);
	}

	private void appendTypeCoverageTable(AnalysisPrinter analysisPrinter) {
		analysisPrinter.addFreeText("");
		analysisPrinter.addFreeText("Direct Type Dependencies Coverage");
		
		if (typeCoverageAggregator == null) {
			// Nothing to report, no type expressions were processed
			return;
		}
		// Types are listed by total occurrences, highest first, each with an empty method column.
		for (Entry<String, TypeCoverageRecord> co :
				sortCountedTypeCoverage(typeCoverageAggregator.getAggregates()).entrySet()) {
			analysisPrinter.addStatLine(co.getKey(), "", co.getValue().getCoverage(), co.getValue().getTotalOccurance(), true, true);
		}
	}


	/**
	 * Each type expression counts as one occurrence, covered or not. Coverage is looked up with
	 * the occurrence's rule hash version and the element type name.
	 */
	private void processTypeExpressions(List<Occurrence> typeExpressions, AnalysisPrinter analysisPrinter, List<Occurrence> allOccurrences) {
		for (Occurrence typeOccurence : typeExpressions) {
			String clazz = typeOccurence.getInheritedClass();
			// Only one suffix is removed: com.vaadin.ui.Button[] becomes com.vaadin.ui.Button,
			// while X[][] becomes X[].
			if (clazz != null && clazz.endsWith("[]")) {
				// strip the array suffix so the element type is looked up
				clazz = clazz.substring(0, clazz.length() - 2);
			}
			boolean isCovered = GoodNewsService.INSTANCE.isCovered(
					GoodNewsService.getRuleHashVersion(typeOccurence, allOccurrences), clazz);
			analysisPrinter.saveTypeCoverage(1L, isCovered ? 1L : 0L);
			if (typeCoverageAggregator == null) {
				typeCoverageAggregator = new TypeCoverageAggregator();
			}
			typeCoverageAggregator.initForType(clazz);
			typeCoverageAggregator.addCoverageInfo(clazz, 1L, isCovered ? 1L : 0L);
		}
	}

	/**
	 * For every dependency class, counts how often each signature occurs and asks the service once
	 * per distinct signature. Results go into per-class method aggregators and constructor
	 * aggregators, which are then printed as two tables.
	 */
	private void processMethodInvocations(AnalysisPrinter analysisPrinter,
			Map<String,List<Occurrence>> methodInvocationsPerComponent, List<Occurrence> allOccurrences) {

		// With this limit no class or method falls into an others row, so every method of every
		// class gets its own line.
		PRINT_NUMBER = Integer.MAX_VALUE;
		
		Map<String, MethodCoverageAggregator> componentMethodCoverageAggregator = new HashMap<>();
		Map<String, ConstructorInvocationSignatureAggregator> componentCISCoverageAggregator = new HashMap<>();


		for (Entry<String, List<Occurrence>> mi : methodInvocationsPerComponent.entrySet()) {
			List<Occurrence> componentOccurrences = mi.getValue();

			// For example, three calls to setCaption(String) and one to setIcon(Resource) on the
			// same class give counts 3 and 1.
			Map<String, Long> countedOccurrences = componentOccurrences.stream()
					.collect(Collectors.groupingBy(Occurrence::getMethodSignature, Collectors.counting()));

			Map<String, Occurrence> signatureToOccurrence = new HashMap<>();
			// The last occurrence seen for a signature becomes the representative passed to the
			// coverage lookup.
			componentOccurrences.forEach(o -> signatureToOccurrence.put(o.getMethodSignature(), o));

			String fullClassName = mi.getKey();
			MethodCoverageAggregator mca = new MethodCoverageAggregator(fullClassName);
			ConstructorInvocationSignatureAggregator cisa = new ConstructorInvocationSignatureAggregator(fullClassName);
			componentMethodCoverageAggregator.put(fullClassName, mca);
			componentCISCoverageAggregator.put(fullClassName, cisa);

			for (Entry<String, Long> co : countedOccurrences.entrySet()) {
				String methodSignature = co.getKey();
				Occurrence occurrence = signatureToOccurrence.get(methodSignature);
				// A signature containing <init> is a constructor and goes to the constructor
				// aggregator and totals; any other signature is a method.
				boolean isConstructor = methodSignature.indexOf("<init>") > -1;
				String methodName = methodSignature;
				Long count = co.getValue();
				// Coverage is all or nothing per signature: a covered signature seen 3 times adds
				// 3, an uncovered one adds 0.
				Long coverage = findCount(occurrence, occurrence.getDependencyClass(), methodSignature, count, allOccurrences);

				if(!isConstructor) {
					mca.initForMethod(methodName);
					mca.addCoverageInfo(methodName, coverage, count);
				} else {
					cisa.initForMethod(methodSignature);
					cisa.addCoverageInfo(methodSignature, coverage, count);
				}

				analysisPrinter.saveMethodCoverage(isConstructor ? "Constructor Invocation Signature" : "Method Invocation", count, coverage);
			}

		}
		// Classes with the most occurrences are printed first.
		List<MethodCoverageAggregator> sortedAggregators = componentMethodCoverageAggregator.values().stream()
				.sorted((a1, a2) -> Long.compare(a2.getTotalOccurenceCount(), a1.getTotalOccurenceCount()))
				.collect(Collectors.toList());

		Long classPrintNumber = 0L;
		Long otherMethodNumber = 0L;
		Long otherMethodCoverage = 0L;
		
		// Methods run in sortCounted order. Rows past PRINT_NUMBER within a class, and whole
		// classes past PRINT_NUMBER, are summed into others figures instead of being printed.
		for (MethodCoverageAggregator componentCoverageInfo : sortedAggregators) {
			Long methodPrintNumber = 0L;
			Long otherCoverage = 0L;
			Long otherTotal = 0L;
			Long coverageSum = 0L;
			Long totalSum = 0L;
			
			HashMap<String, MethodCoverageRecord> methodNameBasedCoverageInfo = componentCoverageInfo.getAggregates();
			String fullClassName = componentCoverageInfo.getComponentClass();
			boolean firstPrint = true;
			for (Entry<String, MethodCoverageRecord> co : sortCounted(methodNameBasedCoverageInfo).entrySet()) {
				String methodName = co.getKey();
				long coverage = co.getValue().getTotalOfCoveragesPerMethodSignature();
				long count = co.getValue().getTotalOfTotalsPerMethodSignature();
				coverageSum += coverage;
				totalSum += count;
				
				if (classPrintNumber < PRINT_NUMBER) {
					if (methodPrintNumber < PRINT_NUMBER) {
						addStatLine(analysisPrinter, fullClassName, firstPrint, methodName, coverage, count);
						firstPrint = false;				
					} else {
						otherCoverage += coverage;
						otherTotal += count;
					}
					methodPrintNumber++;
				} else {
					otherMethodNumber += count;
					otherMethodCoverage += coverage;
				}
				

			}
			// With a limit of 5 and 8 methods in a class, this row covers the 3 methods past the
			// limit.
			if (methodPrintNumber - PRINT_NUMBER > 0) {
				analysisPrinter.addOthersStatLine(methodPrintNumber - PRINT_NUMBER, otherCoverage, otherTotal);
			}
			// A class whose methods total zero is not counted toward the class limit.
			if (totalSum != 0) {
				if (classPrintNumber < PRINT_NUMBER) {
					analysisPrinter.addStatLineSummary(coverageSum, totalSum);
				}
				classPrintNumber++;
			}
		}
		// Summarises the classes past the limit, with their pooled method coverage and totals.
		if (classPrintNumber - PRINT_NUMBER > 0) {
			analysisPrinter.addOthersSummary(classPrintNumber - PRINT_NUMBER, otherMethodCoverage, otherMethodNumber);
		}

		analysisPrinter.addFreeText("");
		analysisPrinter.addFreeText("Constructor Invocation Signature Coverage");
		
		// Constructor rows have no limit and are ordered by class total, then by signature count
		// within each class.
		List<ConstructorInvocationSignatureAggregator> sortedCISAggregators = componentCISCoverageAggregator.values().stream()
				.sorted((a1, a2) -> Long.compare(a2.getTotalOccurenceCount(), a1.getTotalOccurenceCount()))
				.collect(Collectors.toList());
		
		for (ConstructorInvocationSignatureAggregator cisa : sortedCISAggregators) {
			HashMap<String, MethodCoverageRecord> cisCoverageInfo = cisa.getAggregates();
			for (Entry<String, MethodCoverageRecord> co : sortCounted(cisCoverageInfo).entrySet()) {
				analysisPrinter.addStatLine(cisa.getComponentClass(), co.getKey(), co.getValue().getTotalOfCoveragesPerMethodSignature(),
						co.getValue().getTotalOfTotalsPerMethodSignature(), true, true);
			}
		}

		
	}

	/**
	 * Overridable hook for how one method row is added; the flag is passed through as the
	 * printer's class-name flag.
	 */
	protected void addStatLine(AnalysisPrinter analysisPrinter, String finalClassName, boolean firstPrint,
			String methodName, long coverage, long count) {
		analysisPrinter.addStatLine(finalClassName, methodName, coverage, count, firstPrint, true);
	}

	/**
	 * Returns the identifier just before the first '('. For example, setCaption(java.lang.String)
	 * gives setCaption, empty input gives <init>, and a signature without '(' gives an empty
	 * string.
	 */
	private String getMethodName(String methodSignature) {
		if (methodSignature.isEmpty()) {
			return "<init>";
		}
		Pattern methodNamePattern = Pattern.compile("[a-zA-Z0-9_]+(?=\\()");
		Matcher methodNameMatcher = methodNamePattern.matcher(methodSignature);
		if (methodNameMatcher.find()) {
			return methodNameMatcher.group(0);
		}
		return "";
	}

	/**
	 * Builds the service key from the class name and the quoted, trimmed signature. For example,
	 * com.vaadin.ui.Button and setCaption(String) give com.vaadin.ui.Button"setCaption(String)",
	 * and an empty signature is looked up as <init>. Returns count when covered, else 0.
	 */
	private Long findCount(Occurrence occurrence, String clazz, String methodSignature, Long count, List<Occurrence> allOccurrences) {
		methodSignature = methodSignature.isEmpty() ? "<init>" : methodSignature.trim();
		methodSignature = "\"" + methodSignature + "\"";
		return GoodNewsService.INSTANCE
				.isCovered(GoodNewsService.getRuleHashVersion(occurrence, allOccurrences), clazz + methodSignature)
						? count
						: 0L;
	}

	/**
	 * Orders keys by total count, highest first. Because the whole comparator is reversed, equal
	 * counts fall to descending name order: counts a=5, b=5 and c=7 give c, b, a. The name
	 * tie-break keeps the TreeMap from merging distinct keys with equal counts. The comparator
	 * reads counts from the source map, so only its keys may be inserted.
	 */
	private TreeMap<String, MethodCoverageRecord> sortCounted(Map<String, MethodCoverageRecord> methodNameBasedCoverage) {
		TreeMap<String, MethodCoverageRecord> sorted = new TreeMap<String, MethodCoverageRecord>(
				new Comparator<String>() {
					public int compare(String a, String b) {
						Long count1 = methodNameBasedCoverage.get(a).getTotalOfTotalsPerMethodSignature();
						Long count2 = methodNameBasedCoverage.get(b).getTotalOfTotalsPerMethodSignature();
						return Objects.equals(count1, count2) ? a.compareTo(b) : Long.compare(count1, count2);
					}
				}.reversed());
		sorted.putAll(methodNameBasedCoverage);
		return sorted;
	}
	
	/**
	 * Same ordering for type records: by total occurrences, with names descending on equal totals.
	 */
	private TreeMap<String, TypeCoverageRecord> sortCountedTypeCoverage(Map<String, TypeCoverageRecord> typeCoverage) {
		TreeMap<String, TypeCoverageRecord> sorted = new TreeMap<String, TypeCoverageRecord>(
				new Comparator<String>() {
					public int compare(String a, String b) {
						Long count1 = typeCoverage.get(a).getTotalOccurance();
						Long count2 = typeCoverage.get(b).getTotalOccurance();
						return Objects.equals(count1, count2) ? a.compareTo(b) : Long.compare(count1, count2);
					}
				}.reversed());
		sorted.putAll(typeCoverage);
		return sorted;
	 
	}

	/**
	 * Keeps only occurrences labelled Method Invocation or Constructor Invocation Signature, the
	 * same labels saveMethodCoverage distinguishes.
	 */
	public List<Occurrence> findMethodInvocations(Reporting reporting) {
		return reporting.getOccurrences().stream()
			.filter(o -> isSupportedMethod(o.getOccurrenceType()))
			.collect(Collectors.toList());
	}

	/**
	 * Keeps occurrences whose type is one of the fourteen type-use primitives listed in
	 * getLegacySupportedPrimitivesText.
	 */
	public List<Occurrence> findTypeExpressions(Reporting reporting) {
		return reporting.getOccurrences().stream()
				.filter(o -> isSupportedTypeExpression(o.getOccurrenceType()))
				.collect(Collectors.toList());
	}


	/**
	 * Static field and static initializer occurrences are each selected by a single primitive's
	 * text.
	 */
	public List<Occurrence> findStatics(Reporting reporting) {
		return reporting.getOccurrences().stream().filter(
			o -> SyntacticPrimitive.JDA_STATIC_FIELD.getText().equals(o.getOccurrenceType())).collect(Collectors.toList());
	}

	public List<Occurrence> findStaticInitializers(Reporting reporting) {
		return reporting.getOccurrences().stream()
				.filter(
						o -> SyntacticPrimitive.JDA_STATIC_INITIALIZER.getText()
								.equals(o.getOccurrenceType()))
				.collect(Collectors.toList());
	}

	private boolean isSupportedTypeExpression(String occurenceType) {
		return getSupportedPrimitivesText().contains(occurenceType);
	}

	public static List<String> getLegacySupportedPrimitivesText() {
		List<SyntacticPrimitive> primitives = Arrays.asList(
				SyntacticPrimitive.JDA_TYPE_DECLARATION,
				SyntacticPrimitive.JDA_TYPE_ARGUMENT,
				SyntacticPrimitive.JDA_CAST_EXPRESSION,
				SyntacticPrimitive.JDA_CATCH_VARIABLE_DECLARATION,
				SyntacticPrimitive.JDA_LOCAL_VAR,
				SyntacticPrimitive.JDA_QUALIFIED_NAME,
				SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION,
				SyntacticPrimitive.JDA_METHOD_RETURN_TYPE,
				SyntacticPrimitive.JDA_SINGLE_VARIABLE_DECLARATION,
				SyntacticPrimitive.JDA_THROW_TYPE,
				SyntacticPrimitive.JDA_FOR_LOOP_TYPE,
				SyntacticPrimitive.JDA_TYPE_PARAMETER,
				SyntacticPrimitive.JDA_MARKER_ANNOTATION,
				SyntacticPrimitive.JDA_TYPE_LITERAL
		);
		return primitives.stream().map(SyntacticPrimitive::getText).collect(Collectors.toList());
	}

	/**
	 * Set form of the same fourteen names, built anew on each call.
	 */
	public static Set<String> getSupportedPrimitivesText() {
		return new HashSet<>(getLegacySupportedPrimitivesText());
	}

	private boolean isSupportedMethod(String occurenceType) {
		return Objects.equals("Method Invocation", occurenceType)
				|| Objects.equals("Constructor Invocation Signature", occurenceType);
	}

	/**
	 * Replaces an empty dependency class with the inherited class on the given occurrences
	 * themselves, before grouping them by raw dependency type. Callers therefore see the changed
	 * occurrences too.
	 */
	public Map<String, List<Occurrence>> findUniqueInvocations(List<Occurrence> methodInvocations) {
		methodInvocations.forEach(o -> {
			if (o.getDependencyClass().isEmpty()) {
				o.setDependencyClass(o.getInheritedClass(), null);
			}
		});
		return methodInvocations.stream().collect( Collectors.groupingBy(Occurrence::getDependencyClassRawType) );
	}

}
