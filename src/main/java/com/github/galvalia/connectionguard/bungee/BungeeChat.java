/*
 * Turns a ChatLine into BungeeCord chat components, one child per part with its gap text before
 * it, and turns plain status strings into components. Legacy text is downsampled only when the
 * caller passes a known pre-1.16 protocol version, so a version of 0 leaves it untouched.
 */
package com.github.galvalia.connectionguard.bungee;

import com.github.galvalia.connectionguard.core.messages.Lines;
import com.github.galvalia.connectionguard.core.notice.ChatLine;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

/** A rendered notice as BungeeCord chat: legacy text parts are downsampled for pre-1.16 clients. */
public final class BungeeChat {

    private static final String COMMAND = "/"; // click events name the command exactly as the user would type it
    /** The first protocol version (1.16) whose clients show hex colours. */
    static final int HEX_CLIENTS = 735;

    private BungeeChat() {
    }

    /** A line of status text as chat, its hex colours downsampled for pre-1.16 clients. */
    public static BaseComponent[] legacy(String text, int protocolVersion) {
        // Worked cases: version 340 is below 735, so the text is downsampled; 735 or higher, or 0
        // for an unknown version, passes the text through unchanged.
        return TextComponent.fromLegacyText(protocolVersion > 0 && protocolVersion < HEX_CLIENTS
                ? Lines.downsample(text) : text);
    }

    /** A status line for the disconnect screen. */
    public static TextComponent kick(String text, int protocolVersion) {
        return new TextComponent(legacy(text, protocolVersion));
    }

    public static TextComponent render(ChatLine line) {
        // Protocol 0 never downsamples, so this form suits callers that do not know the viewer's
        // version.
        return render(line, 0);
    }

    public static TextComponent render(ChatLine line, int protocolVersion) {
        // The empty root holds each part as an extra, so every part keeps its own colour and click
        // and hover events.
        TextComponent out = new TextComponent("");
        for (int i = 0; i < line.parts.size(); i++) {
            ChatLine.Part part = line.parts.get(i);
            String gap = line.gapBefore(i);
            if (!gap.isEmpty()) {
                out.addExtra(new TextComponent(gap));
            }

            TextComponent next;
            // Prefix and button parts get fixed colours and are not parsed for legacy colour
            // codes; only plain text parts go through legacy conversion.
            if (part.kind == ChatLine.Kind.PREFIX) {
                next = new TextComponent(part.text);
                next.setColor(ChatColor.AQUA);
            } else if (part.kind == ChatLine.Kind.BUTTON) {
                next = new TextComponent("");
                next.addExtra(coloured("[", ChatColor.DARK_GRAY));
                next.addExtra(coloured(part.text, ChatColor.AQUA));
                next.addExtra(coloured("]", ChatColor.DARK_GRAY));
            } else {
                next = new TextComponent(legacy(part.text, protocolVersion));
            }

            // A URL wins over a command when both are set; the suggest flag picks between filling
            // the chat box and running the command, and COMMAND puts the slash in front.
            if (part.url != null) {
                next.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, part.url));
            } else if (part.command != null) {
                next.setClickEvent(new ClickEvent(part.suggest
                        ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND, COMMAND + part.command));
            }
            if (part.hover != null) {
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
}
