/*
 * Runs one end-to-end check of the export. A small source file that uses Swing is written to a
 * temporary tree and parsed with a requestor for the javax.swing prefix, which fills a Reporting
 * instance. The export then writes into a temporary home folder so the written files can be found
 * and read back. The assertions pin the semicolon-separated layout of the logical and physical
 * files, including their header rows and selected data rows.
 */
package com.vaadin.modernization.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FinderCommonUtilsTest {

	@TempDir
	Path tmp;

	@Test
	void exportsOccurrencesAndJarCountersOfAnAnalyzedTree() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src/app"));
		Path file = Files.writeString(src.resolve("Panel.java"), String.join("\n",
				"package app;",
				"public class Panel extends javax.swing.JPanel {",
				"    @Override",
				"    public String toString() {",
				"        javax.swing.JButton button = new javax.swing.JButton(\"a;b\");",
				"        button.setText(\"go\");",
				"        return \"panel\";",
				"    }",
				"}"));
		Reporting reporting = new Reporting();
		ASTParser parser = Utils.createParser(List.of(tmp.resolve("src").toString()), List.of(), "UTF-8");
		parser.createASTs(new String[] { file.toString() }, new String[] { "UTF-8" }, new String[0],
				new FileAnalysisRequestor(new String[] { "javax.swing" }, null, reporting), null);

		Path home = Files.createDirectories(tmp.resolve("home"));
		String userHome = System.getProperty("user.home");
		// user.home is swapped only around the export and restored in finally, so a failing export
		// does not leave the property changed for later tests.
		System.setProperty("user.home", home.toString());
		try {
			FinderCommonUtils.exportfile("", null, reporting);
		} finally {
			System.setProperty("user.home", userHome);
		}

		List<String> logical = Files.readAllLines(only(home, "PathFiLogical"));
		assertEquals("Path;Dead;Line;OcType;Source;Dependency;Dependency Raw Type;Inherited Declaration;Inherited Declaration Raw Type",
				logical.get(0));
		assertTrue(logical.contains(file + ";;2;Type Declaration;public class Panel e;app.Panel;app.Panel;javax.swing.JPanel;javax.swing.JPanel"), logical::toString);
		// The semicolon in "a;b" is expected as "a/b", which keeps the row's columns aligned with
		// the header.
		assertTrue(logical.contains(file + ";;5;Constructor Invocation Signature;new javax.swing.JButton(\"a/b\");javax.swing.JButton;javax.swing.JButton;"
				+ "public void <init>(java.lang.String) ;public void (java.lang.String) "), logical::toString);
		assertTrue(logical.contains(file + ";;6;Method Invocation;button.setText(\"go\");javax.swing.AbstractButton;javax.swing.AbstractButton;"
				+ "public void setText(java.lang.String) ;public void setText(java.lang.String) "), logical::toString);
		assertTrue(logical.contains(file + ";;9;Lines of code;;;;;"), logical::toString);

		List<String> physical = Files.readAllLines(only(home, "PathFiPhysical"));
		assertEquals("PhysicalPath;Physical;Logical;LogicalRaw;Invocations;Evaluations;Annotations", physical.get(0));
		assertEquals(2, physical.size(), physical::toString);
		assertTrue(physical.get(1).endsWith(";java.lang.Override;java.lang.Override;0;0;1"), physical::toString);
	}

	private static Path only(Path dir, String prefix) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			List<Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
			// Exactly one file must match each prefix, so a leftover or duplicate export file
			// fails here.
			assertEquals(1, found.size(), found::toString);
			return found.get(0);
		}
	}
}
