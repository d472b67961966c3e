/*
 * Turns legacy § text and ChatLines into Adventure components for Velocity, as BungeeChat does
 * for BungeeCord: one child per part with its gap text before it, prefixes and buttons in fixed
 * colours, click and hover events carried over.
 */
package com.github.galvalia.connectionguard.velocity;

import com.github.galvalia.connectionguard.core.notice.ChatLine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class VelocityChat {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private VelocityChat() {
    }

    /** Legacy § text as a component. */
    public static Component text(String legacy) {
        return LEGACY.deserialize(legacy == null ? "" : legacy);
    }

    public static Component render(ChatLine line) {
        TextComponent.Builder out = Component.text();
        for (int i = 0; i < line.parts.size(); i++) {
            ChatLine.Part part = line.parts.get(i);
            String gap = line.gapBefore(i);
            if (!gap.isEmpty()) {
                out.append(Component.text(gap));
            }
            Component next = part.kind == ChatLine.Kind.PREFIX ? Component.text(part.text, NamedTextColor.AQUA)
                    : part.kind == ChatLine.Kind.BUTTON ? Component.text()
                            .append(Component.text(ChatLine.OPEN, NamedTextColor.DARK_GRAY))
                            .append(Component.text(part.text, NamedTextColor.AQUA))
                            .append(Component.text(ChatLine.CLOSE, NamedTextColor.DARK_GRAY)).build()
                    : text(part.text);
            // A URL wins over a command, as in BungeeChat.
            if (part.url != null) {
                next = next.clickEvent(ClickEvent.openUrl(part.url));
            } else if (part.command != null) {
                next = next.clickEvent(part.suggest ? ClickEvent.suggestCommand("/" + part.command)
                        : ClickEvent.runCommand("/" + part.command));
            }
            if (part.hover != null) {
                next = next.hoverEvent(HoverEvent.showText(Component.text(part.hover)));
            }
            out.append(next);
        }
        return out.build();
    }
}
