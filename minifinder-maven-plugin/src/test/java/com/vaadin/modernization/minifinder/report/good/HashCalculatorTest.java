/*
 * Builds a small rules listing and estimates listing, runs the hash calculator's main on them and
 * then loads the resulting digest files through the coverage service to check which entries count
 * as covered. main takes pairs of arguments, an input listing followed by the digest file it
 * writes. The version file names the version and then each digest set the service reads, and the
 * test writes an empty file for each named set it does not fill.
 */
package com.vaadin.modernization.minifinder.report.good;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashCalculatorTest {

    @TempDir
    Path tmp;

    @Test
    void mainWritesHashFilesThatARulesFolderServes() throws Exception {
        // Only some entries end up as digests: Panel is a field access and Window is V7, and both
        // are later reported as not covered.
        Path rules = Files.write(tmp.resolve("rules.csv"), List.of(
                "\"com.vaadin.ui.Button\";G1;R1;Method Invocation;V8;public void setCaption(java.lang.String, int)",
                "com.vaadin.ui.Label;G1;R2;Local Variable;V8;",
                "com.vaadin.ui.Panel;G1;R3;Field Access;V8;content",
                "com.vaadin.ui.Window;G1;R4;Method Invocation;V7;public void center()"));
        Path estimates = Files.write(tmp.resolve("estimates.csv"), List.of(
                "com.vaadin.ui.Grid, t() ,V8",
                "com.vaadin.ui.Grid,setItems(),V8",
                "com.vaadin.ui.Tree,T(),V7"));
        Files.write(tmp.resolve("version.txt"), List.of("1.0.0", "v7-rules-1", "v8-rules-1", "swing-rules-1",
                "v7-estimates-1", "v8-estimates-1", "swing-estimates-1"));
        for (String empty : List.of("v7-rules-1", "swing-rules-1", "v7-estimates-1", "swing-estimates-1")) {
            Files.writeString(tmp.resolve(empty + ".txt"), "");
        }
        // An older run left more digests behind, among them one for a rule the listing no longer holds.
        Files.write(tmp.resolve("v8-rules-1.txt"), List.of(HashCalculator.hashViaSha512("old1"),
                HashCalculator.hashViaSha512("old2"), HashCalculator.hashViaSha512("com.vaadin.ui.Slider")));

        HashCalculator.main(new String[] { rules.toString(), tmp.resolve("v8-rules-1.txt").toString(),
                estimates.toString(), tmp.resolve("v8-estimates-1.txt").toString() });

        // Two digests remain in each file, so the old ones, Slider among them, are replaced rather
        // than kept.
        assertEquals(2, Files.readAllLines(tmp.resolve("v8-rules-1.txt")).size());
        assertEquals(2, Files.readAllLines(tmp.resolve("v8-estimates-1.txt")).size());
        GoodNewsService service = GoodNewsService.INSTANCE;
        service.setVersionFilePath(tmp.toString());
        service.init();
        // A covered key is the class name joined directly to its signature with commas dropped,
        // and an entry with an empty signature is looked up by the class name alone.
        assertTrue(service.isCovered(HashVersion.V8_RULES, "com.vaadin.ui.Buttonpublic void setCaption(java.lang.String int)"));
        assertTrue(service.isCovered(HashVersion.V8_RULES, "com.vaadin.ui.Label"));
        assertFalse(service.isCovered(HashVersion.V8_RULES, "com.vaadin.ui.Panel"));
        assertFalse(service.isCovered(HashVersion.V8_RULES, "com.vaadin.ui.Windowpublic void center()"));
        assertFalse(service.isCovered(HashVersion.V8_RULES, "com.vaadin.ui.Slider"));
        assertTrue(service.isCovered(HashVersion.V8_ESTIMATES, "com.vaadin.ui.Grid"));
        assertTrue(service.isCovered(HashVersion.V8_ESTIMATES, "com.vaadin.ui.GridsetItems()"));
        assertFalse(service.isCovered(HashVersion.V8_ESTIMATES, "com.vaadin.ui.Tree"));
    }
}
