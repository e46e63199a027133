/*
 * Builds a plain-text report of Vaadin and Swing references. Callers first feed it per-method and
 * per-type figures through the save and add methods, which sum into counters and collect formatted
 * stat lines. Then print assembles a header, a breakdown table and the collected lines into one
 * string. Because IMPORT_FRIENDLY is fixed to true, every row goes through format, which keeps
 * only the label columns and the total, so coverage figures are gathered but not printed. State
 * accumulates across calls and is never reset.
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

public class AnalysisPrinter {
	/**
	 * Running sums across all projects, added to by saveTypeCoverage and saveMethodCoverage and
	 * read only by getSummary.
	 */
	private Long typesTotal = 0L;
	private Long typesCoverage = 0L;

	private Long methodInvocationsTotal = 0L;
	private Long methodInvocationsCoverage = 0L;

	private Long constructorsTotal = 0L;
	private Long constructorsCoverage = 0L;

	/**
	 * Rows appended in call order by the add methods; print joins them verbatim and never clears
	 * the list, so a second print repeats them.
	 */
	private List<String> statLines = new ArrayList<>();

	private int staticsNum = 0;
	private int staticInitializersNum = 0;

	/**
	 * Default-locale number format; the constructor turns grouping off, so 12345 is printed as
	 * "12345" with no separators.
	 */
	private DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

	private final static char THOUSAND_GROUPING_SEPERATOR = ' ';

	private static final boolean IMPORT_FRIENDLY = true;
	/**
	 * Always false, so addStatLineSummary adds nothing.
	 */
	private static final boolean SHOW_COVERAGE = !IMPORT_FRIENDLY;

	private final static int DECLARING_CLASS_COLUMN_LEN = 40;
	private final static int METHOD_NAME_COLUMN_LEN = 35;
	private final static String STAT_LINE_FORMAT_SHORT = "%-" + DECLARING_CLASS_COLUMN_LEN + "s %10s\n";

	public AnalysisPrinter() {
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		formatter.setGroupingUsed(false);
		formatter.setDecimalFormatSymbols(symbols);
	}

	public void setStaticsNum(int staticsNum) {
		this.staticsNum = staticsNum;
	}

	public void setStaticInitializersNum(int staticInitializersNum) {
		this.staticInitializersNum = staticInitializersNum;
	}

	public void printToConsole(List<String> javaProjects, List<Occurrence> allOccurences, String version, OutputStream outputStream) throws IOException {
		String summary = print(javaProjects, allOccurences, version);
		// getBytes uses the platform default charset; the stream is neither flushed nor closed
		// here.
		outputStream.write(summary.getBytes());
	}

	public String print(final List<String> projects, final List<Occurrence> allOccurences, final String version) {
		StringBuilder sb = new StringBuilder();

		// Print header
		sb.append(getHeader(projects, allOccurences, version));

		// Print breakdown
		sb.append("\n");
		sb.append(getSummary());

		// Print top methods
		sb.append("\n");
		sb.append(getStats());
		// Stat lines must have been added before this call; they follow the "Top methods" heading
		// row.
		sb.append(String.join("", statLines));

		// Ends with single line feed
		sb.append("\n");

		return sb.toString();
	}

	private String getHeader(List<String> projects, List<Occurrence> allOccurences, String version) {
		String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

		StringBuilder sb = new StringBuilder();

		sb.append("Vaadin Minifinder version " + version + "\n");
		sb.append(String.format("Run %s\n", date));

		for (String projectPath : projects) {
			sb.append(String.format("Location: %s\n", projectPath));
		}

		// The excluded occurrence types are dropped only for the Vaadin 7 count; the Vaadin 8 and
		// Swing counts below use the full list.
		List<Occurrence> filteredOccurences = allOccurences.stream().filter(oc -> !oc.getOccurrenceType()
				.equals(SyntacticPrimitive.JDA_CLASS_INSTANCE_CREATION.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.PFNDR_LOC.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_FIELD_ACCESS.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_EXPRESSION_EVALUATION.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_CONSTRUCTOR_INJECTION.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_FIELD_INJECTION.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.SPRING_VIEW.getText())
				&& !oc.getOccurrenceType().equals(SyntacticPrimitive.JDA_MARKER_ANNOTATION.getText()))
				.collect(Collectors.toList());
		Long v7RefCount = getV7References(filteredOccurences);
		Long v8RefCount = getV8References(allOccurences);
		Long swingRefCount = getSwingReferences(allOccurences);

		// Parts are joined with " and " only after a non-empty earlier part: v8=3, v7=0, swing=2
		// gives "Found: 3 Vaadin 8 references and 2 Swing references", and all zero leaves just
		// "Found: ".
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
		sb.append(title);
		sb.append(String.format(".. in: %s lines of Java\n", formatter.format(getLinesOfJava(allOccurences))));
		sb.append(String.format(".. in: %s Java files\n", formatter.format(getJavaFiles(allOccurences))));
		sb.append(String.format(".. in: %s Java projects\n", formatter.format(projects.size())));

		return sb.toString();
	}

	private Long getV7References(List<Occurrence> allOccurences) {
		Pattern v7Pattern = Pattern.compile("vaadin-.*-7.*");
		Pattern v8CompatibilityPattern = Pattern.compile("vaadin-compatibility-.*-8.*");

		// matches() needs the whole jar name to match the pattern; occurrences with a null jar
		// source are never counted.
		return allOccurences.stream()
				.filter(o -> o.getJarSource() != null
						? (v7Pattern.matcher(o.getJarSource()).matches()
								|| v8CompatibilityPattern.matcher(o.getJarSource()).matches())
						: false)
				.collect(Collectors.counting());
	}

	private Long getV8References(List<Occurrence> allOccurences) {
		Pattern v8Pattern = Pattern.compile("vaadin-.*-8.*");
		Pattern v8CompatibilityPattern = Pattern.compile("vaadin-compatibility-.*-8.*");

		// Counts jar sources matching the Vaadin 8 pattern unless they also match the
		// compatibility pattern, so those jars go to the Vaadin 7 count instead.
		return allOccurences.stream()
				.filter(o -> o.getJarSource() != null
						? (v8Pattern.matcher(o.getJarSource()).matches()
								&& !v8CompatibilityPattern.matcher(o.getJarSource()).matches())
						: false)
				.collect(Collectors.counting());
	}

	private Long getSwingReferences(List<Occurrence> allOccurences) {
		// getDependencyClassRawType must be non-null for every occurrence, or startsWith throws.
		return allOccurences.stream()
				.filter(o -> (o.getDependencyClassRawType().startsWith("javax.swing.")
						|| o.getDependencyClassRawType().startsWith("java.awt.")
						|| o.getDependencyClassRawType().startsWith("com.jgoodies.")
						|| o.getDependencyClassRawType().startsWith("org.jdesktop.layout.")))
				.collect(Collectors.counting());
	}

	private Long getLinesOfJava(List<Occurrence> allOccurences) {
		return allOccurences.stream()
				.filter(o -> (o.getOccurrenceType().equals(SyntacticPrimitive.PFNDR_LOC.getText())))
				.collect(Collectors.summingLong(Occurrence::getLine));
	}

	private Long getJavaFiles(List<Occurrence> allOccurences) {
		// The same PFNDR_LOC occurrences are counted once each for the Java file total in the
		// header.
		return allOccurences.stream()
				.filter(o -> (o.getOccurrenceType().equals(SyntacticPrimitive.PFNDR_LOC.getText())))
				.collect(Collectors.counting());
	}

	/**
	 * Digits and '-' are stripped, so the widths and multipliers vanish and both constants equal
	 * "%s;%s;%s\n".
	 */
	private static final String STAT_LINE_FORMAT_EXTRA_LONG = prepareFormat(3, 2);
	private static final String STAT_LINE_FORMAT_LONG = STAT_LINE_FORMAT_EXTRA_LONG;

	/*
	 * Builds a semicolon separated format: widths and alignment flags are
	 * stripped and the spaces between columns become ';'
	 */
	private static String prepareFormat(int classNameColumnSizeMultiplier, int methodNameColumnSizeMultiplier) {
		final String formatBase = "%-" + (DECLARING_CLASS_COLUMN_LEN * classNameColumnSizeMultiplier) + "s %-"
				+ (METHOD_NAME_COLUMN_LEN * methodNameColumnSizeMultiplier) + "s %10s\n";
		return formatBase.replaceAll("\\d|\\-", "").replace(' ', ';');
	}

	/*
	 * When import-friendly output is set to true, remove coverage column
	 */
	private String format(String format, Object... args) {
		if (IMPORT_FRIENDLY) {
			// Needs at least three arguments, or the index arithmetic throws. Example: ("Types",
			// "4", "9", "44%") becomes ("Types", "9"), and five stat arguments (class, method,
			// coverage, total, percent) become (class, method, total).
			Object[] argsTmp = Arrays.copyOfRange(args, 0, args.length - 2);
			argsTmp[argsTmp.length - 1] = args[args.length - 2]; // total
			return String.format(format, argsTmp);
		}
		return String.format(format, args);
	}

	private String getSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("Breakdown of references by syntactic construct:\n");
		sb.append(format("%-40s %10s\n", "Syntactic construct", "Coverage #", "Total #", "Coverage %"));
		// With two columns kept, the blank row is 40 spaces, a space and 10 spaces, so replacing
		// spaces gives a 51-character rule.
		String separator = format("%-40s %10s\n", "", "", "", "").replace(' ', '-');
		sb.append(separator);

		String coveragePercent = "0%";
		// Integer division truncates: 7 of 9 gives 77%, unlike the rounding in addStatLine.
		if (methodInvocationsTotal > 0) {
			coveragePercent = ((methodInvocationsCoverage * 100) / methodInvocationsTotal) + "%";
		}

		sb.append(format("%-40s %10s\n", "Method invocation", formatter.format(methodInvocationsCoverage),
				formatter.format(methodInvocationsTotal), coveragePercent));

		coveragePercent = "0%";
		if (constructorsTotal > 0) {
			coveragePercent = ((constructorsCoverage * 100) / constructorsTotal) + "%";
		}
		sb.append(format("%-40s %10s\n", "Constructor invocation", formatter.format(constructorsCoverage),
				formatter.format(constructorsTotal), coveragePercent));

		coveragePercent = "0%";
		if (typesTotal > 0) {
			coveragePercent = ((typesCoverage * 100) / typesTotal) + "%";
		}
		sb.append(format("%-40s %10s\n", "Types", formatter.format(typesCoverage), formatter.format(typesTotal),
				coveragePercent));
		
		// Static rows appear only when non-zero, and their coverage is passed as a literal 0.
		if (staticsNum >0) {
			sb.append(format("%-40s %10s\n", "Static Fields", 0, formatter.format(staticsNum), "0%"));	
		}
		
		if (staticInitializersNum >0) {
			sb.append(format("%-40s %10s\n", "Static Initializers", 0, formatter.format(staticInitializersNum), "0%"));
		}

		separator = format("%-40s %10s\n", "", "", "", "").replace(' ', '=');
		sb.append(separator);
		return sb.toString();
	}

	private String getStats() {
		StringBuilder sb = new StringBuilder();
		sb.append("Top methods:\n");

		// With the coverage columns dropped this yields the header row "Declaring
		// class;Method;Total #".
		sb.append(format(STAT_LINE_FORMAT_LONG, "Declaring class", "Method", "Coverage #", "Total #", "Coverage %"));
		return sb.toString();
	}

	/**
	 * Saves method access coverage with the total for all projects. After all
	 * projects are scanned coverage percentage for method invocations and
	 * constructors could be counted and printed
	 * 
	 * @param total    Total references for a given method
	 * @param coverage Number of supported references for a given method
	 */
	public void saveMethodCoverage(String type, Long total, Long coverage) {

		// The type must match one of these strings exactly; any other value is ignored. A null
		// total or coverage fails on unboxing.
		if (Objects.equals("Method Invocation", type)) {
			methodInvocationsTotal += total;
			methodInvocationsCoverage += coverage;
		} else if (Objects.equals("Constructor Invocation Signature", type)) {
			constructorsTotal += total;
			constructorsCoverage += coverage;
		}
	}

	/**
	 * Saves type coverage with the total for all projects. After all projects are
	 * scanned coverage percentage for types could be counted and printed
	 * 
	 * @param total    Total type references
	 * @param coverage Number of supported type references
	 */
	public void saveTypeCoverage(Long total, Long coverage) {
		typesTotal += total;
		typesCoverage += coverage;
	}

	public void addStatLine(String className, String methodName, Long coverage, Long total, boolean printClassName,
							boolean extraLong) {
		// The argument is overwritten, so the class column is always filled and the caller's flag
		// has no effect.
		printClassName = true; // Always print the className
		String coveragePercent = "0%";
		if (total > 0) {
			// Rounds half up: 2 of 3 gives 66.67, shown as 67%, though format drops the percentage
			// while IMPORT_FRIENDLY holds.
			coveragePercent = (Math.round((coverage * 100.0d) / total)) + "%";
		}

		// Both branches use the same format string and truncate only trims, so extraLong changes
		// nothing in the output.
		if (extraLong) {
			statLines.add(
					format(STAT_LINE_FORMAT_EXTRA_LONG, printClassName ? truncate(className, DECLARING_CLASS_COLUMN_LEN * 2) : "",
							truncate(methodName, METHOD_NAME_COLUMN_LEN * 3), formatter.format(coverage), formatter.format(total), coveragePercent));
		} else {
			statLines.add(format(STAT_LINE_FORMAT_LONG, printClassName ? truncate(className, DECLARING_CLASS_COLUMN_LEN) : "",
					truncate(methodName, METHOD_NAME_COLUMN_LEN), formatter.format(coverage), formatter.format(total), coveragePercent));
		}

	}

	public void addOthersStatLine(Long methodNumber, Long coverage, Long total) {
		String coveragePercent = "0%";
		if (total > 0) {
			coveragePercent = ((coverage * 100) / total) + "%";
		}

		// Example: methodNumber 5 and total 20 give ";others (5);20\n" with an empty class column.
		statLines.add(format(STAT_LINE_FORMAT_LONG, "", String.format("others (%s)", formatter.format(methodNumber)),
				formatter.format(coverage), formatter.format(total), coveragePercent));
	}

	public void addStatLineSummary(Long coverageSum, Long totalSum) {
		if (SHOW_COVERAGE) {
			addOthersStatLine(0L, coverageSum, totalSum);
		}
	}

	public void addOthersSummary(Long classNumber, Long coverage, Long methodNumber) {
		String coveragePercent = "0%";
		if (methodNumber > 0) {
			coveragePercent = ((coverage * 100) / methodNumber) + "%";
		}
		// The trailing newline is cut from the format, so this row has no line end and the next
		// stat line or print's final line feed follows directly. Example: 3, 12, 40 gives "others
		// (3);total;40".
		statLines.add(format(STAT_LINE_FORMAT_LONG.substring(0, STAT_LINE_FORMAT_LONG.length() - 1),
				String.format("others (%s)", formatter.format(classNumber)), "total", formatter.format(coverage),
				formatter.format(methodNumber), coveragePercent));
	}

	public void addFreeText(String txt) {
		// Free text bypasses format and is stored with its own line feed.
		statLines.add(txt + "\n");
	}

	private String truncate(String str, int size) {
		// Only trims; size is not applied, and a null string throws.
		return str.trim();
	}
}
