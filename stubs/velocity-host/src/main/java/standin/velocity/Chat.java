/*
 * Stand-in example host for Velocity (not Velocity itself), for trying Connection Guard: shows
 * Adventure components as plain text, with each click action written in brackets after the text it
 * sits on.
 */
package standin.velocity;

import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identified;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.common.Console;

/** An Audience whose every sendMessage ends in {@link #show(Component)}. */
interface Chat extends Audience {

    void show(Component message);

    @Override default void sendMessage(Component message) { show(message); }
    @Override default void sendMessage(Component message, ChatType.Bound type) { show(message); }
    @SuppressWarnings("deprecation") @Override default void sendMessage(Component message, MessageType type) { show(message); }
    @SuppressWarnings("deprecation") @Override default void sendMessage(Identified source, Component message) { show(message); }
    @SuppressWarnings("deprecation") @Override default void sendMessage(Identity source, Component message) { show(message); }
    @SuppressWarnings("deprecation") @Override default void sendMessage(Identified source, Component message, MessageType type) { show(message); }
    @SuppressWarnings("deprecation") @Override default void sendMessage(Identity source, Component message, MessageType type) { show(message); }

    /** Plain text, e.g. {@code Refused ABCD [runs /cg explain ABCD]}; legacy § codes left in text are dropped. */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        walk(component, null, out);
        return Console.strip(out.toString());
    }

    private static void walk(Component c, ClickEvent inherited, StringBuilder out) {
        out.append(PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        ClickEvent click = c.clickEvent();
        ClickEvent effective = click != null ? click : inherited;
        for (Component child : c.children()) walk(child, effective, out);
        if (click != null && !click.equals(inherited)) {
            out.append(Console.click(click.action().name(), click.action().toString(), click.value()));
        }
    }
}
