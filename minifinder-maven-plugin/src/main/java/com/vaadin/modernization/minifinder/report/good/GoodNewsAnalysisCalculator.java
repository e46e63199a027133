/*
 * Walks every occurrence once and classifies each one as a method invocation, a constructor
 * signature or another supported primitive matched by its inherited class. For each one it builds
 * a lookup signature, with and without quotes, and asks GoodNewsService whether the rule hash
 * version or the estimate hash version covers it. Each classified occurrence adds to the
 * convertible totals, and rule coverage also adds to per-file and per-class-method counts. After
 * the loop the results are pushed into the printer, which must be a GoodNewsAnalysisPrinter
 * because every setter casts to it. All counters are instance fields that are never reset, so
 * calling processStats twice on one instance adds to the earlier totals.
 */
package com.vaadin.modernization.minifinder.report.good;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.SyntacticPrimitive;
import com.vaadin.modernization.minifinder.report.AnalysisCalculator;
import com.vaadin.modernization.minifinder.report.AnalysisPrinter;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class GoodNewsAnalysisCalculator extends AnalysisCalculator {

    /**
     * The lookahead matches an identifier directly before "(" without consuming the parenthesis,
     * so find() on "void setValue(String)" skips "void" and yields "setValue".
     */
    private static Pattern METHOD_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]+(?=\\()");

    /**
     * Maps a path to the number of its occurrences covered by the rule hash version only; estimate
     * coverage is not counted here.
     */
    private Map<String, Integer> pathToCoverage = new HashMap<>();
    /**
     * Maps a path to the number of classified occurrences in it, covered or not; this is the
     * denominator of the per-class automation percentage.
     */
    private Map<String, Integer> pathToConvertibleLoc = new HashMap<>();
    /**
     * Keys are the dependency class with any generic part kept; generics are stripped later in
     * setConvertibleApis.
     */
    private Map<String, Map<String, Integer>> classToMethodCoverage = new HashMap<>();
    /**
     * Keyed by line number alone, with a set of paths as the value, so each distinct (line, path)
     * pair is counted once however many occurrences share it.
     */
    private Map<Integer, Set<String>> uniqueConvertibleLocUnits = new HashMap<>();

    private Integer convertibleLoc = 0;
    private Integer transformedOrEasyToImplement = 0;

    @Override
    public void processStats(AnalysisPrinter analysisPrinter,
            List<Occurrence> methodInvocations,
            Map<String, List<Occurrence>> methodInvocationsPerComponent,
            List<Occurrence> typeExpressions,
            List<Occurrence> allOccurrences) {
        super.processStats(analysisPrinter, methodInvocations, methodInvocationsPerComponent,
                typeExpressions, allOccurrences);

        // Collectors.toMap throws IllegalStateException if two LOC occurrences share a path; the
        // line of each LOC occurrence is later read as that file's total line count.
        Map<String, Occurrence> pathToLoc = allOccurrences.stream()
                .filter(o2 -> SyntacticPrimitive.PFNDR_LOC.getText()
                        .equals(o2.getOccurrenceType())).collect(
                        Collectors.toMap(Occurrence::getPath, Function.identity()));
        for (Occurrence o : allOccurrences) {
            String occurrenceType = o.getOccurrenceType();
            boolean isCovered = false;
            boolean isMethodInvocation = false;

            // Both hash versions are computed for every occurrence, including ones that match no
            // branch below.
            HashVersion ruleHashVersion = GoodNewsService.getRuleHashVersion(o, allOccurrences);
            HashVersion estimateHashVersion = GoodNewsService
                    .getEstimateHashVersion(o, allOccurrences);
            if (SyntacticPrimitive.JDA_METHOD_INVOCATION.getText().equals(occurrenceType)) {
                String clazzSignature = o.getDependencyClass();
                // Cuts the generic part before the lookup, so "java.util.List<String>" becomes
                // "java.util.List".
                if (clazzSignature.contains("<")) {
                    int index = clazzSignature.indexOf("<");
                    clazzSignature = clazzSignature.substring(0, index);
                }
                isMethodInvocation = true;
                // For class "a.B" and method " foo() " the two candidates are a.B"foo()" and
                // a.Bfoo(), and a hit on either counts.
                isCovered = GoodNewsService.INSTANCE.isCovered(ruleHashVersion,
                        getSignatureWithQuotes(clazzSignature, o.getMethodSignature())) ||
                        GoodNewsService.INSTANCE.isCovered(ruleHashVersion,
                                getSignatureWithoutQuotes(clazzSignature, o.getMethodSignature()));
                // Counted whether or not the call is covered.
                convertibleLoc++;
                addUniqueConvertibleLoc(o);
                addPathToConvertibleLoc(o);
                // Estimate coverage is only consulted when rule coverage failed, and either one
                // counts as transformed or easy to implement.
                if (isCovered ||
                        GoodNewsService.INSTANCE.isCovered(estimateHashVersion,
                                getSignatureWithQuotes(clazzSignature, o.getMethodSignature())) ||
                        GoodNewsService.INSTANCE.isCovered(estimateHashVersion,
                                getSignatureWithoutQuotes(clazzSignature, o.getMethodSignature()))) {

                    transformedOrEasyToImplement++;

                }
            } else if (SyntacticPrimitive.CONSTRUCTOR_SIGNATURE.getText()
                    .equals(occurrenceType)) {
                // Same lookup as for invocations, but isMethodInvocation stays false, so
                // constructors never reach classToMethodCoverage.
                String clazzSignature = o.getDependencyClass();
                if (clazzSignature.contains("<")) {
                    int index = clazzSignature.indexOf("<");
                    clazzSignature = clazzSignature.substring(0, index);
                }
                isCovered = GoodNewsService.INSTANCE.isCovered(ruleHashVersion,
                        getSignatureWithQuotes(clazzSignature, o.getMethodSignature())) ||
                        GoodNewsService.INSTANCE.isCovered(ruleHashVersion,
                                getSignatureWithoutQuotes(clazzSignature, o.getMethodSignature()));
                convertibleLoc++;
                addUniqueConvertibleLoc(o);
                addPathToConvertibleLoc(o);
                if (isCovered ||
                        GoodNewsService.INSTANCE.isCovered(estimateHashVersion,
                                getSignatureWithQuotes(clazzSignature, o.getMethodSignature())) ||
                        GoodNewsService.INSTANCE.isCovered(estimateHashVersion,
                                getSignatureWithoutQuotes(clazzSignature, o.getMethodSignature()))) {

                    transformedOrEasyToImplement++;
                }

            } else if (AnalysisCalculator.getSupportedPrimitivesText()
                    .contains(occurrenceType)) {
                // Other supported primitives are looked up by inherited class alone, with an empty
                // method part, so "a.B" becomes a.B"" and a.B.
                String signature = o.getInheritedClass();
                if (signature.contains("<")) {
                    int index = signature.indexOf("<");
                    signature = signature.substring(0, index);
                }
                isCovered = GoodNewsService.INSTANCE
                        .isCovered(ruleHashVersion, getSignatureWithQuotes(signature, ""))
                        || GoodNewsService.INSTANCE
                        .isCovered(ruleHashVersion, getSignatureWithoutQuotes(signature, ""));
                convertibleLoc++;
                addUniqueConvertibleLoc(o);
                addPathToConvertibleLoc(o);
                if (isCovered ||
                        GoodNewsService.INSTANCE
                                .isCovered(estimateHashVersion,
                                        getSignatureWithQuotes(signature, "")) ||
                        GoodNewsService.INSTANCE
                                .isCovered(estimateHashVersion,
                                        getSignatureWithoutQuotes(signature, ""))) {

                    transformedOrEasyToImplement++;

                }

            }

            // Only rule coverage raises a file's covered count, so the automation percentage
            // ignores estimate hits.
            if (isCovered) {
                Integer coverage = pathToCoverage.get(o.getPath());
                if (coverage == null) {
                    pathToCoverage.put(o.getPath(), 1);
                } else {
                    pathToCoverage.put(o.getPath(), ++coverage);
                }
            }

            if (isCovered && isMethodInvocation) {
                // The raw class with generics is used as the key, so the same class with different
                // type arguments gives separate entries until the printer merges them by simple
                // name.
                String clazz = o.getDependencyClass();
                String method = o.getMethodSignature().trim();
                Map<String, Integer> classMethods = classToMethodCoverage.get(clazz);
                if (classMethods == null) {
                    classMethods = new HashMap<>();
                    classToMethodCoverage.put(clazz, classMethods);
                }
                Integer coverage = classMethods.get(method);
                if (coverage == null) {
                    classMethods.put(method, 1);
                } else {
                    classMethods.put(method, ++coverage);
                }
            }


        }

        // The printer's lists and totals must be filled before it renders anything, since
        // rendering only reads this state.
        setTopTransformableClasses(analysisPrinter, pathToLoc);
        setConvertibleApis(analysisPrinter);
        setConvertibleLoc(analysisPrinter);
        setUniqueConvertibleLoc(analysisPrinter);
        setTransformedOrEasyToImplement(analysisPrinter);

    }

    /**
     * Records the occurrence's path under its line number; a repeated (line, path) pair leaves the
     * set unchanged.
     */
    private void addUniqueConvertibleLoc(Occurrence o) {
        int line = o.getLine();
        String path = o.getPath();

        Set<String> units = uniqueConvertibleLocUnits.get(line);
        if (units == null) {
            units = new HashSet<>();
            uniqueConvertibleLocUnits.put(line, units);
        }

        units.add(path);
    }

    /**
     * Builds the quoted form, e.g. ("a.B ", "foo()") gives a.B"foo()".
     */
    private String getSignatureWithQuotes(String prefix, String suffix) {
        return prefix.trim() + "\"" + suffix.trim() + "\"";
    }

    private String getSignatureWithoutQuotes(String prefix, String suffix) {
        return prefix.trim() + suffix.trim();
    }

    /**
     * Counts each classified occurrence per path, starting at 1 on first sight.
     */
    private void addPathToConvertibleLoc(Occurrence occurrence) {
        Integer coverage = pathToConvertibleLoc.get(occurrence.getPath());
        if (coverage == null) {
            pathToConvertibleLoc.put(occurrence.getPath(), 1);
        } else {
            pathToConvertibleLoc.put(occurrence.getPath(), ++coverage);
        }
    }

    /**
     * Signatures with no identifier before "(" are skipped. The class is reduced to its simple
     * name, e.g. "com.x.Button<T>" becomes "Button", and the printer adds up counts for equal
     * class and method names.
     */
    private void setConvertibleApis(AnalysisPrinter analysisPrinter) {
        for (String clazz : classToMethodCoverage.keySet()) {
            for (Map.Entry<String, Integer> methodCoverage : classToMethodCoverage.get(clazz).entrySet()) {
                String methodSignature = methodCoverage.getKey();
                Integer coverage = methodCoverage.getValue();
                Matcher methodNameMatcher = METHOD_NAME_PATTERN.matcher(methodSignature);
                if (methodNameMatcher.find()) {
                    String clazzFQN = clazz;
                    if (clazzFQN.contains("<")) {
                        clazzFQN = clazz.substring(0, clazz.indexOf("<"));
                    }
                    String uiFriendlyClazz = clazzFQN.substring(clazzFQN.trim().lastIndexOf('.') + 1);
                    String uiFriendlyMethod = methodNameMatcher.group(0);
                    ((GoodNewsAnalysisPrinter) analysisPrinter).addConvertibleApi(uiFriendlyClazz,
                            uiFriendlyMethod, coverage);
                }
            }
        }
    }

    /**
     * Only paths with at least one rule-covered occurrence get an entry. The file name is cut at
     * its first dot, so "Main.view.java" becomes "Main".
     */
    private void setTopTransformableClasses(AnalysisPrinter analysisPrinter,
            Map<String, Occurrence> pathToLoc) {
        for (Map.Entry<String, Integer> entry : pathToCoverage.entrySet()) {
            String path = entry.getKey();
            Integer count = entry.getValue();
            int allLines = pathToLoc.get(path).getLine();
            Integer convertibleLocs = pathToConvertibleLoc.get(path);
            String fileNameWithExt = Paths.get(path).getFileName().toString();
            String fileNameNoExt = fileNameWithExt
                    .substring(0, fileNameWithExt.indexOf('.'));
            ((GoodNewsAnalysisPrinter) analysisPrinter).addTransformableClass(
                    new TransformableClass(fileNameNoExt, count, convertibleLocs, allLines));
        }
    }

    private void setConvertibleLoc(AnalysisPrinter analysisPrinter) {
        ((GoodNewsAnalysisPrinter) analysisPrinter).setConvertibleLoc(convertibleLoc);
    }

    private void setTransformedOrEasyToImplement(AnalysisPrinter analysisPrinter) {
        ((GoodNewsAnalysisPrinter) analysisPrinter).setTransformedOrEasyToImplement(transformedOrEasyToImplement);
    }

    private void
    setUniqueConvertibleLoc(AnalysisPrinter analysisPrinter) {
        ((GoodNewsAnalysisPrinter) analysisPrinter).setUniqueConvertibleLoc(getUniqueConvertibleLoc());
    }

    /**
     * The sum of the set sizes is the number of distinct (line, path) pairs that held a classified
     * occurrence.
     */
    private Integer getUniqueConvertibleLoc() {
        return uniqueConvertibleLocUnits.keySet()
                .stream()
                .mapToInt(key -> uniqueConvertibleLocUnits.get(key).size())
                .sum();
    }

}
