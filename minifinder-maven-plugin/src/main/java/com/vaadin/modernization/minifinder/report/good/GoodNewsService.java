/*
 * Loads a version file and six hash files, from the Vaadin CDN or from a local location, and
 * answers whether a hashed API signature appears in one of those sets. init() first reads the
 * version file, then parseVersions() turns its lines into hash file names, then fillHashes() reads
 * each named file into a set keyed by HashVersion. isCovered() depends on that sequence having
 * succeeded. The static getRuleHashVersion() and getEstimateHashVersion() choose which set to
 * query, based on an occurrence's JAR path or class prefix. Signatures are compared as SHA-512 hex
 * strings from HashCalculator.hashViaSha512(), the same routine HashCalculator uses when it writes
 * hash files.
 */
package com.vaadin.modernization.minifinder.report.good;

import com.vaadin.modernization.common.Occurrence;
import com.vaadin.modernization.minifinder.HttpUtil;
import com.vaadin.modernization.minifinder.MtkServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * GoodNewsService loads the rule and estimate hashes from the CDN and decides
 * which hash set applies to a reference.
 */
public class GoodNewsService {

    private static final String VERSION_FILE_NAME = "version.txt";

    private static final String HASH_FILE_EXT = ".txt";

    /**
     * The CDN base address; the system property mtk.cdnUrl replaces it.
     */
    private static final String CDN_URL = System.getProperty("mtk.cdnUrl", "https://cdn.vaadin.com/dragonfly/");

    /**
     * By default the version file is fetched from this address, and isOnline() always uses it,
     * even after setVersionFilePath() has been called.
     */
    private static final String VERSION_URL = CDN_URL + VERSION_FILE_NAME;

    /**
     * Format string whose %s is filled with a hash file name in readHashFile(). That name is a
     * version-file line with ".txt" added.
     */
    private static final String HASHES_URL = CDN_URL + "%s";

    /**
     * Matched against the whole JAR path. Any path containing "vaadin-" and, later, "-7" counts as
     * Vaadin 7, for example "vaadin-server-7.7.17.jar".
     */
    private static Pattern v7Pattern = Pattern.compile(".*vaadin-.*-7.*");
    /**
     * Compatibility JARs also match v8Pattern, so isV8() excludes them and isV7() includes them.
     * For example, "vaadin-compatibility-server-8.14.3.jar" is classed as Vaadin 7.
     */
    private static Pattern v8CompatibilityPattern = Pattern
            .compile(".*vaadin-compatibility-.*-8.*");
    private static Pattern v8Pattern = Pattern.compile(".*vaadin-.*-8.*");

    /**
     * Both paths point at the CDN by default; setVersionFilePath() redirects them.
     */
    private volatile String versionFilePath = VERSION_URL;
    private volatile String hashesFilePath = HASHES_URL;

    private volatile String version;

    /**
     * Each of the six *Version fields holds a whole line of the version file, picked by its prefix
     * in parseVersions(). fillHashes() adds ".txt" to that line to get a file name. All six stay
     * null until parsing runs.
     */
    private volatile String v7RulesVersion;

    private volatile String v8RulesVersion;

    private volatile String swingRulesVersion;

    private volatile String v7EstimatesVersion;

    private volatile String v8EstimatesVersion;

    private volatile String swingEstimatesVersion;

    /**
     * Set only after every file has loaded. A failed init() leaves it false, so the next call
     * starts over from the version file.
     */
    private volatile boolean initialized;

    /**
     * One set of hex digests per HashVersion, filled by fillHashes(). The map has no entries until
     * init() succeeds.
     */
    private Map<HashVersion, Set<String>> hashes = new ConcurrentHashMap<>();

    // Singleton instance:
    public static final GoodNewsService INSTANCE = new GoodNewsService();

    /**
     * Takes a directory and redirects both lookups away from the CDN; the version file becomes
     * directory + separator + "version.txt". It only takes effect if called before init()
     * succeeds, because init() reads the files only once.
     */
    public void setVersionFilePath(String versionFilePath) {
        this.versionFilePath = versionFilePath + File.separatorChar
                + VERSION_FILE_NAME;
        hashesFilePath = versionFilePath + File.separatorChar + "%s";
    }

    /**
     * The order matters: the version lines must be parsed before fillHashes() can build the hash
     * file names. Once a call has succeeded, later calls return without any I/O.
     */
    public void init() throws MtkServiceException {
        if (!initialized) {
            try {
                List<String> versionContent = readVersionFile();
                parseVersions(versionContent);
                fillHashes();
                initialized = true;
            } catch (IOException e) {
                // Any read failure, whether a network or a local file error, surfaces as
                // MtkServiceException and keeps the original IOException as its cause.
                throw new MtkServiceException(
                        "Failed to download rule definitions from the Vaadin CDN. Check your internet connection and try again.",
                        e);
            }
        }
    }

