/*
 * Maven goal that analyses a project's main and test sources for references matching the
 * configured patterns and logs a coverage report. It merges source roots and classpaths that exist
 * on disk, parses every Java file with JDT so that a FileAnalysisRequestor fills a Reporting with
 * occurrences, then AnalysisCalculator groups those occurrences and scores them against migration
 * records loaded from a bundled resource, and AnalysisPrinter renders the result into the log.
 * Only a failure to list source files fails the build; missing metadata or a parser failure logs
 * an error and returns.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import com.vaadin.modernization.common.FileAnalysisRequestor;
import com.vaadin.modernization.common.LivitrinLogger;
import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.common.Reporting;
import com.vaadin.modernization.common.Utils;
import com.vaadin.modernization.minifinder.csv.DragonFlyDataReader;
import com.vaadin.modernization.minifinder.csv.DragonFlyRecord;
import com.vaadin.modernization.minifinder.report.AnalysisCalculator;
import com.vaadin.modernization.minifinder.report.AnalysisPrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.eclipse.jdt.core.dom.ASTParser;

/**
 * @goal minifinder
 *
 * @requiresDependencyResolution compile
 */

@Mojo(name = "minifinder", requiresDependencyResolution = ResolutionScope.COMPILE)
public class MinifinderMojo extends AbstractMojo {

    /**
     * Copied into the static Utils.USE_RESOLVERS at the start of execute, so it affects every
     * later use of Utils in the same JVM.
     */
    @Parameter(property = "useResolvers", defaultValue = "true")
    private boolean useResolvers;
    @Parameter(property = "enableLogging", defaultValue = "false")
    private boolean enableLogging;
    /**
     * Semicolon-separated list, split before being handed to the requestor.
     */
    @Parameter(property = "patterns", defaultValue = "com.vaadin")
    private String patterns;
    /**
     * Used both for the parser environment and as the encoding of every source file.
     */
    @Parameter(readonly = true, defaultValue = "UTF-8", required = false)
    private String sourceEncoding;

    @Parameter(defaultValue = "${mojoExecution}", readonly = true)
    private MojoExecution mojo;


    /**
     * Loaded once and reused while non-null; keyed by occurrence type text, then by class name, as
     * AnalysisCalculator reads it.
     */
    private volatile Map<String, Map<String, List<DragonFlyRecord>>> dragonFlyRecords;
    private static final String FILE_NAME = "/data/dragonfly_data.enc";

    @Parameter(readonly = true, defaultValue = "${project}")
    private MavenProject project;

    @Parameter(defaultValue = "${project.compileClasspathElements}", readonly = true, required = true)
    private List<String> compilePath;
    @Parameter(defaultValue = "${project.testClasspathElements}", readonly = true, required = true)
    private List<String> testCompilePath;
    @Parameter(defaultValue = "${project.compileSourceRoots}", readonly = true, required = true)
    private List<String> compileSourceRoots;
    @Parameter(defaultValue = "${project.testCompileSourceRoots}", readonly = true, required = true)
    private List<String> testCompileSourceRoots;


    public void execute() throws MojoExecutionException {

        Utils.USE_RESOLVERS = useResolvers;
        LivitrinLogger.init(enableLogging);

        //TODO: Check default string
        compileSourceRoots = buildPath(compileSourceRoots, testCompileSourceRoots);
        // The source-root list above and this classpath list are both rebuilt so main and test
        // entries are merged and entries missing on disk are dropped; test sources are therefore
        // analysed too.
        compilePath = buildPath(compilePath, testCompilePath);

        List<File> sourceFiles = new ArrayList<>();
        for (String sourceRoot : compileSourceRoots) {
            try {
                // Roots missing on disk are skipped, but any failure while loading an existing
                // root stops the build with an exception.
                if (Files.exists(Path.of(sourceRoot)))
                    sourceFiles.addAll(Utils.loadSourceFiles(sourceRoot));
            } catch (Exception e) {
                getLog().error("Can not get source files from " + sourceRoot);
                throw new MojoExecutionException("Can not get source files from " + sourceRoot, e);
            }
        }

        getLog().info("Analyzing sources for project " + project.getGroupId() + ":" + project.getArtifactId());

        // If the resource cannot be read or parsed, the goal logs an error and returns without
        // failing the build.
        if (dragonFlyRecords == null) {
            try (InputStream inputStream = this.getClass().getResourceAsStream(FILE_NAME))  {
                dragonFlyRecords = new DragonFlyDataReader().readMigrations(inputStream);
            } catch (Exception e) {
                getLog().error("Can not load metadata!");
                return;
            }
        }
        Reporting reporting = new Reporting();
        try {
            FileAnalysisRequestor analysisRequestor = new FileAnalysisRequestor(patterns.split(";"), null, reporting);

            String[] sourceFilePaths = sourceFiles.stream().map(f -> f.getAbsolutePath()).collect(Collectors.toList()).toArray(new String[0]);

            ASTParser parser = Utils.createParser(compileSourceRoots,
                    compilePath, sourceEncoding);
            // createASTs needs one encoding entry per file, so the same encoding is repeated; no
            // binding keys are requested and each parsed tree goes to the requestor.
            parser.createASTs(
                    sourceFilePaths,
                    Collections.nCopies(sourceFilePaths.length, sourceEncoding).toArray(new String[0]),
                    new String[0], analysisRequestor, null);


        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here is reported as a broken environment, with a hint to
            // build the project first; like the other failure below, it ends the goal without
            // failing the build.
            getLog().error("Error occured while creating environment: " + e.getMessage());
            getLog().error("Before running Minifinder, make sure the project(s) compile successfully. ( E.g.: Try mvn clean install )");
            return;
        } catch (Throwable t){
            getLog().error("Unexpected error: ", t);
            t.printStackTrace();
            return;
        }


        AnalysisCalculator calc = new AnalysisCalculator();
        // Method and constructor invocations are grouped by their raw dependency class before
        // scoring, while type expressions are scored one by one.
        List<Occurrence> methodInvocations = calc.findMethodInvocations(reporting);

        Map<String, List<Occurrence>> uniqueMethodInvocations = calc.findUniqueInvocations(methodInvocations);

        List<Occurrence> typeExpressions = calc.findTypeExpressions(reporting);

        AnalysisPrinter analysisPrinter = new AnalysisPrinter();
        calc.processStats(analysisPrinter, uniqueMethodInvocations,
                typeExpressions, dragonFlyRecords);

        try {
            // The report is written to a buffer and logged as one info message; toString decodes
            // it with the platform default charset.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //TODO: What should be the target and exlclusion list ?
            analysisPrinter.printToConsole(Arrays.asList(new String[]{project.getBasedir().getAbsolutePath()}),
                    reporting.getOccurrences(), mojo.getPlugin().getVersion(), baos);
            String result = baos.toString();
            baos.close();
            getLog().info( result);
        } catch (Exception e) {
            getLog().error("Exception occured.", e);
            e.printStackTrace();
        }

    }

    /**
     * Concatenates both lists, keeping only entries that exist on disk, in order and without
     * removing duplicates; for example ["src/main/java", "gone"] and ["src/test/java"] give
     * ["src/main/java", "src/test/java"] when only "gone" is absent.
     */
    private List<String> buildPath(List<String> path1, List<String> path2) {
        List<String> pathResult = new ArrayList<>();

        for (String p : path1) {
            if (Files.exists(Path.of(p)) )
                pathResult.add(p);
        }
        for (String p : path2) {
            if (Files.exists(Path.of(p) ))
                pathResult.add(p);
        }

        return pathResult;
    }

}
