/*
 * Runs the goal twice on a project where Main calls Panel.build, with the app package added to the
 * patterns. With resolvers on, the report shows one method invocation. With resolvers off and
 * logging on, it shows two, and exactly one log file appears in a temporary user home, recording
 * the call from Main to app.Panel.
 */
package com.vaadin.modernization.minifinder.mavenplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionsTest {

    @TempDir
    Path tmp;

    @Test
    void loggingWritesALogInTheHomeAndNoResolversCountsTypesOfTheSources() throws Exception {
        MojoHarness harness = new MojoHarness(tmp.resolve("project"));
        Files.writeString(harness.basedir.resolve("src/main/java/app/Main.java"),
                "package app; class Main { void run() { new Panel().build(); } }");
        // Together with devTest this gives "app;javax.swing;dev-test=<rules path>".
        harness.patterns = "app;" + MojoHarness.devTest(MojoHarness.rulesFolder(tmp.resolve("rules"), "1.0.0"));

        String withResolvers = harness.run(new ScriptedPrompter());
        assertTrue(withResolvers.matches("(?s).*\\nMethod invocation +1\\n.*"), withResolvers);

        Path home = Files.createDirectories(tmp.resolve("home"));
        String userHome = System.getProperty("user.home");
        // user.home is redirected so the log lands in an empty folder that can be listed, and it
        // is restored in finally so later tests are not affected.
        System.setProperty("user.home", home.toString());
        harness.enableLogging = true;
        harness.useResolvers = false;
        String withoutResolvers;
        try {
            withoutResolvers = harness.run(new ScriptedPrompter());
        } finally {
            System.setProperty("user.home", userHome);
        }
        assertTrue(withoutResolvers.matches("(?s).*\\nMethod invocation +2\\n.*"), withoutResolvers);
        try (Stream<Path> files = Files.list(home)) {
            List<Path> logs = files.collect(Collectors.toList());
            assertEquals(1, logs.size());
            assertTrue(logs.get(0).getFileName().toString().matches("Livitrin\\d+\\.log"));
            assertTrue(Files.readString(logs.get(0)).contains("Main.java (method invoc) app.Panel"));
        }
    }
}
