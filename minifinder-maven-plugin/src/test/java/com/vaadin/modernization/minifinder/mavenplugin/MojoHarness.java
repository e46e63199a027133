/*
 * Gives the tests a throwaway Maven project and a way to run the analysis goal on it. The
 * constructor writes one Swing-using source, rulesFolder writes the version file and rule sets,
 * and listen serves such a folder over a local HTTP listener or collects the reports posted to it.
 * Tests set the package-visible fields and then call run. run copies those fields by reflection
 * into a new MinifinderMojo, together with a minimal MavenProject, and returns what the goal
 * printed to System.out.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.components.interactivity.Prompter;

import com.sun.net.httpserver.HttpServer;

import com.vaadin.modernization.minifinder.report.good.HashCalculator;

/**
 * Sets up a project with Swing sources and runs MinifinderMojo on it with its fields set as
 * Maven sets them, capturing what it prints.
 */
final class MojoHarness {

    /**
     * A swing rule key is the declaring class name followed, with no separator, by the method
     * signature; tests pass it to rulesFolder to be hashed.
     */
    static final String SET_TEXT = "javax.swing.AbstractButtonpublic void setText(java.lang.String)";

    final Path basedir;
    String patterns;
    String email;
    boolean aggregateModules;
    boolean enableLogging;
    /**
     * These defaults apply to every run unless a test changes them; CdnTest shows that
     * pluginVersion must not be lower than the version a CDN rules folder names.
     */
    boolean useResolvers = true;
    String pluginVersion = "1.0.0";

    MojoHarness(Path basedir) throws Exception {
        this.basedir = basedir;
        Path src = Files.createDirectories(basedir.resolve("src/main/java/app"));
        // Panel extends JPanel, creates a JButton and calls setText once; the report counts in the
        // tests are checked against this source.
        Files.writeString(src.resolve("Panel.java"), String.join("\n",
                "package app;",
                "public class Panel extends javax.swing.JPanel {",
                "    public void build() {",
                "        javax.swing.JButton button = new javax.swing.JButton(\"x\");",
                "        button.setText(\"go\");",
                "        add(button);",
                "    }",
                "}"));
    }

    /** A rules folder whose swing sets hold the given keys, hashed as HashCalculator does. */
    static Path rulesFolder(Path dir, String version, String... swingRuleKeys) throws Exception {
        Files.createDirectories(dir);
        List<String> hashes = new ArrayList<>();
        for (String key : swingRuleKeys) {
            hashes.add(HashCalculator.hashViaSha512(key));
        }
        // The first line is the version, and the six names after it are the rule and estimate
        // sets, each written below as a file of that name plus .txt.
        Files.write(dir.resolve("version.txt"), List.of(version, "v7-rules-1", "v8-rules-1", "swing-rules-1",
                "v7-estimates-1", "v8-estimates-1", "swing-estimates-1"));
        for (String set : List.of("v7-rules-1", "v8-rules-1", "v7-estimates-1", "v8-estimates-1", "swing-estimates-1")) {
            Files.writeString(dir.resolve(set + ".txt"), "");
        }
        // Only the swing set gets content, one hash per key; with no keys the file is empty.
        Files.write(dir.resolve("swing-rules-1.txt"), hashes);
        return dir;
    }

    /**
     * A local listener on a free port that serves the files of a folder, records each body posted
     * to /email and answers other paths with 404.
     */
    static HttpServer listen(Path folder, List<String> posted) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash names the file, so /version.txt maps to
            // folder/version.txt; with a null folder only posts can succeed.
            Path file = folder == null ? null : folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = new byte[0];
            int status = 404;
            if ("POST".equals(exchange.getRequestMethod()) && "/email".equals(exchange.getRequestURI().getPath())) {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 200;
            } else if (file != null && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
            }
            // A length of -1 tells HttpServer that no response body follows, which is the case for
            // every 404 and for every post.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A listener that records the reports posted to it, with the report server setting pointed at it. */
    static HttpServer reportServer(List<String> posted) throws Exception {
        HttpServer server = listen(null, posted);
        System.setProperty("mtk.serverUrl", url(server));
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the goal and answers what it printed. */
    String run(Prompter prompter) throws Exception {
        MavenProject project = new MavenProject();
        project.setGroupId("org.example");
        project.setArtifactId("app");
        project.setFile(basedir.resolve("pom.xml").toFile());
        project.getBuild().setDirectory(basedir.resolve("target").toString());
        Plugin plugin = new Plugin();
        plugin.setVersion(pluginVersion);

        // The fields are set as Maven would inject them, and reactorProjects holds only this
        // project.
        MinifinderMojo mojo = new MinifinderMojo(prompter);
        set(mojo, "useResolvers", useResolvers);
        set(mojo, "enableLogging", enableLogging);
        set(mojo, "patterns", patterns);
        set(mojo, "email", email);
        set(mojo, "aggregateModules", aggregateModules);
        set(mojo, "sourceEncoding", "UTF-8");
        set(mojo, "mojo", new MojoExecution(plugin, "analyze", "default-cli"));
        set(mojo, "project", project);
        set(mojo, "reactorProjects", List.of(project));
        set(mojo, "compilePath", List.of(basedir.resolve("target/classes").toString()));
        set(mojo, "testCompilePath", List.of());
        set(mojo, "compileSourceRoots", List.of(basedir.resolve("src/main/java").toString()));
        set(mojo, "testCompileSourceRoots", List.of(basedir.resolve("src/test/java").toString()));

        // System.out is swapped for a buffer and restored in finally even when execute throws; the
        // captured text is also echoed to the real stream so it still appears in the test log.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            mojo.execute();
        } finally {
            System.setOut(out);
            out.print(captured);
        }
        return captured.toString();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only in the mojo class itself, so a misspelled or inherited field
        // name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * For example, a rules path of /t/rules gives "javax.swing;dev-test=/t/rules".
     */
    static String devTest(Path rules) {
        return "javax.swing;dev-test=" + rules;
    }
}