    /**
     * Before init(), every field is null, so each of these lines reads "null".
     */
    public String getVersionFileContent() {
        StringBuilder sb = new StringBuilder();

        sb.append("Version file content:").append("\n")
                .append(version).append("\n").append(v7RulesVersion)
                .append("\n").append(v8RulesVersion).append("\n")
                .append(swingRulesVersion).append("\n")
                .append(v7EstimatesVersion).append("\n").append(v8EstimatesVersion)
                .append("\n").append(swingEstimatesVersion);
        return sb.toString();
    }

    /**
     * Precondition: init() has succeeded; before that, get() finds no set for the key. The
     * signature is hashed and looked up in the chosen set. If SHA-512 is unavailable, the
     * reference counts as not covered.
     */
    public boolean isCovered(HashVersion version, String signature) {
        try {
            Set<String> coveredSignatures = hashes.get(version);
            return coveredSignatures
                    .contains(HashCalculator.hashViaSha512(signature));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public String getFullVersion() {
        return version;
    }

    public static int normalizeVersionString(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        // Drops everything from the first "-" on, so "1.2.3-SNAPSHOT" is read as "1.2.3".
        if (version.indexOf("-") > -1) {
            version = version.substring(0, version.indexOf("-"));
        }
        String[] versionParts = version.split("\\.");
        if (versionParts.length != 3) {
            return 0;
        } else {

            int sum = 0;

            // Walks the parts from last to first and weights part i by 100^(2-i). For example,
            // "1.2.3" gives 3 + 2*100 + 1*10000 = 10203. The minor and patch parts must stay below
            // 100 for higher versions to give higher numbers.
            for (int i = versionParts.length - 1; i >= 0; i--) {
                boolean isNumber = versionParts[i].chars()
                        .allMatch(Character::isDigit);

                // A single non-digit character in any part, as in "1.2.x", makes the whole result
                // 0.
                if (!isNumber) {
                    return 0;
                }

                sum = (int) (sum
                        + Integer.parseInt(versionParts[i]) * Math.pow(100, 2 - i));
            }

            return sum;
        }
    }

    /**
     * Parses the digits after the last '.' of the version file's first line, for example 3 for
     * "1.2.3". It needs init() to have run first, and it throws NumberFormatException if that part
     * is not an integer.
     */
    public int getVersion() {
        return Integer
                .parseInt(version.substring(version.lastIndexOf('.') + 1));
    }

    /**
     * Only checks that the default CDN version file can be opened within the configured timeouts.
     * Any IOException, including a timeout, means offline.
     */
    public static boolean isOnline() {
        try {
            URL url = new URL(VERSION_URL);
            URLConnection conn = url.openConnection();
            if (conn instanceof HttpURLConnection) {
                HttpUtil.configureTimeouts((HttpURLConnection) conn);
            }
            conn.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each put replaces the set for its key. A failed read aborts with IOException before init()
     * sets initialized.
     */
    private void fillHashes() throws IOException {
        hashes.put(HashVersion.V7_RULES, readHashFile(getHashFileName(v7RulesVersion)));
        hashes.put(HashVersion.V8_RULES, readHashFile(getHashFileName(v8RulesVersion)));
        hashes.put(HashVersion.SWING_RULES, readHashFile(getHashFileName(swingRulesVersion)));
        hashes.put(HashVersion.V7_ESTIMATES, readHashFile(getHashFileName(v7EstimatesVersion)));
        hashes.put(HashVersion.V8_ESTIMATES, readHashFile(getHashFileName(v8EstimatesVersion)));
        hashes.put(HashVersion.SWING_ESTIMATES, readHashFile(getHashFileName(swingEstimatesVersion)));
    }

    private String getHashFileName(String fileName) {
        return fileName + HASH_FILE_EXT;
    }

    private List<String> readVersionFile() throws IOException {
        return readFile(versionFilePath);
    }

    private Set<String> readHashFile(String fileName) throws IOException {
        return new HashSet<>(readFile(String.format(hashesFilePath, fileName)));
    }

    private List<String> readFile(String url) throws IOException {
        // Anything that does not start with "http" is treated as a local path and converted to a
        // file URI, so one reader serves both CDN and local files.
        URL resource = !url.startsWith("http") ? Path.of(url).toUri().toURL() : new URL(url);
        URLConnection conn = resource.openConnection();
        // Timeouts are applied only to HTTP connections.
        if (conn instanceof HttpURLConnection) {
            HttpUtil.configureTimeouts((HttpURLConnection) conn);
        }
        // Reads in the platform default charset. Try-with-resources closes the reader even when
        // reading fails, and the lines are returned in file order.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            List<String> lines = new ArrayList<>();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                lines.add(inputLine);
            }

            return lines;
        }
    }

    /**
     * The first line is taken as the full version, and every later line is classified by prefix.
     * The rules checks and the estimates checks are two separate chains, so each line is tested
     * against both, and a later line with the same prefix overwrites an earlier one. An empty list
     * throws IndexOutOfBoundsException at get(0).
     */
    private void parseVersions(List<String> versionContent) {
        version = versionContent.get(0);
        for (String v : versionContent.subList(1, versionContent.size())) {
            if (v.startsWith("v7-rules")) {
                v7RulesVersion = v;
            } else if (v.startsWith("v8-rules")) {
                v8RulesVersion = v;
            } else if (v.startsWith("swing-rules")) {
                swingRulesVersion = v;
            }
            if (v.startsWith("v7-estimates")) {
                v7EstimatesVersion = v;
            } else if (v.startsWith("v8-estimates")) {
                v8EstimatesVersion = v;
            } else if (v.startsWith("swing-estimates")) {
                swingEstimatesVersion = v;
            }
        }
    }

    /**
     * Decide from which bucket the reference should be searched for.
     * <p>
     * JAR source is primary and if no relevant source is found, then the prefix
     * is examined. If prefix is Swing-related, the Swing rule set will be used.
     *
     * @param occurrence
     *            reference to inspect
     * @param source whole list of reference for the project
     * @return v7, v8 or swing rules code based on given occurrence
     */
    public static HashVersion getRuleHashVersion(Occurrence occurrence, List<Occurrence> source) {
        String jarSource = occurrence.getJarSource();
        if (jarSource == null || jarSource.isBlank()) {
            // A reference with no JAR of its own borrows the first occurrence in source that has
            // one. The occurrence is replaced as well, so the Swing check below inspects the
            // borrowed occurrence's type, not the original's.
            Optional<Occurrence> dependencyCandidate = source.stream()
                    .filter(o -> o.getJarSource() != null && !o.getJarSource().isBlank()).findFirst();
            if (dependencyCandidate.isPresent()) {
                occurrence = dependencyCandidate.get();
                jarSource = occurrence.getJarSource();
            }
        }
        // A blank jarSource that is still left here matches no pattern. isV7() is tested first, so
        // a path that matches both groups counts as Vaadin 7.
        if (jarSource != null) {
            if (isV7(jarSource)) {
                return HashVersion.V7_RULES;
            }
            if (isV8(jarSource)) {
                return HashVersion.V8_RULES;
            }
        }
        if (isSwingPrefix(occurrence)) {
            return HashVersion.SWING_RULES;
        }
        // With neither a Vaadin JAR nor a Swing prefix, the reference falls back to the Vaadin 8
        // set.
        return HashVersion.V8_RULES;
    }

    /**
     * Decide from which bucket the reference should be searched for.
     * <p>
     * JAR source is primary and if no relevant source is found, then the prefix
     * is examined. If prefix is Swing-related, the Swing estimates set will be
     * used.
     *
     * @param occurrence
     *            reference to inspect
     * @param source whole list of reference for the project
     * @return v7, v8 or swing estimates code based on given occurrence
     */
    public static HashVersion getEstimateHashVersion(Occurrence occurrence, List<Occurrence> source) {
        String jarSource = occurrence.getJarSource();
        if (jarSource == null || jarSource.isBlank()) {
            // Uses the same fallback and test order as getRuleHashVersion() but returns the
            // estimate sets, so the two methods must stay in step.
            Optional<Occurrence> dependencyCandidate = source.stream()
                    .filter(o -> o.getJarSource() != null && !o.getJarSource().isBlank()).findFirst();
            if (dependencyCandidate.isPresent()) {
                occurrence = dependencyCandidate.get();
                jarSource = occurrence.getJarSource();
            }
        }
        if (jarSource != null) {
            if (isV7(jarSource)) {
                return HashVersion.V7_ESTIMATES;
            }
            if (isV8(jarSource)) {
                return HashVersion.V8_ESTIMATES;
            }
        }
        if (isSwingPrefix(occurrence)) {
            return HashVersion.SWING_ESTIMATES;
        }
        return HashVersion.V8_ESTIMATES;
    }


    private static boolean isV8(String jarSource) {
        return v8Pattern.matcher(jarSource).matches()
                && !v8CompatibilityPattern.matcher(jarSource).matches();
    }

    private static boolean isV7(String jarSource) {
        return v7Pattern.matcher(jarSource).matches()
                || v8CompatibilityPattern.matcher(jarSource).matches();
    }

    /**
     * Requires getDependencyClassRawType() to be non-null. Matching is by package prefix, so
     * "javax.swing.JButton" matches but "javax.swingx.Foo" does not.
     */
    private static boolean isSwingPrefix(Occurrence occurrence) {
        String dependencyClassRawType = occurrence.getDependencyClassRawType();
        return dependencyClassRawType.startsWith("javax.swing.")
                || dependencyClassRawType.startsWith("java.awt.")
                || dependencyClassRawType.startsWith("com.jgoodies.")
                || dependencyClassRawType.startsWith("org.jdesktop.layout.")
                || dependencyClassRawType.startsWith("org.openide.")
                || dependencyClassRawType.startsWith("org.netbeans.");
    }

}
