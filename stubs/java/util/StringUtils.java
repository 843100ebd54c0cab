package util;

import java.util.List;

/** Framework layer: string helpers (Codename One's util.StringUtil); replacements are literal, not patterns. */
public final class StringUtils {
    private StringUtils() {
    }

    /** {@code s} with every occurrence of {@code pattern} replaced by {@code replacement}. */
    public static String replaceAll(String s, String pattern, String replacement) {
        return com.codename1.util.StringUtil.replaceAll(s, pattern, replacement);
    }

    public static String replace(String s, String pattern, String replacement) {
        return replaceAll(s, pattern, replacement);
    }

    public static String a(String s, String pattern, String replacement) {
        return replaceAll(s, pattern, replacement);
    }

    /** {@code s} with the first occurrence of {@code pattern} replaced by {@code replacement}. */
    public static String replaceFirst(String s, String pattern, String replacement) {
        return com.codename1.util.StringUtil.replaceFirst(s, pattern, replacement);
    }

    /** The parts of {@code s} between the separator characters (empty parts left out). */
    public static List<String> split(String s, String separators) {
        return com.codename1.util.StringUtil.tokenize(s, separators);
    }
}
