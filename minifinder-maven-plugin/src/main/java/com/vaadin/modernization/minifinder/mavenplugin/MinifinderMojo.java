/*
 * Maven goal that parses the main and test sources of a module with the Eclipse JDT parser and
 * records references to the configured package patterns. It prints a coverage report to the build
 * log and, after consent, saves the report and sends it with an email address to a remote service.
 * All work runs in minifind: consent and version checks first, then parsing into a Reporting, then
 * AnalysisCalculator fills a GoodNewsAnalysisPrinter whose text is logged and, for submission,
 * rebuilt with the searched patterns. In aggregator mode one Reporting collects every module's
 * results, and the consent answer and privacy-notice flag are static so each is asked or printed
 * once. The report is then sent only when the last reactor project runs.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import com.vaadin.modernization.common.FileAnalysisRequestor;
import com.vaadin.modernization.common.LivitrinLogger;
import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.Reporting;
import com.vaadin.modernization.common.Utils;
import com.vaadin.modernization.minifinder.MtkServiceException;
import com.vaadin.modernization.minifinder.report.AnalysisCalculator;
import com.vaadin.modernization.minifinder.report.good.GoodNewsAnalysisCalculator;
import com.vaadin.modernization.minifinder.report.good.GoodNewsAnalysisPrinter;
import com.vaadin.modernization.minifinder.report.good.GoodNewsConstants;
import com.vaadin.modernization.minifinder.report.good.GoodNewsService;
import com.vaadin.modernization.minifinder.server.ServerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.InstantiationStrategy;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.components.interactivity.Prompter;
import org.codehaus.plexus.components.interactivity.PrompterException;
import org.eclipse.jdt.core.dom.ASTParser;

/**
 * Goal that outputs the references to <code>com.vaadin</code> packages.
 *
 */
@Mojo(name = "analyze", requiresDependencyResolution = ResolutionScope.COMPILE , instantiationStrategy = InstantiationStrategy.SINGLETON, threadSafe = false)
public class MinifinderMojo extends AbstractMojo {

    /**
     * Copied into the global Utils.USE_RESOLVERS flag at the start of every analysis, so it
     * affects any later work in the same JVM too.
     */
    @Parameter(property = "useResolvers", defaultValue = "true")
    private boolean useResolvers;

    /**
     * Passed to LivitrinLogger.init before any source file is loaded.
     */
    @Parameter(property = "enableLogging", defaultValue = "false")
    private boolean enableLogging;

    /**
     * Semicolon-separated package prefixes to search for. An entry of the form dev-test=<path> is
     * not searched: it loads the service data from that file instead and skips the plugin version
     * check.
     */
    @Parameter(property = "patterns", defaultValue = "com.vaadin;org.vaadin.tokenfield;org.vaadin.addons.lazyquerycontainer")
    protected String patterns;

    /**
     * Address the report is sent to. When empty, the user is prompted after the console report.
     * When it is set up front in aggregator mode, consent is asked before any parsing.
     */
    @Parameter(property = "email", defaultValue = "")
    private String email;

    /**
     * When true, every module of the reactor adds to one shared Reporting, and the report is saved
     * and sent once, from the last project.
     */
    @Parameter(property = "aggregateModules", defaultValue = "false")
    private boolean aggregateModules;

    /**
     * Encoding handed to the parser for the environment and repeated for every source file.
     */
    @Parameter(readonly = true, defaultValue = "UTF-8", required = false)
    private String sourceEncoding;

    /**
     * Gives access to this plugin's own version, used for the minimum-version check, the snapshot
     * flag and the report header.
     */
    @Parameter(defaultValue = "${mojoExecution}", readonly = true)
    private MojoExecution mojo;

    @Parameter(readonly = true, defaultValue = "${project}")
    protected MavenProject project;

    @Parameter(defaultValue = "${project.compileClasspathElements}", readonly = true, required = true)
    private List<String> compilePath;

    @Parameter(defaultValue = "${project.testClasspathElements}", readonly = true, required = true)
    private List<String> testCompilePath;

