/*
 * Holds the figures pushed in by GoodNewsAnalysisCalculator (convertible APIs, transformable
 * classes and three totals) and renders them as fixed-width text sections. In full-details mode
 * print returns an empty string and getFullDetails builds the report after the base print output.
 * Otherwise print gives a summary with a disclaimer and, under Maven, a detailed-analysis
 * paragraph whose package patterns depend on the header. The add and set methods have to run
 * before rendering, because each section only reads the stored state.
 */
package com.vaadin.modernization.minifinder.report.good;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.minifinder.report.AnalysisPrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class GoodNewsAnalysisPrinter extends AnalysisPrinter {

    /**
     * The layout is a 40-wide left-aligned label and two 15-wide right-aligned columns. Formatting
     * three empty strings and turning the spaces into dashes gives a 72-dash separator that keeps
     * its newline.
     */
    public static final String STAT_LINE_FORMAT_SHORT = "%-40s %15s %15s\n";
    private static final int CONVERTIBLE_APIS_MAX_NUM = 10;

    /**
     * A class is listed only at 70% automation or more and with 400 or more total lines.
     */
    private static final int TRANSFORMABLE_CLASSES_MINIMUM_COVERAGE = 70;
    private static final int TRANSFORMABLE_CLASSES_MINIMUM_LINES_OF_CODE = 400;
    private static final int TRANSFORMABLE_CLASSES_MAX_NUM = 5;
    /**
     * 25 leading characters, 3 dots and 10 trailing characters make 38, the length limit used in
     * getTopTransformableClassName.
     */
    private static final int TRANSFORMABLE_CLASSES_NAME_LIMIT_START = 25;
    private static final int TRANSFORMABLE_CLASSES_NAME_LIMIT_END = 10;
    private static final int TRANSFORMABLE_CLASSES_NAME_TRUNCATION_LEN = 3;

    private final boolean fullDetails;
    private List<TransformableClass> transformableClasses = new ArrayList<>();
    private List<ConvertibleApi> convertibleApis = new ArrayList<>();

    /**
     * All three totals default to 0, so the percentages render as 0 when the calculator never set
     * them.
     */
    private Integer uniqueConvertibleLoc = 0;
    private Integer convertibleLoc = 0;
    private Integer transformedOrEasyToImplement = 0;

    public GoodNewsAnalysisPrinter(boolean fullDetails, boolean isMaven) {
        super(isMaven);
        this.fullDetails = fullDetails;
    }

    @Override
    public String print(List<String> projects, List<Occurrence> allOccurences, String version) {
        // In full-details mode nothing is printed here, and callers must use getFullDetails.
        if (fullDetails) {
            return "";
        }
        return printGoodNewsSummary(projects, allOccurences, version);
    }

    public String getFullDetails(List<String> projects, List<Occurrence> allOccurences, String version) {
        StringBuilder goodNewsSummary = new StringBuilder();
        String header = getGoodNewsHeader(projects, allOccurences, version);
        goodNewsSummary.append(header);
        goodNewsSummary.append("\n");
        goodNewsSummary.append(getSummary());
        goodNewsSummary.append("\n");
        goodNewsSummary.append(getTopTransformableClasses());
        goodNewsSummary.append("\n");
        goodNewsSummary.append(getTopUsedConvertibleApis());
        goodNewsSummary.append("\n");
        goodNewsSummary.append(getNumberOfLinesWithoutConversion(allOccurences));
        goodNewsSummary.append("\n\n");
        goodNewsSummary.append(getAutomaticallyTransformedOrEasyToImplement());
        // The good-news sections are appended after whatever the base print returns.
        return super.print(projects, allOccurences, version) + goodNewsSummary;
    }

    @Override
    protected String getHeader(List<String> projects, List<Occurrence> allOccurences, String version) {
        // The version file content is only appended in full-details mode; getGoodNewsHeader calls
        // the base header directly, so the good-news sections never include it.
        return fullDetails ? super.getHeader(projects, allOccurences, version) + "\n" +
                GoodNewsService.INSTANCE.getVersionFileContent() + "\n" :
                super.getHeader(projects, allOccurences, version);
    }

    private String printGoodNewsSummary(List<String> projects, List<Occurrence> allOccurences, String version) {
        StringBuilder sb = new StringBuilder();
        String header = getGoodNewsHeader(projects, allOccurences, version);
        sb.append(header);
        sb.append("\n");
        sb.append(getSummary());
        sb.append("\n");
        sb.append(getTopTransformableClasses());
        sb.append("\n");
        sb.append(getTopUsedConvertibleApis());
        sb.append("\n");
        sb.append(getNumberOfLinesWithoutConversion(allOccurences));
        sb.append("\n\n");
        sb.append(getAutomaticallyTransformedOrEasyToImplement());
        sb.append("\n\n");
        sb.append("DISCLAIMER");
        sb.append("\n\n");
        sb.append(formatText(GoodNewsConstants.DISCLAIMER));

        if (isMaven()) {
            // The package list offered for the detailed analysis depends only on whether the
            // header mentions Swing.
            boolean hasSwing = header.contains("Swing");
            String patterns = hasSwing ?
                    "javax.swing;java.awt;com.jgoodies;org.openide;org.netbeans" :
                    "com.vaadin;org.vaadin.tokenfield;org.vaadin.addons.lazyquerycontainer";
            sb.append("\n\n");
            sb.append("DETAILED ANALYSIS");
            sb.append("\n\n");
            sb.append(formatText(String.format(GoodNewsConstants.DETAILED_ANALYSIS, patterns)));
            sb.append("\n\n");
            sb.append(formatText("Full details are sent to you over email and a Vaadin expert will reach out o help " +
                    "in analyzing the results (for no cost). If you need help in running this or have any other " +
                    "questions, please contact us at https://contact.example/contact"));
        }

        return sb.toString();
    }

    private String getGoodNewsHeader(List<String> projects, List<Occurrence> allOccurences, String version) {
        return super.getHeader(projects, allOccurences, version);
    }

    public String getTopUsedConvertibleApis() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(STAT_LINE_FORMAT_SHORT, "Top used 100% convertible APIs",
                "Occurrences #", ""));
        String separator = String.format(STAT_LINE_FORMAT_SHORT, "", "", "")
                .replace(' ', '-');
        sb.append(separator);
        // Sorts the shared list in place by count, highest first; Collections.sort is stable, so
        // ties keep their insertion order. At most 10 rows are printed.
        Collections.sort(convertibleApis, Comparator.comparingLong(ConvertibleApi::getCount).reversed());
        for (int i = 0; i < CONVERTIBLE_APIS_MAX_NUM && i < convertibleApis.size(); i++) {
            ConvertibleApi api = convertibleApis.get(i);
            sb.append(String.format(STAT_LINE_FORMAT_SHORT, api.getClassName() + ":" + api.getMethodName(),
                    api.getCount(), ""));
        }
        return sb.toString();
    }

    /**
     * Linear search that merges entries with the same class and method names, e.g.
     * Button:setCaption added with 3 and then 4 becomes one entry with 7. This is what joins the
     * calculator's separate generic variants of a class.
     */
    public void addConvertibleApi(String className, String methodName, long count) {
        for (ConvertibleApi api : convertibleApis) {
            if (Objects.equals(className, api.getClassName()) && Objects.equals(methodName, api.getMethodName())) {
                api.setCount(api.getCount() + count);
                return;
            }
        }
        convertibleApis.add(new ConvertibleApi(className, methodName, count));
    }

    /**
     * No merging here, so each path the calculator reports becomes its own entry.
     */
    public void addTransformableClass(TransformableClass clazz) {
        transformableClasses.add(clazz);
    }

    public void setConvertibleLoc(Integer convertibleLoc) {
        this.convertibleLoc = convertibleLoc;
    }

    public void setUniqueConvertibleLoc(Integer uniqueConvertibleLoc) {
        this.uniqueConvertibleLoc = uniqueConvertibleLoc;
    }

    public void setTransformedOrEasyToImplement(Integer transformedOrEasyToImplement) {
        this.transformedOrEasyToImplement = transformedOrEasyToImplement;
    }

    private String getTopTransformableClasses() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(STAT_LINE_FORMAT_SHORT, "Top transformable classes by references ",
                "Automation %", "LOC"));
        String separator = String.format(STAT_LINE_FORMAT_SHORT, "", "", "")
                .replace(' ', '-');
        sb.append(separator);
        // With 30 covered of 40 convertible (75%) and 500 lines the class qualifies; 30 of 50
        // (60%) does not.
        List<TransformableClass> topTransformableClasses = transformableClasses.stream()
                .filter(c -> getCoveredPercent(c) >= TRANSFORMABLE_CLASSES_MINIMUM_COVERAGE &&
                        c.getAllLoc() >= TRANSFORMABLE_CLASSES_MINIMUM_LINES_OF_CODE)
                .collect(Collectors.toList());
        // The ranking uses convertible LOC, not the automation percentage shown in the row.
        Comparator<TransformableClass> cmp = new Comparator<TransformableClass>() {
            @Override
            public int compare(TransformableClass o1, TransformableClass o2) {
                return Long.compare(o1.getConvertibleLoc(), o2.getConvertibleLoc());
            }
        };
        Collections.sort(topTransformableClasses, cmp.reversed());
        for (int i = 0; i < TRANSFORMABLE_CLASSES_MAX_NUM && i < topTransformableClasses.size(); i++) {
            TransformableClass tc = topTransformableClasses.get(i);
            sb.append(String.format(STAT_LINE_FORMAT_SHORT, getTopTransformableClassName(tc.getClassName()),
                    getCoveredPercent(tc), tc.getAllLoc()));
        }
        return sb.toString();
    }

    // Long names are shortened to their first characters, "..." and their last characters
    private String getTopTransformableClassName(String className) {
        try {
            // A 40-character name becomes its first 25 characters, "..." and its last 10, 38
            // characters in all; on any exception the name is returned unchanged.
            if (className.length() <= 38) {
                return className;
            }

            StringBuilder truncationSb = new StringBuilder();
            for (int i = 0; i < TRANSFORMABLE_CLASSES_NAME_TRUNCATION_LEN; i++) {
                truncationSb.append(".");
            }
            String newClassName = className.substring(0, TRANSFORMABLE_CLASSES_NAME_LIMIT_START) +
                    truncationSb.toString();
            StringBuilder sb = new StringBuilder(newClassName);
            StringBuilder tmp = new StringBuilder();
            // Collects up to 10 characters from the end backwards, then reverses them into their
            // original order.
            for (int i = className.length() - 1, limit = 0; i >= 0 && limit < TRANSFORMABLE_CLASSES_NAME_LIMIT_END;
                 limit++, i--) {
                tmp.append(className.charAt(i));
            }
            sb.append(tmp.reverse().toString());
            return sb.toString();
        } catch (Exception e) {
            return className;
        }
    }

    private long getCoveredPercent(TransformableClass goodNewsTransformableClasses) {
        // Integer division rounds down, e.g. 7 covered of 9 convertible gives 77; results above
        // 100 are capped at 100.
        long percent = (goodNewsTransformableClasses.getCoveredLoc() * 100) /
                (goodNewsTransformableClasses.getConvertibleLoc());
        return percent > 100 ? 100 : percent;
    }

    public String getNumberOfLinesWithoutConversion(List<Occurrence> occurrences) {
        long lines = getLinesOfJava(occurrences);
        // With 1000 Java lines and 250 unique convertible lines this gives 750 (75%); zero lines
        // gives 0%.
        long nonConvertibleLoc = lines - uniqueConvertibleLoc;
        long coverage = lines == 0 ? 0 : nonConvertibleLoc * 100 /
                getLinesOfJava(occurrences);
        return GoodNewsConstants.NO_CONVERSION_REQUIRED + "\n" + nonConvertibleLoc + " (" + coverage + "%)";
    }

    public String getAutomaticallyTransformedOrEasyToImplement() {
        // With 40 of 60 convertible occurrences transformed or easy, integer division gives 66%; a
        // zero denominator gives 0%.
        long coverage = convertibleLoc == 0 ? 0 : transformedOrEasyToImplement * 100 /
                convertibleLoc;
        return GoodNewsConstants.AUTOMATICALLY_TRANSFORMED_OR_EASY_TO_IMPLEMENT + "\n" + transformedOrEasyToImplement + " (" + coverage + "%)";
    }


    /**
     * Breaks before the next word once the running count of word characters, spaces excluded, goes
     * past 100, so an output line can run past 100 characters. Splitting on single spaces turns
     * repeated spaces into empty words that still emit a separator.
     */
    private static String formatText(String txt) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (String word : txt.split(" ")) {
            if (i > 100) {
                sb.append("\n");
                i = 0;
            }
            if (i != 0) {
                sb.append(" ");
            }
            sb.append(word);
            i += word.length();
        }
        return sb.toString();
    }
}
