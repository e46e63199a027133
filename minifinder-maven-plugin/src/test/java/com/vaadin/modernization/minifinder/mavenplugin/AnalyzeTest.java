/*
 * Runs the goal on the harness project with rules read from a local folder, then checks lines of
 * the printed report. The first test puts the setText rule key into the swing set and expects it
 * listed once under the convertible APIs, which matches the single setText call in Panel. The
 * second test adds a form whose field type cannot be resolved and checks that the Swing references
 * after that field are still counted.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeTest {

    @TempDir
    Path tmp;

    @Test
    void printsTheReportWithRulesFromADevTestFolder() throws Exception {
        Path rules = MojoHarness.rulesFolder(tmp.resolve("rules"), "1.0.0", "javax.swing.JButton", MojoHarness.SET_TEXT);
        MojoHarness harness = new MojoHarness(tmp.resolve("project"));
        harness.patterns = MojoHarness.devTest(rules);

        String report = harness.run(new ScriptedPrompter());

        assertTrue(report.contains("Found: 4 Swing references"), report);
        // The (?s) flag lets .* cross line ends, so the pattern finds the line anywhere in the
        // output but still requires it to stand on a line of its own.
        assertTrue(report.matches("(?s).*\\nDirect Type Dependencies +2\\n.*"), report);
        assertTrue(report.matches("(?s).*Top used 100% convertible APIs.*\\nAbstractButton:setText +1 .*"), report);
    }

    @Test
    void keepsAnalyzingPastADesignRootFieldOfAnUnresolvableType() throws Exception {
        MojoHarness harness = new MojoHarness(tmp.resolve("project"));
        harness.patterns = MojoHarness.devTest(MojoHarness.rulesFolder(tmp.resolve("rules"), "1.0.0"));
        Path src = harness.basedir.resolve("src/main/java");
        // A local DesignRoot annotation lets the form carry it without that library on the path.
        Files.writeString(Files.createDirectories(src.resolve("com/vaadin/annotations")).resolve("DesignRoot.java"),
                "package com.vaadin.annotations; public @interface DesignRoot {}");
        Files.writeString(src.resolve("app/Form.java"), String.join("\n",
                "package app;",
                "@com.vaadin.annotations.DesignRoot",
                "class Form {",
                "    generated.Missing missing;",
                "    javax.swing.JLabel label = new javax.swing.JLabel();",
                "}"));

        String report = harness.run(new ScriptedPrompter());

        assertTrue(report.contains("Found: 5 Swing references"), report);
    }
}
