/*
 * Stand-in example host, playing the other plugins a Spigot server may have next to Connection
 * Guard: LiteBans, AdvancedBan, BanManager and Plan (see standin.common.StandInPlugins for what
 * they do). Each is an installed plugin entry under its real name (so PluginManager.getPlugin
 * finds it and its class loader reaches its API, here the stand-ins in stubs/api); AdvancedBan and
 * BanManager fire their events as Bukkit events, and Plan's server is this one.
 * -Dspigothost.plugins=LiteBans,Plan picks which are installed (all four by default, none when
 * empty).
 */
package standin.spigot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import me.confuser.banmanager.bukkit.api.events.PlayerBannedEvent;
import me.confuser.banmanager.bukkit.api.events.PlayerUnbanEvent;
import me.confuser.banmanager.common.data.PlayerBanData;
import me.leoko.advancedban.bukkit.event.PunishmentEvent;
import me.leoko.advancedban.bukkit.event.RevokePunishmentEvent;
import me.leoko.advancedban.utils.Punishment;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.common.StandInPlugins;

final class StandIns extends StandInPlugins {

    /** A stand-in plugin entry: only a name, a version and a logger. */
    static final class StandInPlugin extends JavaPlugin {
    }

    private final HostServer server;

    StandIns(HostServer server, File pluginsFolder, Logger parent) {
        super("spigothost.plugins");
        this.server = server;
        for (String name : chosen()) {
            StandInPlugin plugin = new StandInPlugin();
            plugin.init(server, new PluginDescriptionFile(name, "stand-in"),
                    new File(pluginsFolder, name), null, SpigotHost.pluginLogger(name, parent));
            installed(name, plugin.getLogger());
            server.getPluginManager().install(plugin);
            server.getPluginManager().setEnabled(plugin, true);
        }
        UUID serverUuid = UUID.nameUUIDFromBytes(("server:" + pluginsFolder.getAbsoluteFile().getParent())
                .getBytes(StandardCharsets.UTF_8));
        registerPlan(Optional.of(serverUuid), serverUuid);
    }

    @Override
    protected void punishment(Punishment punishment, boolean revoked) {
        server.getPluginManager().callEvent(revoked ? new RevokePunishmentEvent(punishment) : new PunishmentEvent(punishment));
    }

    /** Bukkit's PlayerUnbanEvent here cannot be cancelled. */
    @Override
    protected boolean banManager(PlayerBanData ban, boolean unban) {
        server.getPluginManager().callEvent(unban ? new PlayerUnbanEvent(ban) : new PlayerBannedEvent(ban));
        return true;
    }
}
