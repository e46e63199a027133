/*
 * Accumulates coverage counts and table rows for one analysis and renders them as plain text. A
 * calculator feeds it through the setters, saveMethodCoverage and saveTypeCoverage, and the add
 * methods, which append preformatted rows to statLines in call order. printToConsole then writes
 * either a no-match message, or the header, the summary table, the methods heading and those rows.
 * Rendering also records the version, lines of Java and detected Vaadin libraries, so those
 * getters reflect the last render. The summary table uses fixed-width columns, while method rows
 * are semicolon-separated and keep only label, name and total.
 */
package com.vaadin.modernization.minifinder.report;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.SyntacticPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("squid:S1192")
public class AnalysisPrinter {

    /**
     * Totals and covered counts filled by saveTypeCoverage and saveMethodCoverage and shown in the
     * summary table.
     */
    private Long typesTotal = 0L;
    private Long typesCoverage = 0L;
    protected Long methodInvocationsTotal = 0L;
    protected Long methodInvocationsCoverage = 0L;
    private Long constructorsTotal = 0L;
    private Long constructorsCoverage = 0L;
    /**
     * Preformatted rows from the add methods, joined without a separator at the end of print.
     */
    private List<String> statLines = new ArrayList<>();
    /**
     * Shown as extra summary rows only when above zero.
     */
    private int staticsNum = 0;
    private int staticInitializersNum = 0;
    /**
     * Set by the calculator. When both lists are empty the report is the no-match message;
     * otherwise the header counts these occurrences by library.
     */
    private List<Occurrence> methodOccurrences = new ArrayList<>();
    private List<Occurrence> typeOccurences = new ArrayList<>();
    /**
     * Listed in the header as searched patterns. The mojo sets them only before building the
     * submitted details, so the console report shows none.
     */
    private List<String> patterns = new ArrayList<>();
    /**
     * All configured patterns, joined back together by getPatterns.
     */
    private List<String> allPatterns = new ArrayList<>();
    private DecimalFormat formatter;

    private static final char THOUSAND_GROUPING_SEPERATOR = ' ';

    private static final boolean IMPORT_FRIENDLY = true;

    private static final boolean SHOW_COVERAGE = false;

    private boolean isSnapshot;

    private String eclipseVersion;

    /**
     * Set while rendering the header or the no-match message, and read back through the getters.
     */
    private String version;
    private String linesOfJava;
    private String vaadinLibs;

    /**
     * Chooses between a command-line hint and a text-field hint in the no-match message.
     */
    private final boolean isMaven;

    /**
     * Raw pattern string quoted in the no-match message.
     */
    private String patternsLine;

    public AnalysisPrinter(boolean isMaven) {
        this.isMaven = isMaven;
        // numbers are printed without grouping separators
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        formatter.setGroupingUsed(false);
        formatter.setDecimalFormatSymbols(symbols);
    }

    public boolean isMaven() {
        return isMaven;
    }

    public void setStaticsNum(int staticsNum) {
        this.staticsNum = staticsNum;
    }

    public void setStaticInitializersNum(int staticInitializersNum) {
        this.staticInitializersNum = staticInitializersNum;
    }

    public void setPatternsLine(String patternsLine) {
        this.patternsLine = patternsLine;
    }

    /**
     * Writes the report as bytes in the platform default charset. With no method or type
     * occurrences it writes the no-match message and records the version, 0 lines and no
     * libraries; otherwise it writes print's full text.
     */
    public void printToConsole(List<String> javaProjects, List<Occurrence> allOccurences, String version,
            OutputStream outputStream) throws IOException {
        String summary;
        if (methodOccurrences.isEmpty() && typeOccurences.isEmpty()) {
            summary = "The Analyzer looked in your applications for any dependencies "
                    + "that could be resolved to packages that match these patterns:\n"
                    + patternsLine + "\n"
                    + "No matches were found. If this isn't the outcome you were expecting, you can try setting "
                    + "new pattern parameters ";
            if (isMaven) {
                summary = summary + "explicitly on the command line as follows:\n"
                        + "(for Swing)\n"
                        + "mvn mtk:analyze -DaggregateModules=true -Dpatterns=javax.swing;"
                        + "java.awt;com.jgoodies;org.openide;org.netbeans "
                        + "-Demail=your.email@company.com\n"
                        + "(for Vaadin 7 and 8)\n"
                        + "mvn mtk:analyze -DaggregateModules=true -Dpatterns=com.vaadin;"
                        + "org.vaadin.tokenfield;org.vaadin.addons.lazyquerycontainer";
            } else {
                summary = summary + "in the text field.";
            }
            setStatsForEmptyProject(version);
        } else {
            summary = print(javaProjects, allOccurences, version);
        }
        outputStream.write(summary.getBytes());
    }

