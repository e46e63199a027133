/*
 * A standalone program (main) that turns a rules listing or an estimates listing into a file of
 * SHA-512 hex digests, one per line. It also provides the hashing that GoodNewsService.isCovered()
 * uses for lookups. main() runs the rules pass and then the estimates pass. Each pass reads its
 * source file, keeps only lines containing "V8", strips double quotes, and derives a key with the
 * pass's own key function. It then writes the digests of the non-empty keys, joined by newlines.
 */
package com.vaadin.modernization.minifinder.report.good;

import com.vaadin.modernization.minifinder.report.AnalysisCalculator;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HashCalculator {

    /**
     * Arguments: rules listing, rules hash file, estimates listing, estimates hash file.
     */
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        hashRules(args[0], args[1]);
        hashEstimates(args[2], args[3]);
    }

    private static void hashRules(String source, String target) throws NoSuchAlgorithmException, IOException {
        hash(source, target, HashCalculator::getRuleHashKey);
    }

    private static void hashEstimates(String source, String target) throws NoSuchAlgorithmException, IOException {
        hash(source, target, HashCalculator::getEstimateHashKey);
    }

    private static void hash(String sourcePath, String targetPath, Function<String, String> hashFunc)
            throws IOException, NoSuchAlgorithmException {
        List<String> lines = Files.readAllLines(Paths.get(sourcePath));
        List<String> hashes = new ArrayList<>();
        for (String line : lines) {
            // Lines without "V8" are skipped entirely. Quotes are removed before the key is built,
            // so quoted and unquoted fields give the same key.
            if (line.contains("V8")) {
                line = line.replace("\"", "");
                String hashKey = hashFunc.apply(line);
                if (hashKey != null && !hashKey.isEmpty()) {
                    hashes.add(hashViaSha512(hashKey));
                }
            }
        }
        String joined = String.join("\n", hashes);
        Path out = Paths.get(targetPath);
        // CREATE makes the target file if it does not exist yet; TRUNCATE_EXISTING cuts an old one.
        Files.writeString(out, joined, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Splits on ';' and reads the type from the fourth field, so each line needs at least four
     * fields. Method invocations and instance creations key on the class plus the last field with
     * commas removed, so class "a.B" with "f(int, int)" gives "a.Bf(int int)". Types in the legacy
     * primitives text key on the class alone. Any other type returns "", which hash() drops.
     */
    private static String getRuleHashKey(String line) {
        String[] content = line.split(";");

        String type = content[3];
        if ("Method Invocation".equals(type)
                || "Class Instance Creation".equals(type)) {
            String clazz = content[0];

            String signature = content[content.length - 1];

            signature = signature.replace(",", "");

            return clazz + signature;
        } else if (AnalysisCalculator.getLegacySupportedPrimitivesText().contains(type)) {
            String clazz = content[0];
            return clazz;
        } else {
            return "";
        }
    }

    /**
     * Splits on ',' and needs at least two fields. A signature of "T()" (any case, surrounding
     * spaces ignored) keys on the class alone. Otherwise the key is the class plus the untrimmed
     * signature, so "a.B" and "f()" give "a.Bf()".
     */
    private static String getEstimateHashKey(String line) {
        String[] content = line.split(",");
        String clazz = content[0];
        String signature = content[1];

        return "T()".equalsIgnoreCase(signature.trim()) ? clazz
                : clazz + signature;
    }

    /**
     * Digests the input's bytes in the platform default charset and renders the result as
     * lower-case hex through a positive BigInteger, which drops leading zero digits. The loop
     * restores zeros only up to 32 characters, so a digest with leading zeros comes out shorter
     * than 128 digits. Hash files and isCovered() both use this routine, so their strings match.
     */
    public static String hashViaSha512(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");

        byte[] messageDigest = md.digest(input.getBytes());

        // Convert byte array into signum representation
        BigInteger no = new BigInteger(1, messageDigest);

        // Convert message digest into hex value
        String hashtext = no.toString(16);
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }
}
