/*
 * Collects static helpers for arrays, collections, strings, streams, null-safe comparison and
 * parsing, and choosing implementation classes at runtime. The implementation helpers share one
 * mechanism: a key is made from a class or package name with a fixed leading package prefix
 * rewritten, and it is looked up among JVM system properties. The key comes from the class name in
 * getImpl, registerImpl and getImplClass, and from the package name plus ".factory" in getFactory.
 * registerImpl writes the same key that getImpl reads, so calling it first changes what later
 * lookups create. The formatting helpers build text with StringBuilder, and the array forms trim
 * their trailing delimiter through stripLast.
 */
package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class LangUtils {
    /**
     * DOTALL lets .* cross line breaks, and matches() must cover the whole string, so any
     * whitespace character anywhere in the value makes a match.
     */
    private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*", Pattern.DOTALL);
    /**
     * Matches when a forward slash or a backslash appears anywhere in the value, including after a
     * line break.
     */
    private static final Pattern SLASHES = Pattern.compile(".*[\\/\\\\].*", Pattern.DOTALL);

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private LangUtils() {
        super();
    }

    /**
     * Copies into a resizable ArrayList, because the list from Arrays.asList has a fixed size;
     * removeFromArray depends on this, since remove on a fixed-size list throws
     * UnsupportedOperationException.
     */
    public static List<Object> arrayToList(Object[] a) {
        return new ArrayList<Object>(Arrays.asList(a));
    }

    /**
     * Duplicate elements collapse into one entry, and a null array throws NullPointerException in
     * the loop.
     */
    public static <T> Set<T> arrayToSet(T[] a) {
        Set<T> set = new HashSet<T>();
        for (T e : a) {
            set.add(e);
        }
        return set;
    }

    public static Object[] addToArray(Object[] a, Object o) {
        int newsize = a.length + 1;
        // The new array keeps the runtime component type of a, so a String[] stays a String[];
        // storing an o of another type throws ArrayStoreException. Example: a length of 2 gives
        // newsize 3, with o at index 2.
        Object[] newArray = (Object[]) Array.newInstance(a.getClass().getComponentType(), newsize);
        System.arraycopy(a, 0, newArray, 0, a.length);
        newArray[newsize - 1] = o;
        return newArray;
    }

    public static Object[] removeFromArray(Object[] a, Object o) {
        List<Object> list = arrayToList(a);
        // List.remove(Object) drops only the first element equal to o; if o is absent, the result
        // is a same-length copy.
        list.remove(o);
        Object[] newArray = (Object[]) Array.newInstance(a.getClass().getComponentType(), list.size());
        return list.toArray(newArray);
    }

    public static boolean hasKey(Integer value) {
        // Only positive values count, so null, 0 and negatives all give false.
        return (value != null) && value > 0;
    }

    public static boolean hasValue(String value) {
        return length(value) > 0;
    }

    public static int length(String value) {
        // Trimming means a whitespace-only string such as "  " has length 0, so hasValue treats it
        // like null.
        return (value != null) ? value.trim().length() : 0;
    }

    public static String getClassShortName(Class<?> cls) {
        String name = cls.getName();
        // The class name is cut after its last dot, so a nested class keeps its "$" part, e.g.
        // "Outer$Inner".
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            name = name.substring(index + 1);
        }
        return name;
    }

    public static Object getFactory(Class<?> factoryInterface, String factoryDefault) {
        Object factory = null;
        String factoryName = null;
        try {
            // determine the factory needed for the specified factoryInterface
            String packageName = factoryInterface.getPackage().getName();
            // Example: an interface in package com.renrilin.foo reads property "c42.foo.factory".
            String propertyName = packageName.replaceAll("^com\\.code42", "c42") + ".factory";
            // Falls back to factoryDefault when the property is unset; when both are null, the
            // thrown Exception is caught below and rethrown wrapped.
            factoryName = System.getProperty(propertyName, factoryDefault);
            if (factoryName == null) {
                throw new Exception("No factory defined.");
            }
            Class<?> clz = Class.forName(factoryName);
            // newInstance needs an accessible no-arg constructor; any failure here is caught and
            // wrapped below.
            factory = clz.newInstance();
            return factory;
        } catch (Exception e) {
            // Every checked or runtime failure becomes a DebugRuntimeException; factoryName stays
            // null if the failure happened before the property was read.
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(),
                                            new String[] {
                                                    "factoryInterface=" + LangUtils.getClassShortName(factoryInterface),
                                                    "factoryName=" + factoryName });
        }
    }

    public static Object getImpl(Class<?> interfacee) {
        // No default is passed, so the system property must be set or the call throws
        // DebugRuntimeException.
        return getImpl(interfacee, null);
    }

    public static Object getImpl(Class<?> interfacee, String defaultImpl) {
        Object obj = null;
        String implName = null;
        String interfaceName = null;
        try {
            interfaceName = interfacee.getName();
            // Example: com.renrilin.foo.Bar is read from property "c42.foo.Bar".
            String propertyName = interfaceName.replaceAll("^com\\.code42", "c42");
            // The key is the full class name with the leading prefix rewritten, the same key
            // registerImpl writes, so a registered implementation wins over defaultImpl. Each call
            // creates a new instance.
            implName = System.getProperty(propertyName, defaultImpl);
            if (implName == null) {
                throw new Exception("No interface or abstract class defined.");
            }
            Class<?> clz = Class.forName(implName);
            obj = clz.newInstance();
            return obj;
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(),
                                            new String[] {
                                                    "interface=" + interfaceName,
                                                    "defaultFactory=" + defaultImpl,
                                                    "implName=" + implName });
        }
    }

    public static void registerImpl(Class<?> interfacee, Class<?> implToUse) {
        String formBuilderFactoryKey = interfacee.getName().replaceAll("^com\\.code42", "c42");
        // Sets a JVM-wide system property, so every later getImpl or getImplClass lookup for that
        // interface in the process sees this class.
        System.setProperty(formBuilderFactoryKey, implToUse.getName());
    }

    public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultImpl) {
        String interfaceName = interfacee.getName();
        String propertyName = interfaceName.replaceAll("^com\\.code42", "c42");
        // defaultImpl must be non-null because getName is called on it; the default name is then
        // never null, so this overload returns a loaded class or throws.
        return getImplClass(propertyName, defaultImpl.getName());
    }

    public static Class<?> getImplClass(String key, String factoryDefault) {
        Class<?> clazz = null;
        String implClassname = null;
        try {
            // Gives the class itself without creating an instance, so callers choose how to
            // construct it.
            implClassname = System.getProperty(key, factoryDefault);

            if (implClassname == null) {
                // property not set and no default given
                if (hasValue(factoryDefault)) return null;
                throw new Exception("No impl defined. Error- a default should have been provided.");
            }

            // Class.forName loads and initializes the class; a ClassNotFoundException is wrapped
            // with the key and both class names.
            clazz = Class.forName(implClassname);
            return clazz;
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to find impl class, " + e.getMessage(),
                                            new String[] {
                                                    "propertyName=" + key,
                                                    "defaultClassname=" + factoryDefault,
                                                    "implClassname=" + implClassname });
        }
    }

    public static void copyInputStream(InputStream is, OutputStream os) throws IOException {
        // Nothing to copy
        if (is == null || os == null) {
            return;
        }

        // Copies in 1024-byte chunks until read returns -1; both streams are closed only after a
        // full copy, so an IOException leaves them to the caller.
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) >= 0) {
            os.write(buf, 0, len);
        }
        is.close();
        os.close();
    }

    public static String arrayToString(Object[] oa) {
        // Output has spaces inside the brackets: {1, null} gives "[ 1, null ]" and an empty array
        // gives "[  ]".
        StringBuilder buf = new StringBuilder("[ ");

        for (int i = 0; i < oa.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            Object o = oa[i];
            buf.append(String.valueOf(o));
        }
        buf.append(" ]");
        return buf.toString();
    }

    public static String mapToString(Map<?, ?> map) {
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    public static String mapToString(Map<?, ?> map, String prefix, String nameValSeparator, String seperator, String suffix) {
        StringBuilder buf = new StringBuilder(prefix);

        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
            buf.append(String.valueOf(entry.getKey()));
            buf.append(nameValSeparator);
            buf.append(String.valueOf(entry.getValue()));
            // The separator goes only between entries, never after the last; the order follows the
            // map's own entry iteration.
            if (iter.hasNext()) {
                buf.append(seperator);
            }
        }

        buf.append(suffix);

        return buf.toString();
    }

    public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
        // Returns null for a null collection; a null element fails when it is unboxed into the int
        // array.
        if (integers == null) return null;

        int[] ints = new int[integers.size()];
        int i = 0;
        for (Iterator<Integer> iterator = integers.iterator(); iterator.hasNext(); i++) {
            ints[i] = iterator.next();
        }
        return ints;
    }

    public static long[] listOfLongsToLongArray(List<Long> listOfLongs) {
        if (listOfLongs == null) return null;

        long[] longs = new long[listOfLongs.size()];
        for (int i = 0; i < longs.length; i++) {
            // Reads by index, so each step costs whatever get(i) costs for the list type.
            longs[i] = listOfLongs.get(i);
        }
        return longs;
    }

    public static boolean hasElements(Collection<?> c) {
        return ((c != null) && !c.isEmpty());
    }

    public static boolean hasElements(Map<?, ?> c) {
        return ((c != null) && !c.isEmpty());
    }

    public static String toString(Collection<?> c) {
        return toString(c, ",");
    }

    public static String toString(Collection<?> c, String separator) {
        return toString(c, "", separator, "");
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
        if (c == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // The prefix and suffix are skipped when blank after trimming, but the separator is always
        // used. Example: [a, b] with "[", ", ", "]" gives "[a, b]", and an empty collection gives
        // "[]".
        if (hasValue(prefix)) {
            builder.append(prefix);
        }
        for (Iterator<?> iter = c.iterator(); iter.hasNext();) {
            Object o = iter.next();
            builder.append(String.valueOf(o));
            if (iter.hasNext()) {
                builder.append(separator);
            }
        }
        if (hasValue(suffix)) {
            builder.append(suffix);
        }

        return builder.toString();
    }

    public static Collection<String> toCollection(String value, Collection<String> c) {
        if (!hasValue(value)) {
            return c;
        }

        // Splits on commas, drops tokens that are blank after trimming, and adds the rest
        // untrimmed. Example: "a, ,b " adds "a" and "b ". Results go into c, which is also
        // returned.
        String[] tokens = value.split("[,]");
        for (String token : tokens) {
            if (hasValue(token)) {
                c.add(token);
            }
        }
        return c;
    }

    public static List<String> toList(String value) {
        List<String> c = new ArrayList<String>();
        toCollection(value, c);
        return c;
    }

    public static boolean isUrl(String path) {
        return (path != null)
               && (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("ftp://"));
    }

    public static int findLongestWord(String s) {
        // The default regex matches a single whitespace character, so runs of spaces give empty
        // tokens that leave the maximum unchanged.
        return findLongestWord(s, "\\s");
    }

    // length of the longest token between matches of the given regex
    public static int findLongestWord(String s, String regex) {
        // A null or empty input gives 0.
        int l = 0;
        if (s != null) {
            String[] tokens = s.split(regex);
            for (String element : tokens) {
                if (element.length() > l) {
                    l = element.length();
                }
            }
        }
        return l;
    }

    public static String nullCheck(String str, String def) {
        // Falls back to the empty string when both str and def are null.
        return (str != null) ? str : (def != null) ? def : "";
    }

    public static String toString(int[] ai) {
        if (ai == null) return null;
        StringBuilder buf = new StringBuilder("[");
        for (int element : ai) {
            // Each element is followed by ", " and stripLast removes the last one. Example: {1, 2}
            // builds "[1, 2, ", strips to "[1, 2" and ends as "[1, 2]"; an empty array keeps "["
            // and gives "[]".
            buf.append(element).append(", ");
        }
        stripLast(buf, 2); // removes extra delimiter
        buf.append("]");
        return buf.toString();
    }

    public static String toString(long[] al) {
        if (al == null) return null;
        StringBuilder buf = new StringBuilder("[");
        for (long element : al) {
            buf.append(element).append(", ");
        }
        stripLast(buf, 2); // removes extra delimiter
        buf.append("]");
        return buf.toString();
    }

    /**
     * Returns the array formatted as [a, b, c]. null elements are written as "null".
     */
    public static String toString(String[] s) {
        if (s == null) {
            return null;
        }
        // Wraps the array without copying and reuses the collection formatter with "[", ", " and
        // "]".
        List<String> strings = Arrays.asList(s);
        return toString(strings, "[", ", ", "]");
    }

    public static String toString(double[] ad) {
        if (ad == null) return null;
        StringBuilder buf = new StringBuilder("[");
        for (double element : ad) {
            // Each element uses Java's double-to-string form, so 1 prints as "1.0".
            buf.append(element).append(", ");
        }
        stripLast(buf, 2); // removes extra delimiter
        buf.append("]");
        return buf.toString();
    }

    private static void stripLast(StringBuilder buf, int count) {
        int len = buf.length();
        // Strips only when at least count characters exist, which keeps the lone "[" of an empty
        // array.
        if (len >= count) {
            buf.replace(len - count, len, "");
        }
    }

    public static String dumpStack(Throwable t) {
        ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
        PrintStream ps = new PrintStream(baOut);
        // The trace is printed into memory and decoded with the platform default charset.
        t.printStackTrace(ps);
        ps.flush();
        ps.close();
        return baOut.toString();
    }

    public static String[] split(String s, char c) {
        ArrayList<String> cmds = new ArrayList<String>();
        // StringTokenizer skips empty tokens between repeated delimiters. A token starting with a
        // quote begins a group that collects tokens until one ends with a quote. Example: a "b c"
        // d split on ' ' gives [a, b c, d]. Grouped tokens are rejoined with a single c.
        StringTokenizer tokenizer = new StringTokenizer(s, "" + c);
        String combine = null;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (combine == null) {
                if (token.startsWith("\"")) {
                    combine = token.substring(1);
                }
            } else {
                combine = combine + c + token;
            }
            if (combine != null && combine.endsWith("\"")) {
                token = combine.substring(0, combine.length() - 1);
                combine = null;
            }
            if (combine == null) {
                cmds.add(token);
            }
        }
        return cmds.toArray(new String[cmds.size()]);
    }

    public static boolean hasElements(Object[] ao) {
        return ((ao != null) && (ao.length > 0));
    }

    public static int compare(java.lang.Comparable o1, java.lang.Comparable o2, boolean nullsHigh) {
        if (o1 == null) {
            // With nullsHigh a null sorts after every non-null value, e.g. compare(null, "a",
            // true) is 1; two nulls compare equal.
            return (o2 == null) ? 0 : (nullsHigh) ? 1 : -1;
        } else if (o2 == null) {
            return (nullsHigh) ? -1 : 1;
        } else {
            return o1.compareTo(o2);
        }
    }

    public static boolean equals(java.lang.Comparable o1, java.lang.Comparable o2) {
        // Equality follows compareTo, not equals, and two nulls are equal.
        return (compare(o1, o2, true) == 0);
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static boolean in(int i, int[] ai) {
        boolean result = false;
        // Linear scan that stops at the first match; a null array throws NullPointerException.
        for (int a : ai) {
            if (i == a) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static String removeTrailingDigits(String s) {
        // Removes one trailing run of digits: "abc123" gives "abc" and "123" gives "".
        if (s.matches(".*\\d+")) {
            s = s.replaceAll("\\d+$", "");
        }
        return s;
    }

    public static boolean in(String s, String[] ass) {
        boolean result = false;
        if (ass == null) {
            return result;
        }

        for (String elm : ass) {
            // Case-insensitive; a null s matches only a null element.
            if (elm == null && s == null) {
                result = true;
                break;
            } else if (elm != null && elm.equalsIgnoreCase(s)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean hasWhitespace(String value) {
        boolean result = false;
        if (value != null && WHITESPACE.matcher(value).matches()) {
            result = true;
        }
        return result;
    }

    public static boolean hasSlashes(String value) {
        boolean result = false;
        if (value != null && SLASHES.matcher(value).matches()) {
            result = true;
        }
        return result;
    }

    /**
     * Ignores cases when doing a String.replaceAll
     */
    public static String replaceAllIgnoreCase(String original, String search, String replace) {
        // search is compiled as a regular expression and replace follows Matcher rules, so ".",
        // "$" and "\" in either one have special meaning.
        return Pattern.compile(search, Pattern.CASE_INSENSITIVE).matcher(original).replaceAll(replace);
    }

    public static Boolean booleanValueOf(String str) {
        // Null or blank input gives null; otherwise only "true" in any case gives TRUE, and an
        // untrimmed " true" gives FALSE.
        if (!hasValue(str)) {
            return null;
        }

        return Boolean.valueOf(str);
    }

    public static Long longValueOf(String str) {
        Long tmp = null;
        try {
            // A null or malformed string, including one with surrounding spaces, throws
            // NumberFormatException, which turns into a null result.
            tmp = Long.valueOf(str);
        } catch (NumberFormatException e) { /* Don't worry about the exception...we'll just do nothing */ }
        return tmp;
    }

    public static Integer integerValueOf(String str) {
        Integer tmp = null;
        try {
            tmp = Integer.valueOf(str);
        } catch (NumberFormatException e) { /* Don't worry about the exception...we'll just do nothing */ }
        return tmp;
    }

    public static String coalesceStrings(String... values) {
        // Returns the first non-null argument, or null when every argument is null or none is
        // given.
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static Integer coalesceIntegers(Integer... values) {
        for (Integer value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static Long coalesceLongs(Long... values) {
        for (Long value : values) {
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public static boolean isValidIPAddress(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        // String.split drops trailing empty parts, so "255.255.255." has three parts and fails the
        // count check; ".255.255.0" keeps a leading "", which fails parsing.
        String[] octets = ipAddress.split("\\.");
        if (octets.length != 4) {
            return false;
        }
        for (String octet : octets) {
            int i;
            try {
                i = Integer.parseInt(octet);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((i < 0) || (i > 255)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints sample parse and coalesce results, then "error" for each address check that gives an
     * unexpected answer, and finally "done".
     */
    public static void main(String[] args) {
        // test integerValueOf
        System.out.println(LangUtils.integerValueOf((String) null));

        System.out.println(Boolean.valueOf(null));

        // test coalesceIntegers
        List<Integer> list = new ArrayList<Integer>();
        list.add(1);
        list.add(2);
        System.out.println(LangUtils.coalesceIntegers(list.toArray(new Integer[list.size()])));
        // Inserting null at the front shows that coalescing skips it and still prints 1.
        list.add(0, null);
        System.out.println(LangUtils.coalesceIntegers(list.toArray(new Integer[list.size()])));
        System.out.println(LangUtils.coalesceIntegers(null, 1, 2, 3));
        System.out.println(LangUtils.coalesceIntegers(1, 2, 3));

        if (!isValidIPAddress("1.0.1.0")) {
            System.out.println("error");
        }
        if (!isValidIPAddress("255.255.255.255")) {
            System.out.println("error");
        }
        if (isValidIPAddress("256.255.255.255")) {
            System.out.println("error");
        }
        if (isValidIPAddress("255.255.255.-1")) {
            System.out.println("error");
        }
        if (isValidIPAddress("255.255.255.")) {
            System.out.println("error");
        }
        if (isValidIPAddress(".255.255.0")) {
            System.out.println("error");
        }
        if (isValidIPAddress("255.255.255")) {
            System.out.println("error");
        }
        if (isValidIPAddress("255.255.0")) {
            System.out.println("error");
        }
        if (isValidIPAddress("hostname.zone.com")) {
            System.out.println("error");
        }

        System.out.println("done");
    }
}