    @Parameter(defaultValue = "${project.compileSourceRoots}", readonly = true, required = true)
    private List<String> compileSourceRoots;

    @Parameter(defaultValue = "${project.testCompileSourceRoots}", readonly = true, required = true)
    private List<String> testCompileSourceRoots;

    /**
     * Ordered reactor modules; in aggregator mode only the last entry goes on to save and send the
     * report.
     */
    @Parameter(defaultValue = "${reactorProjects}", readonly = true)
    private List<MavenProject> reactorProjects;

    /**
     * Created lazily by getSingletonReporting. While the same mojo instance keeps running for
     * later modules, their occurrences accumulate here.
     */
    private Reporting singletonReporting = null;

    /**
     * Static, so a Y/N answer given for one module carries over to later modules in the same JVM;
     * empty means the question has not been asked yet.
     */
    private static Optional<Boolean> aggregatorDecision = Optional.empty();

    /**
     * Static, so the privacy notice is logged at most once per JVM, whichever prompt reaches it
     * first.
     */
    private static boolean privacyNoticePrinted = false;

    private Prompter prompter;

    @Inject
    public MinifinderMojo(Prompter prompter) {
        this.prompter = prompter;
    }

    public MinifinderMojo() {
    }

    /**
     * Returns the shared aggregator Reporting, creating it on first use.
     */
    private Reporting getSingletonReporting() {
        if (singletonReporting==null){
            getLog().info("Initializing aggregator reporting mode");
            singletonReporting = new Reporting();
        }
        return singletonReporting;
    }


