package ui;

/**
 * Framework layer helper: tells whether a class of the code overrides one of the framework's public methods.
 * Where callers use several names for one method and subclasses override different ones (Action.g or
 * actionPerformed, Button2.J7 or setText ...), each name's base body hands the call on to the overriding name.
 */
final class Overrides {
    private static final java.util.Map<String, Boolean> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private Overrides() {
    }

    /** True if {@code cls} (a subclass of {@code base}) declares the public method below {@code base}. */
    static boolean below(Class<?> cls, Class<?> base, String name, Class<?>... params) {
        if (cls == base) {
            return false;
        }
        String key = cls.getName() + '#' + base.getName() + '#' + name + java.util.Arrays.toString(params);
        return CACHE.computeIfAbsent(key, k -> {
            try {
                return base.isAssignableFrom(cls.getMethod(name, params).getDeclaringClass())
                        && cls.getMethod(name, params).getDeclaringClass() != base;
            } catch (NoSuchMethodException e) {
                return false;
            }
        });
    }
}
