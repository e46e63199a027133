/*
 * Runs the goal with aggregateModules on against a local listener that records posted reports, and
 * checks that the consent question is asked only once per build. The listener and its posted list
 * are static and shared by every test, so each test clears the list first, and the mojo's static
 * aggregatorDecision is reset the same way. One test declines and expects neither analysis nor a
 * post; the other consents and expects a saved report file and a single post that carries the
 * email.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AggregateTest {

    static final List<String> posted = new ArrayList<>();
    static HttpServer server;

    @TempDir
    Path tmp;

    MojoHarness harness;

    @BeforeAll
    static void startServer() throws Exception {
        // Starting the listener also points the mtk.serverUrl system property at it, and that
        // property stays set for the rest of the JVM.
        server = MojoHarness.reportServer(posted);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void newBuild() throws Exception {
        // each mvn run is a new JVM, with no decision taken yet
        Field decision = MinifinderMojo.class.getDeclaredField("aggregatorDecision");
        // The field is static, so without this reset a decision left by an earlier test would
        // persist and no question would be asked.
        decision.setAccessible(true);
        decision.set(null, Optional.empty());
        posted.clear();
        harness = new MojoHarness(tmp.resolve("project"));
        harness.patterns = MojoHarness.devTest(MojoHarness.rulesFolder(tmp.resolve("rules"), "1.0.0"));
        harness.email = "dev@example.com";
        harness.aggregateModules = true;
    }

    @Test
    void declineSkipsThisAndTheRemainingModules() throws Exception {
        ScriptedPrompter prompter = new ScriptedPrompter("n");

        // Both runs share one prompter, so its question count shows that the second module reuses
        // the first answer instead of asking again.
        String first = harness.run(prompter);
        String second = harness.run(prompter);

        assertEquals(1, prompter.questions.size());
        assertFalse((first + second).contains("Analyzing sources"), first + second);
        assertTrue(posted.isEmpty());
    }

    @Test
    void consentSavesTheReportToTargetAndSendsIt() throws Exception {
        ScriptedPrompter prompter = new ScriptedPrompter("Y");

        harness.run(prompter);

        assertEquals(1, prompter.questions.size());
        String saved = Files.readString(harness.basedir.resolve("target/mtk-analyzer-report.txt"));
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).contains("\"email\":\"dev@example.com\""), posted::toString);
        assertTrue(saved.contains("Found: 4 Swing references"), saved);
    }
}
