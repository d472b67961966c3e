/*
 * Stand-in example host, playing the other plugins a BungeeCord proxy may have next to Connection
 * Guard: LiteBans, AdvancedBan, BanManager and Plan (see standin.common.StandInPlugins for what
 * they do). Each is an installed plugin under its real name (so PluginManager.getPlugin finds it,
 * and its class loader reaches its API, here the stand-ins in stubs/api); AdvancedBan and
 * BanManager fire their events as BungeeCord events through the PluginManager, and Plan knows one
 * backend server and none of its own. BungeeCord's PluginManager only loads plugins from jars, so
 * these entries are put into its plugin table by reflection before the real plugins load; it then
 * enables them first, as a real proxy would enable the ban plugins a softdepend names.
 * -Dbungeehost.plugins=LiteBans,Plan picks which are installed (all four by default, none when
 * empty).
 */
package standin.bungee;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.confuser.banmanager.bungee.api.events.PlayerBannedEvent;
import me.confuser.banmanager.bungee.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.leoko.advancedban.bungee.event.PunishmentEvent;
import me.leoko.advancedban.bungee.event.RevokePunishmentEvent;
import me.leoko.advancedban.utils.Punishment;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

import standin.common.StandInPlugins;

final class StandIns extends StandInPlugins {

    /** A stand-in plugin entry: only a description and a logger. */
    static final class StandInPlugin extends Plugin {
        StandInPlugin(ProxyServer proxy, PluginDescription description) {
            super(proxy, description);
        }
    }

    private final PluginManager plugins;

    @SuppressWarnings("unchecked")
    StandIns(ProxyServer proxy) throws ReflectiveOperationException {
        super("bungeehost.plugins");
        this.plugins = proxy.getPluginManager();
        Field table = PluginManager.class.getDeclaredField("plugins");
        table.setAccessible(true);
        Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
        init.setAccessible(true);
        for (String name : chosen()) {
            PluginDescription description = new PluginDescription();
            description.setName(name);
            description.setVersion("stand-in");
            description.setAuthor("the example host");
            description.setMain(StandInPlugin.class.getName());
            StandInPlugin plugin = new StandInPlugin(proxy, description);
            init.invoke(plugin, proxy, description);
            ((Map<String, Plugin>) table.get(plugins)).put(name, plugin);
            installed(name, plugin.getLogger());
        }
        registerPlan(Optional.empty(), UUID.nameUUIDFromBytes("backend:lobby".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    protected void punishment(Punishment punishment, boolean revoked) {
        plugins.callEvent(revoked ? new RevokePunishmentEvent(punishment) : new PunishmentEvent(punishment));
    }

    @Override
    protected boolean banManager(PlayerBanData ban, boolean unban) {
        if (!unban) {
            plugins.callEvent(new PlayerBannedEvent(ban));
            return true;
        }
        return !plugins.callEvent(new PlayerUnbanEvent(ban)).isCancelled();
    }
}