    private void setStatsForEmptyProject(String version) {
        setVersion(version);
        setLinesOfJava("0");
        setVaadinLibs("");
    }

    /**
     * Concatenates header, summary table, methods heading and every saved row in insertion order.
     */
    public String print(List<String> projects, List<Occurrence> allOccurences, String version) {
        StringBuilder sb = new StringBuilder();
        sb.append(getHeader(projects, allOccurences, version));
        sb.append("\n");
        sb.append(getSummary());
        sb.append("\n");
        sb.append(getStats());
        sb.append(String.join("", statLines));
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Create the report overview section
     */
    protected String getHeader(List<String> projects, List<Occurrence> allOccurences, String version) {
        final String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        final StringBuilder sb = new StringBuilder();
        sb.append("Vaadin MTK Analyzer version " + version + "\n");
        sb.append(String.format("Run %s\n", date));
        for (String projectPath: projects) {
            sb.append(String.format("Location: %s\n", projectPath));
        }

        // Library counts use only the method and type occurrences set by the calculator, not every
        // occurrence passed in.
        List<Occurrence> filteredOccurences = Stream.concat(this.methodOccurrences.stream(), this.typeOccurences.stream())
                .collect(Collectors.toList());

        Long v7RefCount = getV7References(filteredOccurences);
        Long v8RefCount = getV8References(filteredOccurences);
        Long swingRefCount = getSwingReferences(filteredOccurences);

        // The unresolved references are added to the highest count,
        // but only if there is a single winner: v7/v8 can have equal score.
        Long emptyCount = filteredOccurences.size() - v7RefCount
            - v8RefCount - swingRefCount;
        // With 10 occurrences, v7=5, v8=2 and Swing=0 leave 3 unresolved, so v7 becomes 8. With
        // v7=v8=3, none of the three branches applies and the unresolved ones are not shown.
        if ((v7RefCount > v8RefCount) && (v7RefCount > swingRefCount)) {
            v7RefCount += emptyCount;
        }
        if ((v8RefCount > v7RefCount) && (v8RefCount > swingRefCount)) {
            v8RefCount += emptyCount;
        }
        if ((swingRefCount > v7RefCount) && (swingRefCount > v8RefCount)) {
            swingRefCount += emptyCount;
        }

        // Produces a title such as Found: 8 Vaadin 7 references, joining non-zero counts with '
        // and ' in the order Vaadin 8, Vaadin 7, Swing. With all counts zero it is just Found: and
        // a newline.
        StringBuilder title = new StringBuilder("Found: ");
        if (v8RefCount > 0) {
            title.append(v8RefCount + " Vaadin 8 references");
        }
        if (v7RefCount > 0) {
            if (v8RefCount > 0) {
                title.append(" and ");
            }
            title.append(v7RefCount + " Vaadin 7 references");
        }
        if (swingRefCount > 0) {
            if (v8RefCount > 0 || v7RefCount > 0) {
                title.append(" and ");
            }
            title.append(swingRefCount + " Swing references");
        }
        title.append("\n");

        // Lines and files are counted over every occurrence passed in, not just the method and
        // type lists.
        final Long linesOfJava = getLinesOfJava(allOccurences);
        sb.append(title);
        sb.append(String.format(".. in: %s lines of Java\n",
                formatter.format(getLinesOfJava(allOccurences))));
        sb.append(String.format(".. in: %s Java files\n",
                formatter.format(getJavaFiles(allOccurences))));
        sb.append(String.format(".. in: %s Java projects\n",
                formatter.format(projects.size())));

        // Appears only after setPatterns with a non-empty list, and no newline follows it.
        if (!patterns.isEmpty()) {
            sb.append(String.format("Searched patterns: %s",
                    patterns.stream().collect(Collectors.joining(", "))));
        }

        // Recorded for getVaadinLibs as vaadin8, vaadin7 or vaadin8;vaadin7; Swing references are
        // not recorded.
        String vaadinLibs = "";
        if (v8RefCount > 0) {
            vaadinLibs = "vaadin8";
        }
        if (v7RefCount > 0) {
            if (vaadinLibs.length() > 0) {
                vaadinLibs = vaadinLibs + ";vaadin7";
            } else {
                vaadinLibs = vaadinLibs + "vaadin7";
            }
        }

        setVersion(version);
        setLinesOfJava(linesOfJava != null ? linesOfJava.toString() : "");
        setVaadinLibs(vaadinLibs);

        return sb.toString();
    }

    public void setEclipseVersion(String eclipseVersion) {
        this.eclipseVersion = eclipseVersion;
    }

    public String getEclipseVersion() {
        return eclipseVersion;
    }

    /**
     * Removes eight occurrence types, among them lines-of-code markers, Spring injection and view
     * markers, and marker annotations.
     */
    private List<Occurrence> internalFilter(List<Occurrence> allOccurences) {
        return allOccurences.stream().filter(oc -> {

            // drops internal occurrences
            return (!oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.PFNDR_LOC.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_FIELD_ACCESS.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_CONSTRUCTOR_INJECTION.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_FIELD_INJECTION.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_VIEW.getText())
                    && !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_MARKER_ANNOTATION.getText()));

        }).collect(Collectors.toList());

    }

    public void setMethodOccurrences(List<Occurrence> methodOccurrences) {
        this.methodOccurrences = methodOccurrences;
    }

    public void setTypeOccurences(List<Occurrence> typeOccurences) {
        this.typeOccurences = typeOccurences;
    }

    /**
     * Counts occurrences whose jar source looks like a Vaadin 7 jar, such as vaadin-server-7.jar,
     * or a Vaadin 8 compatibility jar, such as vaadin-compatibility-server-8.jar. A null jar
     * source never counts.
     */
    private Long getV7References(List<Occurrence> allOccurences) {
        final Pattern v7Pattern = Pattern.compile(".*vaadin-.*-7.*");
        final Pattern v8CompatibilityPattern = Pattern
                .compile(".*vaadin-compatibility-.*-8.*");
        return allOccurences.stream()
                .filter(o -> o.getJarSource() != null ? v7Pattern
                        .matcher(o.getJarSource()).matches()
                        || v8CompatibilityPattern.matcher(o.getJarSource())
                                .matches()
                        : false)
                .collect(Collectors.counting());
    }

    /**
     * Excludes compatibility jars, so they add to the Vaadin 7 total and not to this one; a null
     * jar source never counts.
     */
    private Long getV8References(List<Occurrence> allOccurences) {
        final Pattern v8Pattern = Pattern.compile(".*vaadin-.*-8.*");
        final Pattern v8CompatibilityPattern = Pattern
                .compile(".*vaadin-compatibility-.*-8.*");
        return allOccurences.stream()
                .filter(o -> o.getJarSource() != null ? v8Pattern
                        .matcher(o.getJarSource()).matches()
                        && !v8CompatibilityPattern.matcher(o.getJarSource())
                                .matches()
                        : false)
                .collect(Collectors.counting());
    }

    /**
     * Counts by dependency class prefix rather than by jar, covering the Swing, AWT, JGoodies,
     * jdesktop layout and NetBeans platform packages.
     */
    private Long getSwingReferences(List<Occurrence> allOccurences) {
        return allOccurences.stream()
                .filter(o -> o.getDependencyClassRawType().startsWith("javax.swing.") ||
                        o.getDependencyClassRawType().startsWith("java.awt.") ||
                        o.getDependencyClassRawType().startsWith("com.jgoodies.") ||
                        o.getDependencyClassRawType().startsWith("org.jdesktop.layout.") ||
                        o.getDependencyClassRawType().startsWith("org.openide.") ||
                        o.getDependencyClassRawType().startsWith("org.netbeans."))
                .collect(Collectors.counting());
    }

    /**
     * Adds up the line field of every lines-of-code occurrence; getJavaFiles counts those same
     * occurrences as files.
     */
    protected Long getLinesOfJava(List<Occurrence> allOccurences) {
        return allOccurences.stream()
                .filter(o -> o.getOccurrenceType()
                        .equals(SyntacticPrimitive.PFNDR_LOC.getText()))
                .collect(Collectors.summingLong(Occurrence::getLine));
    }

    private Long getJavaFiles(List<Occurrence> allOccurences) {
        return allOccurences.stream()
                .filter(o -> o.getOccurrenceType()
                        .equals(SyntacticPrimitive.PFNDR_LOC.getText()))
                .collect(Collectors.counting());
    }

    public static final int DECLARING_CLASS_COLUMN_LEN = 40;

    public static final int METHOD_NAME_COLUMN_LEN = 35;

    /**
     * Expands to %-40s %10s\n: a 40-wide left-aligned label followed by a 10-wide right-aligned
     * number.
     */
    public static final String STAT_LINE_FORMAT_SHORT = "%-"
            + DECLARING_CLASS_COLUMN_LEN + "s %10s\n";

    /**
     * prepareFormat(3, 2) first builds %-120s %-70s %10s\n. It then strips every digit and dash
     * and turns spaces into semicolons, giving %s;%s;%s\n.
     */
    public static final String STAT_LINE_FORMAT_EXTRA_LONG = prepareFormat(3,
            2);

    /**
     * Long and extra-long rows share this semicolon format, so both branches of addStatLine
     * produce the same layout.
     */
    public static final String STAT_LINE_FORMAT_LONG = STAT_LINE_FORMAT_EXTRA_LONG;

    private static String prepareFormat(int classNameColumnSizeMultiplier,
            int methodNameColumnSizeMultiplier) {
        final String formatBase = "%-"
                + (AnalysisPrinter.DECLARING_CLASS_COLUMN_LEN
                        * classNameColumnSizeMultiplier)
                + "s %-"
                + (AnalysisPrinter.METHOD_NAME_COLUMN_LEN
                        * methodNameColumnSizeMultiplier)
                + "s %10s\n";
        return formatBase.replaceAll("\\d|\\-", "").replace(' ', ';');
    }

    /**
     * Formats a table row without the coverage columns: the third-to-last and
     * the last argument are left out.
     */
    protected String format(String format, Object... args) {
        // For (a, b, c, d, e) the copy is (a, b, c) and its last slot becomes d, giving (a, b, d).
        // For (label, coverage, total, percent) it gives (label, total). At least three arguments
        // are required.
        final Object[] argsTmp = Arrays.copyOfRange(args, 0,
                args.length - 2);
        argsTmp[argsTmp.length - 1] = args[args.length - 2];
        return String.format(format, argsTmp);
    }

    protected String getSummary() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Breakdown of references by syntactic construct:\n");
        // The header row keeps only Syntactic construct and Total #.
        sb.append(format("%-40s %10s\n", "Syntactic construct", "Coverage #",
                "Total #", "Coverage %"));
        // dashed line across the table width
        String separator = format("%-40s %10s\n", "", "", "", "").replace(' ',
                '-');
        // Four empty arguments leave 40 + 1 + 10 spaces, so the separator is 51 dashes and a
        // newline.
        sb.append(separator);

        // method invocations
        String coveragePercent = "0%";
        // Integer division rounds down, so 2 covered of 3 gives 66%, and a zero total shows 0%;
        // format drops the percentage from the printed row in any case.
        if (this.methodInvocationsTotal > 0) {
            coveragePercent = (this.methodInvocationsCoverage * 100
                    / this.methodInvocationsTotal) + "%";
        }

        sb.append(format("%-40s %10s\n", "Method invocation",
                formatter.format(this.methodInvocationsCoverage),
                formatter.format(this.methodInvocationsTotal),
                coveragePercent));

        // constructors
        coveragePercent = "0%";
        if (this.constructorsTotal > 0) {
            coveragePercent = (this.constructorsCoverage * 100
                    / this.constructorsTotal) + "%";
        }

        sb.append(format("%-40s %10s\n", "Constructor invocation",
                formatter.format(this.constructorsCoverage),
                formatter.format(this.constructorsTotal), coveragePercent));

        // direct type dependencies
        coveragePercent = "0%";
        if (this.typesTotal > 0) {
            coveragePercent = (this.typesCoverage * 100 / this.typesTotal) + "%";
        }
        sb.append(format("%-40s %10s\n", "Direct Type Dependencies",
                formatter.format(this.typesCoverage),
                formatter.format(this.typesTotal), coveragePercent));

        // static member usages are not tracked at the moment
        if (this.staticsNum > 0) {
            // The count is shown as the total; the literal 0 coverage and 0% are dropped by
            // format.
            sb.append(format("%-40s %10s\n", "Static Fields",
                    0, formatter.format(this.staticsNum),
                    "0%"));
        }

        // static initializers are not tracked at the moment
        if (this.staticInitializersNum > 0) {
            sb.append(format("%-40s %10s\n", "Static Initializers",
                    0,
                    formatter.format(this.staticInitializersNum),
                    "0%"));
        }

        // Closing line of 51 equals signs, the same width as the dashes.
        separator = format("%-40s %10s\n", "", "", "", "").replace(' ', '=');
        sb.append(separator);

        return sb.toString();
    }

    protected String getStats() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Top methods:\n");
        // The heading row becomes Declaring class;Method;Total #.
        sb.append(format(STAT_LINE_FORMAT_LONG, "Declaring class", "Method",
                "Coverage #", "Total #", "Coverage %"));
        return sb.toString();
    }

    /**
     * Adds to the method or the constructor totals according to the occurrence label; any other
     * label is ignored.
     */
    public void saveMethodCoverage(String type, Long total, Long coverage) {
        if (Objects.equals("Method Invocation", type)) {
            this.methodInvocationsTotal += total;
            this.methodInvocationsCoverage += coverage;
        } else if (Objects.equals("Constructor Invocation Signature", type)) {
            this.constructorsTotal += total;
            this.constructorsCoverage += coverage;
        }
    }

    /**
     * The calculator calls this once per type expression, with total 1 and coverage 0 or 1.
     */
    public void saveTypeCoverage(Long total, Long coverage) {
        this.typesTotal += total;
        this.typesCoverage += coverage;
    }

    /**
     * Here the percentage is rounded, so 2 of 3 gives 67%, but format drops it along with the
     * coverage. Rows read class;method;total, for example
     * com.vaadin.ui.Button;setCaption(String);3. extraLong does not change the output because both
     * formats are equal.
     */
    public void addStatLine(String className, String methodName, Long coverage,
            Long total, boolean printClassName, boolean extraLong) {
        // the class name is always printed
        printClassName = true;
        String coveragePercent = "0%";
        if (total > 0) {
            coveragePercent = Math.round(coverage * 100.0 / total) + "%";
        }
        if (extraLong) {
            statLines.add(format(STAT_LINE_FORMAT_EXTRA_LONG,
                    printClassName ? truncate(className, DECLARING_CLASS_COLUMN_LEN * 2) : "",
                    truncate(methodName, METHOD_NAME_COLUMN_LEN * 3), formatter.format(coverage),
                    formatter.format(total), coveragePercent));
        } else {
            statLines.add(format(STAT_LINE_FORMAT_LONG,
                    printClassName ? truncate(className, DECLARING_CLASS_COLUMN_LEN) : "",
                    truncate(methodName, METHOD_NAME_COLUMN_LEN), formatter.format(coverage),
                    formatter.format(total), coveragePercent));
        }
    }

    /**
     * Row with an empty class column, others (n) in the method column and the pooled total. Its
     * integer-division percentage is dropped by format.
     */
    public void addOthersStatLine(Long methodNumber, Long coverage,
            Long total) {
        String coveragePercent = "0%";
        if (total > 0) {
            coveragePercent = (coverage * 100 / total) + "%";
        }
        statLines.add(format(STAT_LINE_FORMAT_LONG, "",
                String.format("others (%s)", formatter.format(methodNumber)),
                formatter.format(coverage), formatter.format(total),
                coveragePercent));
    }

    public void addStatLineSummary(Long coverageSum, Long totalSum) {
    }

    /**
     * Uses the row format without its trailing newline, so the row others (n);total;<method count>
     * is not line-terminated.
     */
    public void addOthersSummary(Long classNumber, Long coverage,
            Long methodNumber) {
        String coveragePercent = "0%";
        if (methodNumber > 0) {
            coveragePercent = (coverage * 100 / methodNumber) + "%";
        }
        statLines.add(format(
                STAT_LINE_FORMAT_LONG.substring(0,
                        STAT_LINE_FORMAT_LONG.length() - 1),
                String.format("others (%s)", formatter.format(classNumber)),
                "total", formatter.format(coverage),
                formatter.format(methodNumber), coveragePercent));
    }

    /**
     * An empty string adds a blank line, which the calculator uses to separate table sections.
     */
    public void addFreeText(String txt) {
        statLines.add(txt + "\n");
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    public void setAllPatterns(List<String> allPatterns) {
        this.allPatterns = allPatterns;
    }

    public void setIsSnapshot(boolean isSnapshot) {
        this.isSnapshot = isSnapshot;
    }

    private String truncate(String str, int size) {
        // size is not applied, the value is only trimmed
        return str.trim();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLinesOfJava() {
        return linesOfJava;
    }

    /**
     * Joins every configured pattern with ';', including any dev-test entry the mojo passed in.
     */
    public String getPatterns() {
        return allPatterns.stream().collect(Collectors.joining(";"));
    }

    public void setLinesOfJava(String linesOfJava) {
        this.linesOfJava = linesOfJava;
    }

    public String getVaadinLibs() {
        return vaadinLibs;
    }

    public void setVaadinLibs(String vaadinLibs) {
        this.vaadinLibs = vaadinLibs;
    }
}
