/*
 * Scores collected occurrences against migration records and feeds the results to an
 * AnalysisPrinter. Callers first select occurrences with findMethodInvocations and
 * findTypeExpressions, group the invocations by class with findUniqueInvocations, and then call
 * processStats, which records type coverage, prints per-class method tables, a constructor
 * signature table and finally a type coverage table in that order. The records map is keyed by
 * occurrence type text, then by class name, and each record contributes its signature. Coverage is
 * all or nothing per signature: its whole count is covered when a matching record exists, else
 * none of it.
 */
package com.vaadin.modernization.minifinder.report;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.Reporting;
import com.vaadin.modernization.common.SyntacticPrimitive;
import com.vaadin.modernization.minifinder.csv.DragonFlyRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AnalysisCalculator {
    public final static boolean MAXIFINDER_MODE = true;
    /**
     * Limit on detailed classes and methods per class. processMethodInvocations sets it to
     * Integer.MAX_VALUE before its tables, and since it is static the change holds for every
     * instance afterwards.
     */
    private static int PRINT_NUMBER = 5;
    /**
     * Created by the first type expression processStats sees and never cleared here, so a second
     * processStats call on the same instance adds to the earlier totals; stays null when there are
     * no type expressions.
     */
    private TypeCoverageAggregator typeCoverageAggregator;

    public void processStats(AnalysisPrinter analysisPrinter,
                             Map<String, List<Occurrence>> methodInvocationsPerComponent,
                             List<Occurrence> typeExpressions,
                             Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords) {

        // The call order sets the printed order of sections; the type coverage table reads the
        // aggregator filled by the first step, so it must come last.
        processTypeExpressions(typeExpressions, dragonFlyRecords, analysisPrinter);

        processMethodInvocations(analysisPrinter, methodInvocationsPerComponent, dragonFlyRecords);

        appendTypeCoverageTable(analysisPrinter);
    }

    private void appendTypeCoverageTable(AnalysisPrinter analysisPrinter) {
        // The header is printed even when there is no type data, in which case the table is left
        // empty.
        analysisPrinter.addFreeText("");
        analysisPrinter.addFreeText("Type Coverage");
        if (typeCoverageAggregator == null) {
            return;
        }
        for (Map.Entry<String, TypeCoverageRecord> co : sortCountedTypeCoverage(typeCoverageAggregator.getAggregates()).entrySet()) {
            analysisPrinter.addStatLine(co.getKey(), "",
                    co.getValue().getCoverage(),
                    co.getValue().getTotalOccurance(),
                    true, true);
        }
    }

    private void processTypeExpressions(List<Occurrence> typeExpressions, Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords, AnalysisPrinter analysisPrinter) {
        Set<String> typeRecords = getTypeRecords(dragonFlyRecords);
        for (Occurrence typeOccurence : typeExpressions) {
            String clazz = typeOccurence.getInheritedClass();
            // Only one trailing pair is removed: "Foo[]" becomes "Foo", while "Foo[][]" becomes
            // "Foo[]".
            if (clazz != null && clazz.endsWith("[]")) {
                clazz = clazz.substring(0, clazz.length() - 2);
            }
            // A type counts as covered when its class is a key under any of the supported
            // type-expression kinds in the records.
            boolean isCovered = typeRecords.contains(clazz);
            analysisPrinter.saveTypeCoverage(1L, isCovered ? 1L : 0L);

            if (typeCoverageAggregator == null) {
                typeCoverageAggregator = new TypeCoverageAggregator();
            }
            // Each occurrence adds one to the type's total and one or zero to its covered count.
            typeCoverageAggregator.initForType(clazz);
            typeCoverageAggregator.addCoverageInfo(clazz, 1L, isCovered ? 1L : 0L);
        }
    }

    private void processMethodInvocations(AnalysisPrinter analysisPrinter, Map<String, List<Occurrence>> uniqueMethodInvocations, Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords) {
        // With the limit at Integer.MAX_VALUE, every class and every method gets its own line and
        // the others branches below never fire.
        PRINT_NUMBER = Integer.MAX_VALUE;

        Map<String, Set<String>> methodRecords = getMethodRecords(dragonFlyRecords);
        Map<String, Set<String>> constructorRecords = getConstructorRecords(dragonFlyRecords);
        Map<String, MethodCoverageAggregator> componentMethodCoverageAggregator = new HashMap<>();
        Map<String, ConstructorInvocationSignatureAggregator> componentCISCoverageAggregator = new HashMap<>();

        for (Map.Entry<String, List<Occurrence>> mi : uniqueMethodInvocations.entrySet()) {

            List<Occurrence> allOccurrences = mi.getValue();
            // Occurrences of one class are counted per signature; for example three calls with
            // "setCaption(String)" and one with "<init>()" give {setCaption(String)=3,
            // <init>()=1}.
            Map<String, Long> countedOccurrences = allOccurrences.stream().collect(
                    Collectors.groupingBy(Occurrence::getMethodSignature, Collectors.counting())
            );
            String fullClassName = mi.getKey();

            Set<String> classMethodRecords = methodRecords.get(fullClassName);
            if (classMethodRecords == null)
                classMethodRecords = Collections.emptySet();

            Set<String> classConstructorRecords = constructorRecords.get(fullClassName);
            if (classConstructorRecords == null)
                classConstructorRecords = Collections.emptySet();

            // Method and constructor records are merged, so a signature found in either set counts
            // as covered.
            Set<String> classRecords = new HashSet<>();
            classRecords.addAll(classMethodRecords);
            classRecords.addAll(classConstructorRecords);

            MethodCoverageAggregator mca = new MethodCoverageAggregator(fullClassName);
            ConstructorInvocationSignatureAggregator cisa = new ConstructorInvocationSignatureAggregator(fullClassName);

            componentMethodCoverageAggregator.put(fullClassName, mca);
            componentCISCoverageAggregator.put(fullClassName, cisa);

            for (Map.Entry<String, Long> co : countedOccurrences.entrySet()) {
                String methodSignature = co.getKey();
                // Constructors are recognised by "<init>" anywhere in the signature and go to
                // their own aggregator and table.
                boolean isConstructor = methodSignature.indexOf("<init>") > -1;
                String methodName = methodSignature;

                Long count = co.getValue();
                // findCount returns either the whole count or zero.
                Long coverage = findCount(methodSignature, count, classRecords);

                if (!isConstructor) {
                    mca.initForMethod(methodName);
                    mca.addCoverageInfo(methodName, coverage, count);
                } else {
                    cisa.initForMethod(methodSignature);
                    cisa.addCoverageInfo(methodSignature, coverage, count);
                }

                // The labels match the SyntacticPrimitive texts for method invocation and
                // constructor signature.
                analysisPrinter.saveMethodCoverage(isConstructor ? "Constructor Invocation Signature" : "Method Invocation",
                        count, coverage);
            }
        }

        //method based += occurrence count.
        List<MethodCoverageAggregator> sortedAggregators = componentMethodCoverageAggregator
                .values().stream()
                .sorted((a1, a2) -> Long.compare(a2.getTotalOccurenceCount(),a1.getTotalOccurenceCount()))
                .collect(Collectors.toList());

         // Counts classes with a non-zero total, which are the only ones that get a summary or use
         // up the class limit.
         Long classPrintNumber = 0L;

        //sum up the print numbers regardless of occurrences as long as they pass the first print number condition.
        Long otherMethodNumber = 0L;
        // These two sum the occurrences and coverage of all methods in classes past the class
        // limit, for one closing summary line.
        Long otherMethodCoverage = 0L;

        for (MethodCoverageAggregator componentCoverageInfo : sortedAggregators) {
            Long methodPrintNumber = 0L;
            //sum up the print numbers regardless of occurrences as long as they pass the first print number condition.
            Long otherCoverage = 0L;
            Long otherTotal = 0L;

            Long coverageSum = 0L;
            Long totalSum = 0L;

            HashMap<String, MethodCoverageRecord> methodNameBasedCoverageInfo = componentCoverageInfo.getAggregates();
            String fullClassName = componentCoverageInfo.getComponentClass();

            // Only the first detailed line of each class passes true for firstPrint.
            boolean firstPrint = true;

            //Sort in descending order of total occurrence count
            for (Map.Entry<String, MethodCoverageRecord> co : sortCounted(methodNameBasedCoverageInfo).entrySet()) {
                String methodName = co.getKey();
                long coverage = co.getValue().getTotalOfCoveragesPerMethodSignature();
                long count = co.getValue().getTotalOfTotalsPerMethodSignature();

                coverageSum += coverage;
                totalSum += count;

                // With a limit of 5, a class's sixth and later methods would be summed into
                // otherCoverage and otherTotal, and every method of the sixth and later classes
                // into the class-level others; methodPrintNumber counts every method that passed
                // the class check, printed or not.
                if (classPrintNumber < PRINT_NUMBER) {
                    if (methodPrintNumber < PRINT_NUMBER) {
                        analysisPrinter.addStatLine(fullClassName, methodName, coverage, count,
                                firstPrint, true);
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
            // The difference is how many methods were folded into the others line, e.g. 8 methods
            // against a limit of 5 gives 3.
            if (methodPrintNumber - PRINT_NUMBER > 0) {
                analysisPrinter.addOthersStatLine(methodPrintNumber - PRINT_NUMBER, otherCoverage, otherTotal);
            }

            // A class whose methods all have zero occurrences gets no summary and does not count
            // towards the class limit.
            if (totalSum != 0) {

                if (classPrintNumber < PRINT_NUMBER) {
                    analysisPrinter.addStatLineSummary(coverageSum, totalSum);
                }

                classPrintNumber++;
            }
        }

        if (classPrintNumber - PRINT_NUMBER > 0) {
            analysisPrinter.addOthersSummary(classPrintNumber - PRINT_NUMBER, otherMethodCoverage, otherMethodNumber);
        }

        analysisPrinter.addFreeText("");
        analysisPrinter.addFreeText("Constructor Invocation Signature Coverage");
        List<ConstructorInvocationSignatureAggregator> sortedCISAggregators = componentCISCoverageAggregator
                .values().stream()
                .sorted((a1, a2) -> Long.compare(a2.getTotalOccurenceCount(),a1.getTotalOccurenceCount()))
                .collect(Collectors.toList());

        // Constructor signatures are printed without any limit, each on its own line, with classes
        // ordered by total occurrences.
        for (ConstructorInvocationSignatureAggregator cisa : sortedCISAggregators) {
            HashMap<String, MethodCoverageRecord> cisCoverageInfo = cisa.getAggregates();
            for (Map.Entry<String, MethodCoverageRecord> co : sortCounted(cisCoverageInfo).entrySet()) {
                analysisPrinter.addStatLine(cisa.getComponentClass(),
                        co.getKey(),
                        co.getValue().getTotalOfCoveragesPerMethodSignature(),
                        co.getValue().getTotalOfTotalsPerMethodSignature(),
                        true,
                        true
                );
            }
        }
    }

    private Map<String, Set<String>> getMethodRecords(Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords) {
        // When the records hold no method invocation entries, fillMigrations leaves the map empty
        // and every method scores zero.
        Map<String, List<DragonFlyRecord>> methodInvocationRecords = dragonFlyRecords.get("Method Invocation");
        Map<String, Set<String>> migrations = new HashMap<>();
        fillMigrations(methodInvocationRecords, migrations);

        return migrations;
    }

    private Map<String, Set<String>> getConstructorRecords(Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords) {
        // Constructor coverage comes from the class instance creation records.
        Map<String, List<DragonFlyRecord>> constructorRecords = dragonFlyRecords.get("Class Instance Creation");
        Map<String, Set<String>> migrations = new HashMap<>();
        fillMigrations(constructorRecords, migrations);

        return migrations;
    }

    /**
     * Union of the class keys found under the text of each supported type-expression kind; kinds
     * missing from the records add nothing.
     */
    private Set<String> getTypeRecords(Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords) {
        Set<String> coveredTypes = new HashSet<>();
        getSupportedPrimitivesText().forEach(
                (sp) -> {
                    Map<String, List<DragonFlyRecord>> records = dragonFlyRecords.get(sp);
                    if (records !=null)
                        coveredTypes.addAll(records.keySet());
                }
        );
        return coveredTypes;
    }

    private void fillMigrations(Map<String, List<DragonFlyRecord>> records, Map<String, Set<String>> migrations) {
        if (records == null)
            return;
        for (Map.Entry<String, List<DragonFlyRecord>> entry : records.entrySet()) {
            String clazz = entry.getKey();
            List<DragonFlyRecord> supportedRecords = entry.getValue();
            // Only the signatures of a class's records are kept, with duplicates collapsed.
            Set<String> signatures = supportedRecords.stream().map(DragonFlyRecord::getSignature).collect(Collectors.toSet());

            migrations.put(clazz, signatures);
        }
    }

    private String getMethodName(String methodSignature) {
        if (methodSignature.isEmpty())
            return "<init>";
        Pattern methodNamePattern = Pattern.compile("[a-zA-Z0-9_]+(?=\\()");
        Matcher methodNameMatcher = methodNamePattern.matcher(methodSignature);
        if (methodNameMatcher.find()) {
            return methodNameMatcher.group(0);
        }
        return "";
    }

    /**
     * A null set gives zero. An empty signature is covered when any record contains "<init>";
     * otherwise the trimmed signature must equal a record exactly, so " foo() " matches a record
     * "foo()" but "foo(int)" does not.
     */
    private Long findCount(String methodSignature, Long count, Set<String> methodRecords) {
        if (methodRecords == null)
            return 0L;

        if (methodSignature.isEmpty())
            return methodRecords.stream().anyMatch(
                    r -> r.contains("<init>")
            ) ? count : 0L;
        return methodRecords.stream().anyMatch(
                r -> r.equals(methodSignature.trim())
        ) ? count : 0L;
    }

    /**
     * Orders keys by descending total count; ties are broken by key so equal counts do not
     * collapse into one TreeMap entry, and because reversed() applies to the whole comparator the
     * tie order is descending too, e.g. {a=3, b=5, c=3} iterates b, c, a. The comparator looks
     * keys up in the source map, so only that map's keys can be inserted.
     */
    private TreeMap<String, MethodCoverageRecord> sortCounted(Map<String, MethodCoverageRecord> methodNameBasedCoverage) {
        TreeMap<String, MethodCoverageRecord> sorted = new TreeMap<>(new Comparator<String>() {
            // Note: this comparator imposes orderings that are inconsistent with equals.
            @Override
            public int compare(String key1, String key2) {
                Long count1 = methodNameBasedCoverage.get(key1).getTotalOfTotalsPerMethodSignature();
                Long count2 = methodNameBasedCoverage.get(key2).getTotalOfTotalsPerMethodSignature();
                // if count1 == count2, return key1.compareTo(key2) to avoid losing entries in the TreeMap.
                return count1.equals(count2) ? key1.compareTo(key2) : Long.compare(count1, count2);
            }
        }.reversed());
        sorted.putAll(methodNameBasedCoverage);
        return sorted;
    }

    /**
     * Same ordering as sortCounted, by each type's total occurrences.
     */
    private TreeMap<String, TypeCoverageRecord> sortCountedTypeCoverage(Map<String, TypeCoverageRecord> typeCoverage) {
        TreeMap<String, TypeCoverageRecord> sorted = new TreeMap<>(new Comparator<String>() {
            // Note: this comparator imposes orderings that are inconsistent with equals.
            @Override
            public int compare(String key1, String key2) {
                Long count1 = typeCoverage.get(key1).getTotalOccurance();
                Long count2 = typeCoverage.get(key2).getTotalOccurance();
                // if count1 == count2, return key1.compareTo(key2) to avoid losing entries in the TreeMap.
                return count1.equals(count2) ? key1.compareTo(key2) : Long.compare(count1, count2);
            }
        }.reversed());
        sorted.putAll(typeCoverage);
        return sorted;
    }

    /**
     * Keeps occurrences whose type text is "Method Invocation" or "Constructor Invocation
     * Signature".
     */
    public List<Occurrence> findMethodInvocations(Reporting reporting) {
        return reporting.getOccurrences().stream()
                .filter(o -> isSupportedMethod(o.getOccurrenceType()))
                .collect(Collectors.toList());
    }

    public List<Occurrence> findTypeExpressions(Reporting reporting) {
        return reporting.getOccurrences().stream()
                .filter(o -> isSupportedTypeExpression(o.getOccurrenceType()))
                .collect(Collectors.toList());
    }

    /**
     * findStatics and findStaticInitializers select by exact type text in the same way.
     */
    public List<Occurrence> findStatics(Reporting reporting) {
        return reporting.getOccurrences().stream()
                .filter(o -> SyntacticPrimitive.JDA_STATIC_FIELD.getText().equals(o.getOccurrenceType()))
                .collect(Collectors.toList());
    }

    public List<Occurrence> findStaticInitializers(Reporting reporting) {
        return reporting.getOccurrences().stream()
                .filter(o -> SyntacticPrimitive.JDA_STATIC_INITIALIZER.getText().equals(o.getOccurrenceType()))
                .collect(Collectors.toList());
    }

    private boolean isSupportedTypeExpression(String occurenceType) {
        return getSupportedPrimitivesText().contains(occurenceType);
    }

    /**
     * These eight kinds decide both which occurrences count as type expressions and under which
     * record keys a covered type is looked up.
     */
    private List<SyntacticPrimitive> getSupportedPrimitives() {
        return Arrays.asList(
                SyntacticPrimitive.JDA_TYPE_DECLARATION,
                SyntacticPrimitive.JDA_TYPE_ARGUMENT,
                SyntacticPrimitive.JDA_CAST_EXPRESSION,
                SyntacticPrimitive.JDA_CATCH_VARIABLE_DECLARATION,
                SyntacticPrimitive.JDA_LOCAL_VAR,
                SyntacticPrimitive.JDA_QUALIFIED_NAME,
                SyntacticPrimitive.JDA_INSTANCE_OF_EXPRESSION,
                SyntacticPrimitive.JDA_METHOD_RETURN_TYPE
        );
    }

    private Set<String> getSupportedPrimitivesText() {
        return getSupportedPrimitives().stream().map(sp -> sp.getText()).collect(Collectors.toSet());
    }

    private boolean isSupportedMethod(String occurenceType) {
        return Objects.equals("Method Invocation", occurenceType)
                || Objects.equals("Constructor Invocation Signature", occurenceType)
                ;
    }

    /**
     * Modifies the given occurrences: one with an empty dependency class takes its inherited class
     * instead, with no binding, so no JAR source is looked up. They are then grouped by the raw
     * dependency class that setDependencyClass derives, so each group holds all invocations on one
     * class.
     */
    public Map<String, List<Occurrence>> findUniqueInvocations(List<Occurrence> methodInvocations) {
        methodInvocations.forEach(o -> {
            if (o.getDependencyClass().isEmpty()) {
                o.setDependencyClass(o.getInheritedClass(), null);
            }
        });

        return methodInvocations.stream().collect(
                Collectors.groupingBy(Occurrence::getDependencyClassRawType));
    }
}