    /**
     * Runs the full flow with prompts and submission; the details string is not needed here and
     * null is returned in this mode anyway.
     */
    public void execute() throws MojoExecutionException {
        minifind(false);
    }
    
    
    /**
     * Runs one analysis of the current module. With local true it skips the consent prompts, the
     * email prompt and the submission, and it returns the full details text. Otherwise it returns
     * null on every path, after optionally prompting, saving and sending. Every failure is raised
     * as MojoExecutionException.
     */
    protected final String minifind(boolean local) throws MojoExecutionException {
        // Honor a prior decline: in aggregator mode, don't re-prompt or re-do
        // the analysis for every subsequent module.
        if (!local && aggregateModules && aggregatorDecision.isPresent() && !aggregatorDecision.get()) {
            getLog().info("MTK Analyzer Aggregator skipped by user decision");
            return null;
        }
        // With an email already configured, aggregator consent is asked before the expensive
        // parsing. A No stops this module and, through the static decision, every later one.
        if (!local && aggregateModules && email != null && !email.isBlank() && !ensureAggregatorConsent()) {
            return null;
        }
        boolean devTest = false;
        String devTestPattern = "";
        // Only the first dev-test= entry is used. For dev-test=versions.txt the service reads
        // versions.txt, the text between the first '=' and any second one.
        for (String pattern : patterns.split(";")) {
            if (pattern.startsWith("dev-test=")) {
                devTest = true;
                devTestPattern = pattern;
                break;
            }
        }
        
        // A dev-test run initialises the service from the given file and never reaches the version
        // check below.
        if (devTest) {
            GoodNewsService.INSTANCE.setVersionFilePath(devTestPattern.split("=")[1]);
            try {
                GoodNewsService.INSTANCE.init();
            } catch (MtkServiceException e) {
                throw new MojoExecutionException(e.getMessage(), e);
            }
        }
        
        // A normal run initialises the service from its default source, then stops the build with
        // an update message when a non-snapshot plugin is older than the minimum version the
        // service reports.
        if (!devTest) {
            try {
                GoodNewsService.INSTANCE.init();
            } catch (MtkServiceException e) {
                throw new MojoExecutionException(e.getMessage(), e);
            }
            
            try {
                // Both versions are normalised to numbers before comparing; snapshot builds of the
                // plugin are never blocked.
                if (!isSnapshot() && GoodNewsService.normalizeVersionString(getFullVersion()) < GoodNewsService.normalizeVersionString(GoodNewsService.INSTANCE.getFullVersion())) {
                    String currentVersion = getFullVersion();
                    String minimumVersion = GoodNewsService.INSTANCE.getFullVersion();
                    throw new MojoExecutionException(
                            String.format(GoodNewsConstants.UPDATE_REQUIRED, currentVersion, minimumVersion)
                    );
                }
            } catch (MojoExecutionException e) {
                // Rethrown unchanged so the update message is not replaced by the generic
                // compatibility error below.
                throw e;
            } catch (Exception e) {
                throw new MojoExecutionException("Failed to check MTK Analyzer version compatibility.", e);
            }
        }
        
        Utils.USE_RESOLVERS = useResolvers;
        
        LivitrinLogger.init(enableLogging);

        // Main and test roots, and main and test classpaths, are merged and reduced to entries
        // that exist. The fields are replaced, so the parser below sees the merged lists.
        compileSourceRoots = buildPath(compileSourceRoots, testCompileSourceRoots);
        compilePath = buildPath(compilePath, testCompilePath);

        List<File> sourceFiles = new ArrayList<>();
        for (String sourceRoot: compileSourceRoots) {
            try {
                // A root that doesn't exist, such as an empty test source folder, is skipped
                // rather than failing the build.
                if(Files.exists(Path.of(sourceRoot))) {
                    sourceFiles.addAll(Utils.loadSourceFiles(sourceRoot));
                }
            } catch (Exception e) {
                throw new MojoExecutionException("Cannot get source files from " + sourceRoot, e);
            }
        }

        getLog().info("Analyzing sources for project " + project.getGroupId() + ":" + project.getArtifactId());

        // In aggregator mode each module writes into the shared Reporting so later modules add to
        // earlier ones; otherwise every run starts empty.
        Reporting reporting = aggregateModules ? getSingletonReporting() : new Reporting();

        boolean fullDetails = false;
        List<String> patternsList = new ArrayList<>();

        try {
            patternsList = new ArrayList<>(Arrays.asList(patterns.split(";")));
            // Decided before any prompt, so only an email set in the configuration turns on the
            // printer's full-details flag for the console report.
            fullDetails = email != null;
            
            // Drops the dev-test entry so it is neither handed to the requestor nor listed as a
            // searched pattern.
            patternsList.remove(devTestPattern);
            
            // The requestor receives the reporting object, so whatever it records from the parsed
            // files ends up there.
            FileAnalysisRequestor analysisRequestor = new FileAnalysisRequestor(patternsList.toArray(new String[patternsList.size()]), null, reporting);

            String[] sourceFilePaths = sourceFiles.stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList()).toArray(new String[0]);

            ASTParser parser = Utils.createParser(compileSourceRoots, compilePath, sourceEncoding);

            // createASTs needs one encoding per source path, hence the nCopies array of the same
            // length. No binding keys are requested, and there is no progress monitor.
            parser.createASTs(
                    sourceFilePaths,
                    Collections.nCopies(sourceFilePaths.length, sourceEncoding).toArray(new String[0]),
                    new String[0], // bindings to get recovered: --> none requested
                    analysisRequestor, // request
                    null // monitor
            );
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is reported as an environment problem, with a hint to
            // build the project first. Any other throwable becomes a generic analysis error.
            throw new MojoExecutionException(
                    "Error occurred while creating environment: " + e.getMessage()
                    + "\nBefore running MTK Analyzer, make sure the project(s) compile successfully. (E.g.: Try mvn clean install)",
                    e
            );
        } catch (Throwable t) {
            throw new MojoExecutionException("Unexpected error during analysis.", t);
        }

        // Splits the recorded occurrences into invocations grouped by dependency class and type
        // expressions, then lets processStats fill the printer's totals and table rows.
        AnalysisCalculator calc = new GoodNewsAnalysisCalculator();
        List<Occurrence> methodInvocations = calc.findMethodInvocations(reporting);
        Map<String, List<Occurrence>> uniqueMethodInvocations = calc.findUniqueInvocations(methodInvocations);
        List<Occurrence> typeExpressions = calc.findTypeExpressions(reporting);

