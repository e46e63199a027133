/*
 * Submits a report to a remote server. sendDetails opens an HTTP POST to the server's email
 * endpoint and writes a JSON body that prepareRequestBody builds from the caller's email and
 * details, printer data and AnalyticsService values. Any status other than 200 is treated as a
 * failure. Every error reaches the caller as MtkServiceException, and the single instance is
 * reached through INSTANCE.
 */
package com.vaadin.modernization.minifinder.server;

import com.google.gson.JsonObject;
import com.vaadin.modernization.minifinder.HttpUtil;
import com.vaadin.modernization.minifinder.MtkServiceException;
import com.vaadin.modernization.minifinder.analytics.AnalyticsService;
import com.vaadin.modernization.minifinder.report.AnalysisPrinter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

public class ServerService {

	private static final String SERVER_STAGING = "https://report-server.example/";
	/**
	 * Read once when the class loads; the mtk.serverUrl system property replaces the default.
	 * Endpoint names are appended directly, so a base ending in "/api/" gives ".../api/email".
	 */
	private static final String SERVER_URL = System.getProperty("mtk.serverUrl", SERVER_STAGING);

	public static final ServerService INSTANCE = new ServerService();

	private ServerService() {
		// Singleton
	}

	public void sendDetails(String email, String details, AnalysisPrinter printer)
			throws MtkServiceException {
		try {
			URL url = new URL(SERVER_URL + "email");
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
            HttpUtil.configureTimeouts(con);
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("Content-type", "application/json");
			con.setDoOutput(true);

			// Built inside the try, so an exception from the printer or AnalyticsService getters
			// is also wrapped by the generic catch below.
			JsonObject requestBody  = prepareRequestBody(email, details, printer);

			try(OutputStream os = con.getOutputStream()) {
			    byte[] input = requestBody.toString().getBytes("UTF-8");
			    os.write(input, 0, input.length);			
			}

			int responseCode = con.getResponseCode();
			// Only exactly 200 counts as success; 201 or 204, for example, also throw.
			if(responseCode != 200) {
				throw new MtkServiceException("Failed to submit report to the Vaadin server. Server responded with HTTP " + responseCode + ".");
			}
			
			// Drain the response body
			try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			    while (br.readLine() != null) {
			    }
			}
		}catch (MtkServiceException e) {
			// Rethrown unchanged so the message with the HTTP status is not replaced by the
			// generic connection message, which would otherwise also catch it as an Exception.
			throw e;
		}
		catch(Exception e) {
			throw new MtkServiceException("Failed to submit report to the Vaadin server. Check your internet connection and try again.", e);
		}
	}

	/**
	 * Every property is always added; absent or blank optional values are sent as empty strings
	 * rather than left out.
	 */
	private JsonObject prepareRequestBody(String email, String details, AnalysisPrinter printer) {
		JsonObject body = new JsonObject();
		body.addProperty(ServerParameters.EMAIL, email);
		body.addProperty(ServerParameters.DETAILS, details);
		body.addProperty(ServerParameters.DEVICE_ID, AnalyticsService.INSTANCE.getDeviceId());
		body.addProperty(ServerParameters.PUBLIC_IP, AnalyticsService.INSTANCE.getPublicIP().orElse(""));
		body.addProperty(ServerParameters.VERSION, printer.getVersion());
		// A null or blank Eclipse version, for example "   ", is sent as "".
		String eclipseVersion = printer.getEclipseVersion() != null && !printer.getEclipseVersion().isBlank() ? printer.getEclipseVersion() : "";
		body.addProperty(ServerParameters.ECLIPSE_VERSION, eclipseVersion);
		body.addProperty(ServerParameters.LOC, printer.getLinesOfJava());
		body.addProperty(ServerParameters.PATTERNS, printer.getPatterns());
		body.addProperty(ServerParameters.VAADIN_LIBS, printer.getVaadinLibs());
		body.addProperty(ServerParameters.JAVA_VERSION, AnalyticsService.INSTANCE.getJavaVersion());
		// The defaults stay empty when no pro key is present, so both properties are still sent.
		String userName = "";
		String proKey = "";
		Optional<Map<String, String>> proKeyContainer = AnalyticsService.INSTANCE.getProKey();
		if(proKeyContainer.isPresent()) {
			// Only the first entry in the map's iteration order is used: its key becomes the user
			// name and its value the pro key.
			Map.Entry<String,String> entry = proKeyContainer.get().entrySet().iterator().next();
			userName = entry.getKey();
			proKey = entry.getValue();
		}
		body.addProperty(ServerParameters.USERNAME, userName);
		body.addProperty(ServerParameters.PRO_KEY, proKey);
		return body;
	}
}
