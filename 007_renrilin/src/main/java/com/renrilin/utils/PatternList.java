package com.renrilin.utils;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PatternList is a collection of patterns used to match items.
 * <p>
 * The semantics of the match method differ from a traditional 'contains' method:
 * <p>
 * <li> The entire item to match (a.k.a. string) must match the pattern.
 * <li> If 'c:/temp' matches 'c:/tem*', then 'c:/temp/foo' does not match.
 * <br>- Try 'c:/temp/foo/bar' against pattern 'c:/temp*'. This won't work either.
 * <br>- To match 'c:/temp' or any children use 'c:/temp.*'
 *
 */
public class PatternList implements Serializable, Cloneable {

    /**
     * Serialized form holds only the pattern map and delimiter; matchers are transient and rebuilt
     * on first match.
     */
    static final long serialVersionUID = -4826794014954534742L;

    /**
     * Keyed by pattern source, so re-adding the same source replaces the Pattern but keeps its
     * first position. Insertion order fixes the order matchers are tried and the order of
     * getPatternStrings.
     */
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
    /**
     * Used as a regex by String.split, so any one comma, semicolon or space separates patterns.
     */
    private String delimiter = "[,; ]";

    /**
     * unescape depends on this exact length (6 characters); changing it changes which strings
     * unescape strips.
     */
    private static final String ESCAPE_PREFIX = "(?i).*";  // match paths beginning with pattern, case insensitive
    /**
     * unescape strips this suffix only when it matches exactly (7 characters).
     */
    private static final String ESCAPE_SUFFIX = "($|/.*)"; // match paths ending with pattern or that end with '/.*' after pattern

    // Intentionally transient. This needs to be lazily set when used
    private transient Matcher[] matchers;

    public PatternList() {
    }

    public PatternList(String patternList) {
        setPatterns(patternList);
    }

    /**
     * The given list is split with the given delimiter, which also applies to later
     * setPatterns(String) calls.
     */
    public PatternList(String patternList, String delimiter) {
        setDelimiter(delimiter);
        setPatterns(patternList);
    }

    @Override
    public Object clone() {
        try {
            // The copy goes through serialization, so matchers start out null in the clone and are
            // rebuilt lazily. Any failure is rethrown unchecked.
            return Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PatternList.", e);
        }
    }

    public synchronized void clear() {
        patterns.clear();
        matchers = null;
    }

    public synchronized boolean isEmpty() {
        return patterns.isEmpty();
    }

    /**
     * Adds the delimited list of patterns to this list of patterns.
     * @param patternList The list of patterns to add to this list
     */
    public synchronized void setPatterns(String patternList) {
        // Adjacent delimiters, as in "a, b", yield an empty element, which is added as an empty
        // pattern that matches only "". An invalid regex throws partway, leaving earlier elements
        // added.
        String[] patterns = patternList.split(this.delimiter);
        for (String element : patterns) {
            String pattern = element.trim();
            addPattern(pattern);
        }
    }

    /**
     * Unlike the delimited form, entries are not trimmed.
     */
    public synchronized void setPatterns(String[] patterns) {
        for (String pattern : patterns) {
            addPattern(pattern);
        }
    }

    public synchronized List<String> getPatternStrings() {
        return new ArrayList<String>(patterns.keySet());
    }

