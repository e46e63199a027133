/*
 * Decrypts the given stream into text, parses it as semicolon-separated CSV rows into
 * DragonFlyRecord beans, and indexes them first by type and then by clazz. readMigrations takes
 * ownership of the passed stream and always closes it. On an I/O or decryption failure it prints
 * the stack trace and returns null instead of a map, so callers must check for null.
 */
package com.vaadin.modernization.minifinder.csv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;

public class DragonFlyDataReader {

	/**
	 * Positional mapping: the n-th field of each row is written to the bean property named here,
	 * so this order must match the file's column order.
	 */
	private static final String[] COLUMNS = new String[] { "clazz", "ruleGroupCode", "ruleId", "type",
			"expectedOutcome", "v7", "v8", "v23", "v24", "cc", "notCc", "description", "signature" };

	public Map<String, Map<String, List<DragonFlyRecord>>> readMigrations(InputStream inputStream) {
		
		CsvBeanReader csvBeanReader = null;
		try {
			
			String dataFileContent = FileEncryption.decryptFromFile("VaadinModernizationTools", inputStream);
			// getBytes and the InputStreamReader both use the platform default charset, so the
			// decrypted text is re-read with the same encoding it was turned into bytes with.
			ByteArrayInputStream bais = new ByteArrayInputStream(dataFileContent.getBytes());
			csvBeanReader = new CsvBeanReader(new InputStreamReader(bais), new CsvPreference.Builder('"', ';', "\r\n").build());
			bais.close();
			
			List<DragonFlyRecord> records = new ArrayList<>();
			DragonFlyRecord record;
			// read returns null at end of input; no header row is skipped, so the first line is
			// treated as data.
			while ((record = csvBeanReader.read(DragonFlyRecord.class, COLUMNS)) != null) {
				records.add(record);
			}
			return optimizeRecords(records);
		} catch (IOException | GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			if (csvBeanReader != null) {
				try {
					csvBeanReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: records of types A, A, B with clazz X, Y, X give {A={X=[..], Y=[..]}, B={X=[..]}}.
	 * groupingBy throws on a null type or clazz.
	 */
	private Map<String, Map<String, List<DragonFlyRecord>>> optimizeRecords(List<DragonFlyRecord> records) {
		Map<String, List<DragonFlyRecord>> groupedByType = records.stream()
				.collect(Collectors.groupingBy(DragonFlyRecord::getType));

		Map<String, Map<String, List<DragonFlyRecord>>> optimized = new HashMap<>();
		for (Map.Entry<String, List<DragonFlyRecord>> entry : groupedByType.entrySet()) {
			String type = entry.getKey();
			List<DragonFlyRecord> typeRecords = entry.getValue();
			Map<String, List<DragonFlyRecord>> typeRecordsGroupedByClass = typeRecords.stream()
					.collect(Collectors.groupingBy(DragonFlyRecord::getClazz));
			optimized.put(type, typeRecordsGroupedByClass);
		}

		return optimized;
	}
}
