/*
 * Runs the plugin build through a test harness with scripted console answers and checks the report
 * submission step against a local HTTP server that records every request body into a shared list.
 * The server starts once for the whole class and stops after it, so the list is cleared before
 * each test to hold only that test's posts. Each test gets a fresh project and a rules folder at
 * version 1.0.0 under its own temporary folder.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

class ReportRequestTest {

    static final List<String> posted = new ArrayList<>();
    static HttpServer server;

    @TempDir
    Path tmp;

    MojoHarness harness;

    @BeforeAll
    static void startServer() throws Exception {
        server = MojoHarness.reportServer(posted);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void newBuild() throws Exception {
        posted.clear();
        harness = new MojoHarness(tmp.resolve("project"));
        harness.patterns = MojoHarness.devTest(MojoHarness.rulesFolder(tmp.resolve("rules"), "1.0.0"));
    }

    @Test
    void reviewsThenSendsTheFullReportAskingAgainOnAnUnknownAnswer() throws Exception {
        harness.email = "dev@example.com";
        // The first answer is not one the prompt accepts, so the question is asked again; the
        // later answers review the report and then confirm, which makes three questions in all.
        ScriptedPrompter prompter = new ScriptedPrompter("maybe", "R", "y");

        harness.run(prompter);

        assertEquals(3, prompter.questions.size(), prompter.questions::toString);
        String saved = Files.readString(harness.basedir.resolve("target/mtk-analyzer-report.txt"));
        assertTrue(saved.contains("Found: 4 Swing references"), saved);
        assertEquals(1, posted.size());
        JsonObject body = JsonParser.parseString(posted.get(0)).getAsJsonObject();
        assertEquals("dev@example.com", body.get("email").getAsString());
        // The posted details must equal the saved report text exactly, not a summary of it.
        assertEquals(saved, body.get("details").getAsString());
        assertEquals("1.0.0", body.get("version").getAsString());
        assertEquals("8", body.get("loc").getAsString());
        assertEquals(harness.patterns, body.get("patterns").getAsString());
    }

    @Test
    void sendsNothingForATypedEmailWithoutAtSign() throws Exception {
        ScriptedPrompter prompter = new ScriptedPrompter("dev.example.com", "Y");

        String output = harness.run(prompter);

        // The typed address has no '@', so it is rejected, nothing is posted and the scripted "Y"
        // is never consumed.
        assertTrue(output.contains("'dev.example.com' doesn't look like an email; skipping submission."), output);
        assertEquals(1, prompter.questions.size());
        assertTrue(posted.isEmpty());
    }
}
