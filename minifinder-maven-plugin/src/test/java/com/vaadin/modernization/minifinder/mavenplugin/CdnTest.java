/*
 * Serves a rules folder whose version file says 1.0.3 from a local HTTP listener and points
 * mtk.cdnUrl at it. The patterns leave out the dev-test part, so the rules come from that
 * listener. A plugin of the same version gets the report, while one patch version lower makes the
 * goal throw with the upgrade message.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class CdnTest {

    @TempDir
    Path tmp;

    @Test
    void readsTheRulesFromTheCdnAndRefusesAPluginOlderThanItsVersionFile() throws Exception {
        HttpServer cdn = MojoHarness.listen(MojoHarness.rulesFolder(tmp.resolve("cdn"), "1.0.3", MojoHarness.SET_TEXT), new ArrayList<>());
        System.setProperty("mtk.cdnUrl", MojoHarness.url(cdn));
        try {
            MojoHarness harness = new MojoHarness(tmp.resolve("project"));
            harness.patterns = "javax.swing";
            harness.pluginVersion = "1.0.3";
            String report = harness.run(new ScriptedPrompter());
            assertTrue(report.matches("(?s).*Top used 100% convertible APIs.*\\nAbstractButton:setText +1 .*"), report);

            harness.pluginVersion = "1.0.2";
            // harness.run restores System.out and lets the exception from execute propagate, so
            // assertThrows receives it.
            MojoExecutionException tooOld = assertThrows(MojoExecutionException.class, () -> harness.run(new ScriptedPrompter()));
            assertEquals("This MTK Analyzer is version 1.0.2 and is too old to interact with the Vaadin server. Please upgrade to version 1.0.3",
                    tooOld.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            cdn.stop(0);
        }
    }
}
