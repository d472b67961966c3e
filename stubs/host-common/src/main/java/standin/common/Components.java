/*
 * Stand-in example host part, shared by the Spigot and BungeeCord example hosts (both have
 * bungeecord-chat; the Velocity host leaves this class out of its jar): BungeeCord chat components
 * as the console prints them, their plain text with colour codes dropped and each click action
 * written after the text it sits on, e.g. "[Explain] [runs /cg explain ABCD]".
 */
package standin.common;

import java.util.ArrayList;
import java.util.Locale;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

public final class Components {

    private Components() {
    }

    /** The components as a reader sees them, click actions included. */
    public static String plain(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent component : components) {
            if (component != null) append(out, component);
        }
        return out.toString();
    }

    private static void append(StringBuilder out, BaseComponent component) {
        if (component instanceof TextComponent text) {
            out.append(Console.strip(text.getText()));
        } else {
            BaseComponent alone = component.duplicate();
            alone.setExtra(new ArrayList<>());
            out.append(Console.strip(alone.toPlainText()));
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) append(out, extra);
        }
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            String action = click.getAction().name();
            out.append(Console.click(action, action.toLowerCase(Locale.ROOT), click.getValue()));
        }
    }
}
