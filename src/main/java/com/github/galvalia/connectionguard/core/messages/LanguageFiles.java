/*
 * Reads a language file from the data folder through a host's parser and flattens the dotted keys
 * the catalog asks for into strings. Parser is what each host supplies: BungeeCord reads YAML with
 * its own loader, the other hosts with SnakeYAML (YAML below).
 */
package com.github.galvalia.connectionguard.core.messages;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class LanguageFiles {

    /** Loads one file into a document and resolves a dotted key in it, or null when it is absent. */
    public interface Parser<T> {
        T parse(Path file) throws Exception;

        Object value(T document, String key);
    }

    /** SnakeYAML parser for Spigot and Velocity, which both ship SnakeYAML. */
    public static final Parser<Map<String, Object>> YAML = new Parser<>() {
        @Override
        public Map<String, Object> parse(Path file) throws Exception {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Map<String, Object> map = new Yaml().load(reader);
                return map == null ? Map.of() : map;
            }
        }

        @Override
        public Object value(Map<String, Object> document, String key) {
            Object node = document;
            for (String part : key.split("\\.", -1)) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(part);
            }
            return node;
        }
    };

    private LanguageFiles() {
    }

    /** Parses the file and returns a lookup from dotted key to its text, null for sections and absent keys. */
    public static <T> java.util.function.Function<String, String> load(Parser<T> parser, Path file) throws Exception {
        T document = parser.parse(file);
        return key -> {
            Object value = parser.value(document, key);
            return value instanceof String || value instanceof Number || value instanceof Boolean
                    ? String.valueOf(value) : null;
        };
    }
}
