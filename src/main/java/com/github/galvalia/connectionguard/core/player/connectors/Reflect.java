/*
 * Wraps Java reflection so the connectors can read values from objects whose classes they do not
 * reference. Every failure becomes null, false or a given fallback instead of an exception.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import java.lang.reflect.Method;

/** Small reflective helpers shared by the connectors. */
public final class Reflect {

    private Reflect() {
    }

    /** Invokes a no-arg method by name; null on any failure or missing target. */
    public static Object call(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, so a non-public method
            // or one with parameters fails and yields null.
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Any Number is narrowed with longValue, e.g. an Integer 5 gives 5. A null or non-numeric
     * result gives fallback.
     */
    public static long number(Object target, String method, long fallback) {
        Object value = call(target, method);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /**
     * Only Boolean.TRUE counts; null, a failed call or any other value is false.
     */
    public static boolean flag(Object target, String method) {
        return Boolean.TRUE.equals(call(target, method));
    }

    /** Return value as String, or null. */
    public static String text(Object target, String method) {
        Object value = call(target, method);
        return value == null ? null : value.toString();
    }

    /** Enum constant name without a compile-time dependency on the enum class. */
    public static String name(Object value) {
        // Non-enum values fall back to toString, so a type name returned as a plain string passes
        // through unchanged.
        return value instanceof Enum ? ((Enum<?>) value).name() : (value == null ? null : value.toString());
    }
}