    /**
     * @return a copy of the list of java.util.regex.Patterns
     */
    public synchronized List<Pattern> getPatterns() {
        return new ArrayList<Pattern>(patterns.values());
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Compiles the given regex and adds it to this list.
     */
    public synchronized void addPattern(String regex) {
        addPattern(Pattern.compile(regex));
    }

    public synchronized void addPattern(Pattern pattern) {
        patterns.put(pattern.pattern(), pattern);
        // Any change to the map must null the cache, or match would use a stale matcher array.
        matchers = null;
    }

    public synchronized void addPatterns(PatternList another) {
        for (Pattern pattern : another.patterns.values()) {
            addPattern(pattern);
        }
    }

    /**
     * Removal is by exact source string; a list with a different spelling of the same regex stays.
     */
    public synchronized void removePattern(String regex) {
        patterns.remove(regex);
        matchers = null;
    }

    public synchronized boolean contains(String pattern) {
        return patterns.containsKey(pattern);
    }

    public synchronized int size() {
        return patterns.size();
    }

    /**
     * Attempts to match the given string (a.k.a pattern) against this
     * PatternList.
     *
     * @param str
     * @return true if the string matches any pattern, false otherwise.
     */
    public synchronized boolean match(String str) {
        // An empty list never matches anything.
        if (!patterns.isEmpty()) {
            if (matchers == null) {
                loadMatchers();
            }
            for (Matcher element : matchers) {
                // Matchers are shared and reset mutates them, so this must stay synchronized.
                // matches() requires the whole string to match.
                if (element.reset(str).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the file's name or its path matches any pattern.
     *
     * @param file
     */
    public synchronized boolean match(File file) {
        if (!patterns.isEmpty()) {
            if (matchers == null) {
                loadMatchers();
            }

            String path = FileUtility.fixSeparators(file.getPath());
            String name = file.getName();

            for (Matcher matcher : matchers) {
                // A pattern matches if it fits either the bare name or the full path.
                if (matcher.reset(name).matches() || matcher.reset(path).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caller must hold the lock. Array order follows the map's insertion order; the empty input is
     * replaced by reset before each use.
     */
    private void loadMatchers() {
        String dummy = "";
        matchers = new Matcher[patterns.size()];
        int i = 0;
        for (Pattern pattern : patterns.values()) {
            matchers[i] = pattern.matcher(dummy);
            i++;
        }
    }

    /**
     * Not synchronized as a whole; each add and remove locks separately. Removals run after
     * additions, so a pattern in both lists ends up absent.
     */
    public void merge(List<String> additions, List<String> removals) {
        for (String addition : additions) {
            addPattern(addition);
        }
        for (String removal : removals) {
            removePattern(removal);
        }
    }

    /**
     * Converts the given string to a pattern that is escaped.
     *
     * @param unescaped
     *            The unescaped literal string.
     * @return The new escaped pattern.
     */
    public static String escape(String unescaped) {
        if (!LangUtils.hasValue(unescaped)) {
            return unescaped;
        }
        // Example: "mp3" becomes "(?i).*\Qmp3\E($|/.*)", which matches "a/b.MP3" and "x/mp3/y" but
        // not "mp3x". \Q..\E makes the text literal.
        return new StringBuilder()
        .append(ESCAPE_PREFIX)
        .append("\\Q")
        .append(unescaped)
        .append("\\E")
        .append(ESCAPE_SUFFIX)
        .toString();
    }

    /**
     * Return true if the string is an escaped string.
     *
     * @param exclude
     */
    public static boolean isEscaped(String exclude) {
        if (!LangUtils.hasValue(exclude)) {
            return false;
        }
        // Checks only the prefix and suffix, not the quoting in between.
        boolean escaped = exclude.startsWith(ESCAPE_PREFIX) && exclude.endsWith(ESCAPE_SUFFIX);
        return escaped;
    }

    /**
     * Strips the escape prefix and suffix from the passed in string, if it is long enough to hold them.
     * @param escaped
     */
    public static String unescape(String escaped) {
        // Threshold is prefix plus the four characters of \Q and \E; anything of 10 characters or
        // fewer is returned as given.
        if (!LangUtils.hasValue(escaped) || escaped.length() <= ESCAPE_PREFIX.length() + 4) {
            return escaped;
        }

        boolean hasSuffix = escaped.endsWith(ESCAPE_SUFFIX);
        // Example: "(?i).*\Qmp3\E" is 13 characters; substring(8, 11) gives "mp3". With the
        // suffix, 20 characters, substring(8, 11) again.
        return escaped.substring(ESCAPE_PREFIX.length() + 2, escaped.length() - (hasSuffix ? ESCAPE_SUFFIX.length() + 2 : 2));
    }

    /**
     * Removes the characters that are not valid in a filename on Windows.
     * @param path
     */
    public static String stripInvalidFilenameCharacters(String path, Os os) {
        if (!LangUtils.hasValue(path)) {
            return path;
        }

        String cleanPath = path;

        if (Os.Windows.equals(os)) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (FileUtility.isValidFilenameCharacter(c, os)) {
                    buf.append(c);
                }
            }
            cleanPath = buf.toString();
        }

        // Other systems return the path unchanged
        return cleanPath;
    }

    @Override
    public String toString() {
        return patterns.values() + "";
    }

    /**
     * Gets the checksum (MD5) of this pattern list for comparison purposes.
     * The order is dependent upon the map implementation and so to ensure
     * the proper checksum for a pattern list, pass them all into a TreeSet
     * to ensure a proper checksum.
     */
    public synchronized MD5Value getChecksum() {
        // Sorting makes the checksum independent of insertion order.
        Set<String> sorted = new TreeSet<String>(patterns.keySet());
        StringBuffer buffer = new StringBuffer();
        for (String s : sorted) {
            buffer.append(s);
        }
        return new MD5Value(MD5.generateChecksum(buffer.toString()));
    }

    /**
     * Determines if all of the given patterns are contained within the
     * PatternList
     *
     * @param patterns
     * @return true if all of the patterns are contained within the PatternList
     */
    public synchronized boolean containsAll(List<String> patterns) {
        // An empty argument list returns true.
        for (String pattern : patterns) {
            if (!this.patterns.containsKey(pattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the list contains the same patterns as passed in,
     * regardless of order.
     * @param obj
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PatternList) {
            // Equality means the same sorted pattern sources, regardless of order.
            return new TreeSet<String>(getPatternStrings()).equals(new TreeSet<String>(((PatternList) obj).getPatternStrings()));
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return new TreeSet<String>(getPatternStrings()).hashCode();
    }

    public static void main(String[] args) {
        PatternList il = new PatternList();

        try {
            // These raw patterns are case sensitive, so "a.TMP" does not match; only escape adds
            // (?i).
            il.setPatterns(".*\\.tmp,.*\\.lnk,.*Country.*Archive.*");
            String name = "a.tmp";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "a.TMP";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/blah/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country\\Archive\\blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            il.clear();
            il.addPattern(escape(".exe"));
            name = "something.exe";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            testEscape(".mp3");
            testEscape("mp3");
            testEscape("mp3/");

            confirm(unescape("(?i).*\\Q.hdd\\E"), ".hdd");
            confirm(unescape("(?i).*\\Qmp3\\E"), "mp3");
            confirm(unescape("(?i).*\\Qmp3/\\E"), "mp3/");

            confirm(unescape("(?i).*\\Q.hdd\\E.*"), ".hdd");
            confirm(unescape("(?i).*\\Qmp3\\E.*"), "mp3");
            confirm(unescape("(?i).*\\Qmp3/\\E.*"), "mp3/");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void testEscape(String test) {
        String escaped = escape(test);
        String unescaped = unescape(escaped);
        confirm(unescaped, test);
    }

    private static void confirm(String actual, String expected) {
        if (!actual.equals(expected)) {
            throw new RuntimeException("Escape test FAILED for expected=" + expected + ",actual=" + actual);
        }
        System.out.println("Confirmed " + actual);
    }

}