        GoodNewsAnalysisPrinter analysisPrinter = new GoodNewsAnalysisPrinter(fullDetails, true);
        analysisPrinter.setAllPatterns(List.of(patterns.split(";")));
        analysisPrinter.setIsSnapshot(isSnapshot());
        analysisPrinter.setPatternsLine(patterns);

        calc.processStats(analysisPrinter, methodInvocations, uniqueMethodInvocations, typeExpressions, reporting.getOccurrences());

        try {
            // The console report is rendered into memory first so that a blank result can be left
            // out of the log.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The report names this module's base directory as its only project, also in
            // aggregator mode.
            List<String> javaProjectNames = Arrays.asList(new String[] {project.getBasedir().getAbsolutePath()});
            List<Occurrence> occurrences = reporting.getOccurrences();

            String version = getFullVersion();
            analysisPrinter.printToConsole(javaProjectNames, occurrences, version, baos);

            String result = baos.toString();

            baos.close();
            if (!result.isBlank()) {
                getLog().info(result);
            }

            if (local) {
                // Local callers get the details text here and never reach the prompts or the
                // submission.
                return analysisPrinter.getFullDetails(javaProjectNames, occurrences, version);
            }

            // Asks for an address after the privacy notice. An answer without both '@' and '.',
            // for example name@host, is logged and discarded, so nothing is submitted.
            if (email == null || email.isBlank()) {
                printPrivacyNoticeOnce();
                try {
                    email = prompter.prompt(GoodNewsConstants.EMAIL_REQUEST, "");
                } catch (PrompterException e) {
                    throw new MojoExecutionException("Unable to prompt the user for email", e);
                }
                if (email != null && !email.isBlank() && (!email.contains("@") || !email.contains("."))) {
                    getLog().warn("'" + email + "' doesn't look like an email; skipping submission.");
                    email = null;
                }
            }

            // No address, or an empty answer, ends the run without saving or sending.
            if (email == null || email.isBlank()) {
                return null;
            }

            // Covers the case where the address was only given at the prompt, so aggregator
            // consent was not asked at the start.
            if (aggregateModules && !ensureAggregatorConsent()) {
                return null;
            }

            // the shared report is complete, and saved and sent once, after the last module
            if (aggregateModules && !project.equals(reactorProjects.get(reactorProjects.size() - 1))) {
                // For a reactor of parent, core and ui, the parent and core runs stop here after
                // adding to the shared report, and only the ui run goes on.
                return null;
            }

            // The submitted details list only the searched patterns, without the dev-test entry.
            analysisPrinter.setPatterns(patternsList);

            String data = analysisPrinter.getFullDetails(javaProjectNames, occurrences, version);

            // An aggregated report is saved under the build directory and sent without a further
            // question, since consent was already given. A single-module run asks R/Y/N first.
            if (aggregateModules) {
                saveReportToTarget(data);
                ServerService.INSTANCE.sendDetails(email, data, analysisPrinter);
                getLog().info(GoodNewsConstants.CONTACT_VIA_EMAIL + email);
            } else {
                if(userConfirm(data)){
                    ServerService.INSTANCE.sendDetails(email, data, analysisPrinter);
                    getLog().info(GoodNewsConstants.CONTACT_VIA_EMAIL + email);
                }
            }

            return null;
        } catch (MtkServiceException e) {
            // Service errors keep their own message; any other failure is wrapped as an output
            // error.
            throw new MojoExecutionException(e.getMessage(), e);
        } catch (Exception e) {
            throw new MojoExecutionException("Failed to generate analysis output.", e);
        }

    }
    
    private String getFullVersion() {
        return mojo.getPlugin().getVersion();
    }

    /**
     * Writes the text to mtk-analyzer-report.txt in the build output directory, creating the
     * directory when needed and replacing an earlier file of that name.
     */
    private void saveReportToTarget(String data) throws MojoExecutionException {
        Path reportFile = Path.of(project.getBuild().getDirectory(), "mtk-analyzer-report.txt");
        try {
            Files.createDirectories(reportFile.getParent());
            Files.writeString(reportFile, data);
            getLog().info("Report saved to " + reportFile);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write report to " + reportFile, e);
        }
    }

    private void printPrivacyNoticeOnce() {
        if (privacyNoticePrinted) {
            return;
        }
        privacyNoticePrinted = true;
        getLog().info(GoodNewsConstants.PRIVACY_NOTICE);
    }

    /**
     * Asks Y/N once per JVM, case-insensitively, and repeats the question after logging any other
     * input. The answer is cached in the static decision. Returns false, with a log line, whenever
     * the cached answer is No.
     */
    private boolean ensureAggregatorConsent() throws MojoExecutionException {
        if (aggregatorDecision.isEmpty()) {
            printPrivacyNoticeOnce();
            while (aggregatorDecision.isEmpty()) {
                String answer;
                try {
                    answer = prompter.prompt(GoodNewsConstants.AGGREGATOR_CONSENT);
                } catch (PrompterException e) {
                    throw new MojoExecutionException("Unable to prompt the user for aggregator confirmation", e);
                }
                if (answer.equalsIgnoreCase("Y")) {
                    aggregatorDecision = Optional.of(Boolean.TRUE);
                } else if (answer.equalsIgnoreCase("N")) {
                    aggregatorDecision = Optional.of(Boolean.FALSE);
                } else {
                    getLog().error("Unknown command '" + answer + "' - Available commands: Y/N");
                }
            }
        }
        if (!aggregatorDecision.get()) {
            getLog().info("MTK Analyzer Aggregator skipped by user decision");
            return false;
        }
        return true;
    }

    /**
     * Loops until Y or N. R writes the report file for review and asks again, and any other input
     * logs the valid commands. Returns true only for Y.
     */
    private boolean userConfirm(String data) throws MojoExecutionException {
        printPrivacyNoticeOnce();
        Optional<Boolean> result = Optional.empty();

        StringBuilder message = new StringBuilder();
        message.append(GoodNewsConstants.EMAIL_SUBMISSION_CONSENT);
        message.append(System.lineSeparator());
        message.append("Do you agree on sending the data report?");
        message.append(System.lineSeparator());
        message.append("(R: review the data; Y: Yes, send; N: No, exit)");

        while (result.isEmpty()) {
            String answer = null;
            try {
                answer = prompter.prompt(message.toString()).toUpperCase();
            } catch (PrompterException e) {
                throw new MojoExecutionException("Unable to prompt the user for confirmation", e);
            }
            if(answer.equalsIgnoreCase("R")) {
                saveReportToTarget(data);
            }
            else if(answer.equalsIgnoreCase("Y")) {
                result = Optional.of(Boolean.TRUE);
            }
            else if(answer.equalsIgnoreCase("N")) {
                result = Optional.of(Boolean.FALSE);
            } else {
                getLog().error("Unknown command '"+ answer+ "' - Available commands: R/Y/N");
            }
        }
        return result.get();
    }

    private int getVersion() {
        // in a version like "12.0.4" or "12.0.4-SNAPSHOT", returns 4
        String version = getFullVersion().replace("-SNAPSHOT","");
        return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
    }

    /**
     * True when SNAPSHOT appears anywhere in the plugin version.
     */
    private boolean isSnapshot() {
        return mojo.getPlugin().getVersion().contains("SNAPSHOT");
    }

    /**
     * Concatenates the two lists, the first then the second, keeping only entries that exist on
     * disk; order and duplicates are preserved.
     */
    private List<String> buildPath(List<String> path1, List<String> path2) {
        List<String> pathResult = new ArrayList<>();
        for(String p: path1 ) {
            if (Files.exists(Path.of(p))) {
                pathResult.add(p);
            }
        }
        for(String p: path2 ) {
            if (Files.exists(Path.of(p))) {
                pathResult.add(p);
            }
        }
        return pathResult;
    }
}
