/*
 * The message texts in one language. Keys are dotted paths into the language file in the data
 * folder; a key it lacks falls back to the English file bundled in the jar, and a key missing from
 * both is shown as the key itself, so a gap stays visible instead of failing. text fills {0}, {1}
 * and so on with the arguments' plain text.
 */
package com.github.galvalia.connectionguard.core.messages;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import org.yaml.snakeyaml.Yaml;

public final class MessageCatalog {

    static final String BUNDLED = "/lang/en.yml";

    private final String language;
    private final Function<String, String> local;
    private final Map<String, Object> english;

    public MessageCatalog(String language, Function<String, String> local) {
        this.language = language == null || language.isBlank() ? "en" : language.trim();
        this.local = local == null ? key -> null : local;
        this.english = bundled();
    }

    /** The catalog of the bundled English file alone. */
    public static MessageCatalog english() {
        return new MessageCatalog("en", null);
    }

    public String language() {
        return language;
    }

    public String getString(String key) {
        String text = local.apply(key);
        if (text == null) {
            text = LanguageFiles.YAML.value(english, key) instanceof String s ? s : null;
        }
        return text == null ? key : text;
    }

    public String text(String key, Object... args) {
        return fill(getString(key), args);
    }

    /**
     * A stored message: a key, or a key followed by its arguments split by '|', becomes its text;
     * anything that names no key is returned as it is.
     */
    public String translate(String stored) {
        if (stored == null) {
            return "";
        }
        String[] parts = stored.split("\\|", -1);
        String text = getString(parts[0]);
        if (text.equals(parts[0])) {
            return stored;
        }
        Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return fill(text, args);
    }

    static String fill(String template, Object... args) {
        String out = template;
        for (int i = 0; args != null && i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bundled() {
        try (InputStream in = MessageCatalog.class.getResourceAsStream(BUNDLED)) {
            if (in == null) {
                return Map.of();
            }
            Object loaded = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return loaded instanceof Map ? (Map<String, Object>) loaded : Map.of();
        } catch (Exception unreadable) {
            return Map.of();
        }
    }
}
