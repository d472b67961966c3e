/*
 * Turns the platform-neutral ChatLine parts into a single BungeeCord TextComponent that a Spigot
 * player can receive. Gaps, prefixes, bracketed buttons and legacy-formatted text become child
 * components, each with optional click and hover events. Button and prefix colours are set here,
 * while other text keeps the legacy colour codes it carries.
 */
package com.github.galvalia.connectionguard.spigot;

import com.github.galvalia.connectionguard.core.notice.ChatLine;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

/** Renders ChatLines as BungeeCord chat components for Spigot. */
public final class SpigotChat {

    /**
     * Every click command is sent under this namespaced label, so a part's command is written
     * without the plugin prefix.
     */
    private static final String COMMAND = "/connectionguard:";

    private SpigotChat() {
    }

    /** Whether ChatColor.of is available for hex colours. */
    public static boolean hexColours() {
        try {
            // Checks only whether the method exists; it is not called. A LinkageError is caught
            // too, in case the class cannot be loaded.
            ChatColor.class.getMethod("of", String.class);
            return true;
        } catch (NoSuchMethodException | LinkageError absent) {
            return false;
        }
    }

    public static TextComponent render(ChatLine line) {
        TextComponent out = new TextComponent("");
        for (int i = 0; i < line.parts.size(); i++) {
            ChatLine.Part part = line.parts.get(i);
            // Gap text from ChatLine goes in as a separate plain component before the part. An
            // empty gap adds nothing.
            String gap = line.gapBefore(i);
            if (!gap.isEmpty()) {
                out.addExtra(new TextComponent(gap));
            }
            // Prefixes are plain text coloured aqua below. Buttons get their brackets and label as
            // separate children. Any other part is parsed from legacy colour-code text.
            TextComponent next = part.kind == ChatLine.Kind.PREFIX ? new TextComponent(part.text)
                    : part.kind == ChatLine.Kind.BUTTON
                    // Brackets and label each carry their own colour.
                    ? fuse(coloured("[", ChatColor.DARK_GRAY), coloured(part.text, ChatColor.AQUA),
                    coloured("]", ChatColor.DARK_GRAY))
                    : new TextComponent(TextComponent.fromLegacyText(part.text));
            if (part.kind == ChatLine.Kind.PREFIX) {
                next.setColor(ChatColor.AQUA);
            }
            // A URL takes precedence, so a part with both a URL and a command only opens the URL.
            if (part.url != null) {
                next.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, part.url));
            } else if (part.command != null) {
                next.setClickEvent(new ClickEvent(part.suggest
                        ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND,
                        COMMAND + part.command));
            }
            if (part.hover != null) {
                // The hover text is shown as one plain component, without legacy-code parsing.
                next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new BaseComponent[]{new TextComponent(part.hover)}));
            }
            out.addExtra(next);
        }
        return out;
    }

    private static TextComponent coloured(String text, ChatColor colour) {
        TextComponent out = new TextComponent(text);
        out.setColor(colour);
        return out;
    }

    private static TextComponent fuse(TextComponent... parts) {
        TextComponent out = new TextComponent("");
        for (TextComponent part : parts) {
            out.addExtra(part);
        }
        return out;
    }
}
