package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
        assertTrue(report.matches("(?s).*\\nDirect Type Dependencies +2\\n.*"), report);
        assertTrue(report.matches("(?s).*Top used 100% convertible APIs.*\\nAbstractButton:setText +1 .*"), report);
    }
}
