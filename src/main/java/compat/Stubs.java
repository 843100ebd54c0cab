package compat;

/**
 * Fixed answers for a feature that is not provided here.
 */
public class Stubs {

    /// Always reports that the feature is unavailable.
    public static boolean isEnabled() { return false; }

    /// Unsupported here; always throws.
    public static void rejectCall(String s, String d) { throw null; }
}
