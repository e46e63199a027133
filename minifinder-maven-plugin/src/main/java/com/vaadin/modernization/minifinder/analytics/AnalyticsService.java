/*
 * Collects details about the machine and user through one shared instance: the JVM version, a
 * saved pro key, the public IP and a device id. Each lookup stands alone. The key and IP lookups
 * report failure as an empty Optional instead of throwing. The device id is created on the first
 * call and kept in user preferences, so later runs reuse it.
 */
package com.vaadin.modernization.minifinder.analytics;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vaadin.modernization.minifinder.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.prefs.Preferences;

public class AnalyticsService {

	private static final String PREFERENCES_PATH = "com/vaadin/addons/modernization";
	private static final String DEVICE_ID_PREFERENCE = "deviceId";
	public static final AnalyticsService INSTANCE = new AnalyticsService();

	private AnalyticsService() {
		// Protect the constructor so that it can't be accessed outside the
		// scope of INSTANCE field
	}

	public String getJavaVersion() {
		return ManagementFactory.getRuntimeMXBean()
				.getVmVersion();
	}

	/**
	 * Reads the JSON file ~/.vaadin/proKey and maps its username to its proKey. A missing file,
	 * unparsable JSON, a missing field (get returns null, so toString throws) or a blank value all
	 * give an empty Optional.
	 */
	public Optional<Map<String, String>> getProKey() {
		String userHome = System.getProperty("user.home");
		File proKeyFile = new File(new File(userHome, ".vaadin"),"proKey");
		if (!proKeyFile.exists()) {
			return Optional.empty();
		}
		try (FileReader reader = new FileReader(proKeyFile)) {
			JsonObject jsonObj = JsonParser.parseReader(reader)
					.getAsJsonObject();
			String userName = jsonObj.get("username").toString();
			String proKey = jsonObj.get("proKey").toString();
			if (userName != null && proKey != null && !userName.isBlank()
					&& !proKey.isBlank()) {
				return Optional.of(Collections.singletonMap(userName, proKey));
			}
		} catch (Exception e) {
			// invalid or no proKey at all, just leave the proKey part empty
		}

		return Optional.empty();
	}

	public Optional<String> getPublicIP() {
		return fetchIpInfo("ip");
	}

	/**
	 * Sends a GET to ipinfo.io plus the given path and joins the response lines without
	 * separators, so "ip" yields the address as one string; any connection, HTTP error status or
	 * read failure yields empty.
	 */
	private Optional<String> fetchIpInfo(String suffix) {
		try {
			URL url = new URL("https://ipinfo.io/" + suffix);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			HttpUtil.configureTimeouts(con);

			con.setRequestMethod("GET");
			con.setDoOutput(true);
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(con.getInputStream()))) {

				String line;
				StringBuilder builtResponse = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					builtResponse.append(line);
				}
				return Optional.of(builtResponse.toString());
			}
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the stored id; if nothing is stored yet, it creates a random UUID and saves it so
	 * later calls and runs return the same value.
	 */
	public String getDeviceId() {
		String deviceId = getSavedDeviceId();
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString();
			saveDeviceId(deviceId);
		}
		return deviceId;
	}

	private String getSavedDeviceId() {
		// The empty default stands for "not saved yet", which getDeviceId tests for.
		return Preferences.userRoot().node(PREFERENCES_PATH).get(DEVICE_ID_PREFERENCE, "");
	}

	private void saveDeviceId(String value) {
		Preferences.userRoot().node(PREFERENCES_PATH).put(DEVICE_ID_PREFERENCE, value);
	}
}
