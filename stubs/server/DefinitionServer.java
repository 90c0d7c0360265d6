/*
 * Stand-in for the app's definitions + nonce server (api.wordhelper.example), which can't be had.
 * It answers from Debian's WordNet data (package wordnet-base, /usr/share/wordnet) in the format
 * dictionary.ui.DefinitionLoader reads, with source id "wordnet"; an unknown word gets an empty list.
 * Requests must carry a nonce it handed out and the app's key for it (nonce.NonceClient).
 * Start: java stubs/server/DefinitionServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two handlers share the nonces set. A nonce from /dictionary/nonce/get is good for one
 * definition request, because signed removes it even when the key then fails to match.
 */
public class DefinitionServer {
    /**
     * The trailing slash matters: names are appended directly, giving paths such as index.noun,
     * noun.exc and data.noun.
     */
    static final String WORDNET = "/usr/share/wordnet/";
    /**
     * FILES, NAMES and SUFFIXES are parallel arrays indexed by pos 0..3. crossReference maps
     * pointer letters into this same order through "nvar".
     */
    static final String[] FILES = {"noun", "verb", "adj", "adv"};
    static final String[] NAMES = {"noun", "verb", "adjective", "adverb"};
    /** WordNet's detachment rules (morphy): ending, replacement, for each part of speech. */
    static final String[][] SUFFIXES = {
            {"s", "", "ses", "s", "xes", "x", "zes", "z", "ches", "ch", "shes", "sh", "men", "man", "ies", "y"},
            {"s", "", "ies", "y", "es", "e", "es", "", "ed", "e", "ed", "", "ing", "e", "ing", ""},
            {"er", "", "est", "", "er", "e", "est", "e"},
            {}};
    /**
     * Entries are added only by the nonce handler and removed only by signed. Nothing else expires
     * them.
     */
    static final Set<Integer> nonces = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        // The server binds to loopback only. A backlog of 0 asks for the system default. A missing
        // or non-numeric args[0] stops startup with an exception.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/dictionary/nonce/get", ex -> {
            // nextInt covers the whole int range, so a nonce can be negative, such as "-42".
            // Integer.parseInt in signed reads that back.
            int nonce = new SecureRandom().nextInt();
            nonces.add(nonce);
            reply(ex, 200, String.valueOf(nonce));
        });
        // The context matches by prefix, so every path under it reaches this handler, and the rest
        // of the path is the word.
        server.createContext("/dictionary/definition/", ex -> {
            try {
                Map<String, String> query = new HashMap<>();
                // A request with no query gives the text "null". That splits into one pair with no
                // '=', so all three parameters stay absent and signed answers false, giving 403.
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    // The limit of 2 keeps later '=' signs in the value: "key=a=b" stores "a=b".
                    // Only values are URL-decoded.
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                if (!signed(query.get("sNonce"), query.get("cNonce"), query.get("key"))) {
                    reply(ex, 403, "bad nonce or key");
                    return;
                }
                // URI.getPath is already decoded, so "ice%20cream" arrives as "ice cream" and
                // becomes "ice_cream" at the lemma step.
                String word = ex.getRequestURI().getPath().substring("/dictionary/definition/".length());
                reply(ex, 200, definitions(word.trim().toLowerCase()));
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("DefinitionServer listening on 127.0.0.1:" + args[0]);
    }

    static boolean signed(String sNonce, String cNonce, String key) throws Exception {
        // The nonce is spent before the HMAC is compared, so a wrong key still uses it up.
        if (sNonce == null || cNonce == null || key == null || !nonces.remove(Integer.parseInt(sNonce))) {
            return false;
        }
        // The key is HMAC-SHA256 over "sNonce:cNonce" (for example "-42:abc") as 64 lowercase hex
        // digits. The comparison is case-sensitive, so uppercase hex fails.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("com.sytetor.snapcheats".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((sNonce + ":" + cNonce).getBytes(StandardCharsets.UTF_8))) {
            // Formatter shows a negative byte unsigned: -1 becomes "ff", so every byte gives
            // exactly two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(key);
    }

    /**
     * The JSON is built by hand. A word found in no part of speech gives
     * {"word":"…","definitions":[]}.
     */
    static String definitions(String word) throws IOException {
        StringBuilder json = new StringBuilder("{\"word\":" + quote(word) + ",\"definitions\":[");
        // WordNet joins the words of a collocation with underscores.
        String lemma = word.replace(' ', '_');
        for (int pos = 0; pos < FILES.length; pos++) {
            // An exact index entry wins. Base-form lookup runs only when that part of speech has
            // no entry.
            String[] index = indexLine(pos, lemma);
            if (index == null) {
                index = baseForm(pos, lemma);
            }
            if (index == null) {
                continue;
            }
            // lemma pos synset_cnt p_cnt [ptr_symbol...] sense_cnt tagsense_cnt synset_offset...
            int synsets = Integer.parseInt(index[2]);
            for (int i = index.length - synsets; i < index.length; i++) {
                String[] synset = dataLine(pos, Long.parseLong(index[i]));
                // A gloss puts example sentences after the definition as '; "…'. So 'a young dog;
                // "the puppy slept"' keeps only "a young dog".
                String gloss = synset[1].split("; \"")[0].trim();
                // A comma goes in only after a previous definition object. The first object
                // follows '['.
                if (json.charAt(json.length() - 1) == '}') {
                    json.append(',');
                }
                json.append("{\"text\":").append(quote(gloss))
                        .append(",\"partOfSpeech\":").append(quote(NAMES[pos]))
                        .append(",\"sourceDictionary\":\"wordnet\"")
                        .append(",\"attributionText\":\"from WordNet 3.0 Copyright 2006 by Princeton University. All rights reserved.\"");
                // index[0] is the lemma as the index stores it, underscored and lowercase, so
                // crossReference can drop it from the candidates.
                String link = crossReference(index[0], synset[0], gloss);
                if (link != null) {
                    json.append(",\"crossReference\":").append(quote(link));
                }
                json.append('}');
            }
        }
        return json.append("]}").toString();
    }

    static String[] indexLine(int pos, String lemma) throws IOException {
        // Each call scans the whole index file. Latin-1 decodes any byte without a malformed-input
        // error. The trailing space keeps "dog" from matching "dogma".
        try (Stream<String> lines = Files.lines(Path.of(WORDNET + "index." + FILES[pos]), StandardCharsets.ISO_8859_1)) {
            return lines.filter(l -> l.startsWith(lemma + " ")).findFirst().map(l -> l.trim().split(" +")).orElse(null);
        }
    }

    /** Finds the base form of an inflected word: the exception list first, then the suffix rules. */
    static String[] baseForm(int pos, String lemma) throws IOException {
        try (Stream<String> lines = Files.lines(Path.of(WORDNET + FILES[pos] + ".exc"), StandardCharsets.ISO_8859_1)) {
            // Only the first base listed on an exception line is used, so "geese goose" gives
            // "goose".
            String base = lines.filter(l -> l.startsWith(lemma + " ")).findFirst().map(l -> l.split(" ")[1]).orElse(null);
            // When the exception list names a base, the suffix rules are skipped, even if that
            // base has no index line.
            if (base != null) {
                return indexLine(pos, base);
            }
        }
        String[] rules = SUFFIXES[pos];
        for (int r = 0; r < rules.length; r += 2) {
            // The length check keeps something left after stripping, so a bare "s" is never
            // reduced to "".
            if (lemma.endsWith(rules[r]) && lemma.length() > rules[r].length()) {
                // Rules are tried in array order and the first hit wins. Verb "baked" fails with
                // "s", then "ed" to "e" gives "bake". Adverbs have no rules.
                String[] index = indexLine(pos, lemma.substring(0, lemma.length() - rules[r].length()) + rules[r + 1]);
                if (index != null) {
                    return index;
                }
            }
        }
        return null;
    }

    /** A synset's line at its byte offset: {fields before the gloss, gloss}. */
    static String[] dataLine(int pos, long offset) throws IOException {
        // The offset is a byte position taken from the index. readLine maps bytes to chars one for
        // one, matching the Latin-1 reading of the index.
        try (RandomAccessFile data = new RandomAccessFile(WORDNET + "data." + FILES[pos], "r")) {
            data.seek(offset);
            // The limit of 2 keeps any later " | " inside the gloss.
            String[] parts = data.readLine().split(" \\| ", 2);
            return new String[] {parts[0], parts.length > 1 ? parts[1] : ""};
        }
    }

    /** The first other word of the synset or of its hypernyms that the gloss names, or null. */
    static String crossReference(String lemma, String fields, String gloss) throws IOException {
        // Insertion order decides the result: the synset's own words first, then hypernym words in
        // pointer order.
        Set<String> words = new LinkedHashSet<>(synsetWords(fields));
        // synset_offset lex_filenum ss_type w_cnt [word lex_id]... p_cnt [ptr_symbol offset pos source/target]...
        String[] f = fields.trim().split(" +");
        // w_cnt is hexadecimal and each word takes two fields. With w_cnt "0a", ten words fill
        // fields 4 to 23 and p_cnt is field 24.
        int p = 4 + 2 * Integer.parseInt(f[3], 16);
        // p_cnt is decimal, and each pointer takes four fields: symbol, offset, pos,
        // source/target.
        for (int k = 0; k < Integer.parseInt(f[p]); k++) {
            int i = p + 1 + 4 * k;
            // startsWith also catches "@i", the instance hypernym.
            if (f[i].startsWith("@")) {
                // A satellite adjective "s" is read from the adjective file, so "s" maps to 2
                // (data.adj), like "a".
                int pos = "nvar".indexOf(f[i + 2].replace('s', 'a'));
                words.addAll(synsetWords(dataLine(pos, Long.parseLong(f[i + 1]))[0]));
            }
        }
        // Only the exact stored form of the looked-up word is removed, so a word never
        // cross-references itself.
        words.remove(lemma);
        for (String w : words) {
            String word = w.replace('_', ' ');
            // Pattern.quote makes dots and hyphens literal. The gloss match is case-sensitive.
            if (Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(gloss).find()) {
                return word;
            }
        }
        return null;
    }

    static List<String> synsetWords(String fields) {
        String[] f = fields.trim().split(" +");
        List<String> words = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(f[3], 16); i++) {
            // Adjectives may carry a marker such as "(p)"; words are lowercased as the index keeps them.
            words.add(f[4 + 2 * i].replaceAll("\\(.*\\)$", "").toLowerCase());
        }
        return words;
    }

    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < ' ') {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, not the character count. Closing the body
        // stream ends the exchange.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
