/*
 * Pulls the textures property out of whatever properties container a game profile exposes and
 * turns it into PlayerIntelUploads.Textures, reading each property through Reflect. of first
 * normalises the container into an Iterable, then returns the first property named textures. Any
 * reflective or runtime failure ends in null instead of an exception.
 */
package com.github.galvalia.connectionguard.core.player.connectors;

import com.github.galvalia.connectionguard.core.player.PlayerIntelUploads;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/**
 * Extracts the {@code textures} profile property from a game profile's
 * properties without depending on a specific {@code Property} class.
 * <p>
 * Accepts a collection of properties, an array of properties, or an object
 * with a {@code get(Object)} method returning a collection for the key
 * {@code "textures"}. Each property is read through {@code getName()}-style
 * getters first and plain {@code name()}-style accessors second. Unreadable
 * shapes yield null.
 */
public final class ProfileTextures {

    /** Bounds the number of properties walked. */
    private static final int MAX_PROPERTIES = 32;

    private ProfileTextures() {
    }

    /** Invokes a public no-arg method by name; null on failure. */
    public static Object call(Object target, String method) {
        // Delegates to Reflect.call, so a null target or a failed call gives null.
        return Reflect.call(target, method);
    }

    /** The profile's textures property, or null when absent or unreadable. */
    public static PlayerIntelUploads.Textures of(Object properties) {
        if (properties == null) {
            return null;
        }
        try {
            Iterable<?> entries = null;
            // A collection is used as is; its length is bounded later by the seen counter.
            if (properties instanceof Collection) {
                entries = (Collection<?>) properties;
            } else if (properties.getClass().isArray()) {
                // Copy at most MAX_PROPERTIES elements of the array.
                int length = Math.min(MAX_PROPERTIES, Array.getLength(properties));
                Object[] copy = new Object[length];
                for (int i = 0; i < length; i++) {
                    copy[i] = Array.get(properties, i);
                }
                // Because the copy is already truncated to MAX_PROPERTIES, the seen check below
                // never rejects an array.
                entries = Arrays.asList(copy);
            } else {
                // For map-like containers, get("textures") has to return a Collection; otherwise
                // entries stays null. A missing get method ends in the catch and gives null.
                Method get = properties.getClass().getMethod("get", Object.class);
                Object value = get.invoke(properties, "textures");
                if (value instanceof Collection) {
                    entries = (Collection<?>) value;
                }
            }
            if (entries == null) {
                return null;
            }
            int seen = 0;
            for (Object property : entries) {
                // More than MAX_PROPERTIES entries gives null even if a textures property would
                // come later, e.g. at position 33.
                if (++seen > MAX_PROPERTIES) {
                    return null;
                }
                String name = text(property, "getName", "name");
                if (!"textures".equals(name)) {
                    continue;
                }
                // Only the first textures property is used; its value and signature may each be
                // null when they cannot be read.
                return PlayerIntelUploads.Textures.of(text(property, "getValue", "value"),
                        text(property, "getSignature", "signature"));
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notReadable) {
            return null;
        }
    }

    /** Reads the getter, then the accessor, as a string. */
    private static String text(Object property, String getter, String accessor) {
        // The getter is tried first; a null result, whether the value is null or the method is
        // missing, falls back to the plain accessor name.
        String value = Reflect.text(property, getter);
        return value != null ? value : Reflect.text(property, accessor);
    }
}
