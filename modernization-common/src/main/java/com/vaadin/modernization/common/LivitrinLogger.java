/*
 * Static on/off log that appends timestamped lines to a file in the user's home directory.
 * init(true) opens the file once, and init(false) closes and forgets it, so a later enable starts
 * a new file. log writes only while enabled and opens the file on first use.
 */
package com.vaadin.modernization.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LivitrinLogger {
	private static boolean enabled = false;
	private static BufferedWriter llWriter = null;
	
	private LivitrinLogger() {}
	
	public static void init(boolean enable) {
		enabled = enable;
		
		if (enabled) {
			if (llWriter == null) {
				initFile();
			}
		} else {
			if (llWriter != null) {
				try {
					llWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					llWriter = null;
				}
			}
			
		}
	}
	
	@SuppressWarnings("nls")
	private static void initFile() {
		String currentUsersHomeDir;
		try {
			currentUsersHomeDir = System.getProperty("user.home");
			File fout = new File(currentUsersHomeDir);
			File llFile = new File(fout, "Livitrin" + System.currentTimeMillis() + ".log");
			llWriter = new BufferedWriter(new FileWriter(llFile));
			Date created = new Date();
			llWriter.write("Started " + created.toString() + "\n");
			llWriter.flush();
		} catch (Exception e) {
			// Logging failures are ignored.
		}
	}

	public static void log(String message) {
		if (!enabled) return;
		
		if (llWriter == null) {
			initFile();
		}
		
		try {
			// Flushing after every line keeps the file complete on disk, since only init(false)
			// closes it.
			llWriter.write(new Date() + "    " + message + "\n");
			llWriter.flush();
		} catch (Exception e) {
			// Logging failures are ignored.
		}
	}
}
