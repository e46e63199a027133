/*
 * Holds shared helpers for the finders: exportfile writes a Reporting into two semicolon-separated
 * CSV files in the user's home directory, and getSource reads a whole source file into a string.
 * The logical file gets one row per Occurrence in the order they were added. The physical file
 * gets one row per LogicalPhysicalProject counter. Both file names embed the project name, when
 * one is given, and the current time in milliseconds.
 */
package com.vaadin.modernization.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.runtime.SubMonitor;

public class FinderCommonUtils {

	@SuppressWarnings("nls")
	public static void exportfile(String projectName, SubMonitor subMonitor, Reporting reporting) {
		Writer logicalWriter = null;
		Writer physicalWriter = null;
		try {
			String currentUsersHomeDir = System.getProperty("user.home");
			File fout = new File(currentUsersHomeDir);
			File foutfileLogical = null;
			File foutfilePhysical = null;
			
			// An empty project name selects the PathFi prefixes; any other value, null included,
			// goes between the Logi or Fizzy prefix and the timestamp. Each name reads the clock
			// separately, so the two stamps can differ.
			if (projectName != null && projectName.length() == 0) {
				foutfileLogical = new File(fout, "PathFiLogical" + System.currentTimeMillis() + ".csv");
				foutfilePhysical = new File(fout, "PathFiPhysical" + System.currentTimeMillis() + ".csv");
			} else {
				foutfileLogical = new File(fout, "Logi" + projectName + System.currentTimeMillis() + ".csv");
				foutfilePhysical = new File(fout, "Fizzy" + projectName + System.currentTimeMillis() + ".csv");
			}
			if (subMonitor != null) {
				subMonitor.setTaskName("Creating output file: " + foutfileLogical.getAbsolutePath());
			}
			
			logicalWriter = new BufferedWriter(new FileWriter(foutfileLogical));
			logicalWriter.write("Path;Dead;Line;OcType;Source;Dependency;Dependency Raw Type;Inherited Declaration;Inherited Declaration Raw Type\n");
			for (Occurrence occurrence : reporting.getOccurrences()) {
				// The inherited declaration is the inherited class followed directly by the method
				// signature; its raw form comes from Utils.removeAllGtLt.
				String inheritedDeclaration = occurrence.getInheritedClass() + occurrence.getMethodSignature();
				String inheritedDeclarationRaw = Utils.removeAllGtLt(inheritedDeclaration);
				// Error rows put the fixed text ERROR ERROR in the Source column and the error
				// message in the Dependency column.
				if (occurrence.isError()) {
					logicalWriter.write(occurrence.getPath() + ";" + occurrence.getDead() + ";" + occurrence.getLine() + ";" + occurrence.getOccurrenceType()
							+ ";" + "ERROR ERROR" + ";" + occurrence.getErrorMessage() + ";"
							+ occurrence.getDependencyClassRawType() + ";" + inheritedDeclaration + ";" + inheritedDeclarationRaw
							+ ";" + "\n");
				} else {
					// Whitespace in the source, newlines included, becomes spaces so each
					// occurrence stays on one CSV line; the Occurrence setters have already turned
					// semicolons into slashes.
					logicalWriter.write(occurrence.getPath() + ";" + occurrence.getDead() + ";" + occurrence.getLine() + ";" + occurrence.getOccurrenceType()
							+ ";" + occurrence.getSource().replaceAll("\\s", " ") + ";"
							+ occurrence.getDependencyClass() + ";" + occurrence.getDependencyClassRawType() + ";"
							+ inheritedDeclaration + ";" + inheritedDeclarationRaw + "\n");
				}
			}
			logicalWriter.flush();
			logicalWriter.close();
			physicalWriter = new BufferedWriter(new FileWriter(foutfilePhysical));
			physicalWriter.write("PhysicalPath;Physical;Logical;LogicalRaw;Invocations;Evaluations;Annotations\n");
			for (LogicalPhysicalProject project : reporting.binaryOccurrences.keySet()) {
				// A project mapped to null gets ERROR ERROR in all three count columns, because
				// Reporting.addOrIncrement itself only stores non-null counters.
				if (reporting.binaryOccurrences.get(project) != null) {
					physicalWriter.write(project.getJarPath() + ";" + project.getJarName() + ";"
							+ project.getPackagePath() + ";" + project.getPackageRaw() + ";"
							+ reporting.binaryOccurrences.get(project).numberOfMethods + ";"
							+ reporting.binaryOccurrences.get(project).numberOfReturns + ";"
							+ reporting.binaryOccurrences.get(project).numberOfAnnotations + "\n");
				} else {
					physicalWriter.write(project.getJarPath() + ";" + project.getJarName() + ";"
							+ project.getPackagePath() + ";" + project.getPackageRaw() + ";"
							+ "ERROR ERROR" + ";"
							+ "ERROR ERROR" + ";"
							+ "ERROR ERROR" + "\n");
				}
			}
			physicalWriter.flush();
			physicalWriter.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// A writer may still be null here; it is skipped, and a failing close is only printed.
			try {
				if (physicalWriter != null) physicalWriter.close();
				if (logicalWriter != null) logicalWriter.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static String getSource(String sourceFilePath) {
		String source;
		try {
			// The bytes are decoded with the platform default charset, and a read failure becomes
			// an unchecked exception whose message names the path.
			source = new String(Files.readAllBytes(Paths.get(sourceFilePath)));
			return source;
		} catch (IOException e) {
			throw new RuntimeException("Source file not found: " + sourceFilePath);
		}
	}

}
