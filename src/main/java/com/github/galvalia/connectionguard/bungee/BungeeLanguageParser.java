/*
 * Loads a UTF-8 YAML language file into a BungeeCord Configuration and resolves a dotted key by
 * descending one section per segment.
 */
package com.github.galvalia.connectionguard.bungee;

import com.github.galvalia.connectionguard.core.messages.LanguageFiles;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/** Reads a language file with BungeeCord's YAML loader. A lookup walks the dotted path node by node. */
final class BungeeLanguageParser implements LanguageFiles.Parser<Configuration> {

    @Override
    public Configuration parse(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(reader);
        }
    }

    @Override
    public Object value(Configuration document, String key) {
        Object node = document;
        // The -1 limit keeps empty segments, so a key like "a..b" or one with a trailing dot looks
        // up an empty key instead of dropping it.
        for (String part : key.split("\\.", -1)) {
            // Example: for messages.kick, if messages holds a string rather than a section, the
            // next step finds no Configuration and returns null; the last node may be any type.
            if (!(node instanceof Configuration)) {
                return null;
            }
            node = ((Configuration) node).get(part, null);
        }
        return node;
    }
}
