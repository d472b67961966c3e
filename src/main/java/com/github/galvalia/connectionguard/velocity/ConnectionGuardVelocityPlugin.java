/*
 * The class a Velocity proxy creates. On proxy start it starts Connection Guard from the plugin's
 * data folder with the shutdown-swap installer, prints the startup console, registers the cg
 * command and the listeners, hooks the ban plugins and starts the connection probe: with its
 * console lines and journal when experimental.connection-probe.enabled is set, else only for the
 * network-signal counts. On proxy shutdown it stops them all.
 * Connection Guard logs through java.util.logging; Log hands those records to Velocity's logger.
 */
package com.github.galvalia.connectionguard.velocity;

import com.github.galvalia.connectionguard.core.ConnectionGuard;
import com.github.galvalia.connectionguard.core.LoginDecisions;
import com.github.galvalia.connectionguard.core.cloud.CloudSync;
import com.github.galvalia.connectionguard.core.config.GuardSettings;
import com.github.galvalia.connectionguard.core.messages.LanguageFiles;
import com.github.galvalia.connectionguard.core.player.PlayerIntelligence;
import com.github.galvalia.connectionguard.core.probe.ConnectionProbes;
import com.github.galvalia.connectionguard.core.probe.ProbeJournal;
import com.github.galvalia.connectionguard.core.startup.StartupConsole;
import com.github.galvalia.connectionguard.core.update.UpdateInstaller;
import com.github.galvalia.connectionguard.core.update.Updates;
import com.github.galvalia.connectionguard.velocity.commands.ConnectionGuardVelocityCommand;
import com.github.galvalia.connectionguard.velocity.listener.BanPluginListeners;
import com.github.galvalia.connectionguard.velocity.listener.ConnectionProbeListener;
import com.github.galvalia.connectionguard.velocity.listener.LoginListener;
import com.github.galvalia.connectionguard.velocity.listener.PlayerIntelligenceListener;
import com.github.galvalia.connectionguard.velocity.listener.UpdateNoticeListener;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;

@Plugin(id = "connectionguard", name = "ConnectionGuard", authors = {"galvalia"})
public final class ConnectionGuardVelocityPlugin {

    private static ConnectionGuardVelocityPlugin instance;

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final Config config = new Config();
    private ConnectionProbes probes;
    private boolean probeOn;
    private ConnectionProbeListener probeListener;

    @Inject
    public ConnectionGuardVelocityPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    public static ConnectionGuardVelocityPlugin getInstance() {
        return instance;
    }

    public ProxyServer getProxyServer() {
        return proxy;
    }

    public Config getCgVelocityConfig() {
        return config;
    }

    /** The connection probe, null while experimental.connection-probe.enabled is off. */
    public ConnectionProbes getConnectionProbes() {
        return probeOn ? probes : null;
    }

    @Subscribe
    public void initialize(ProxyInitializeEvent event) {
        instance = this;
        java.util.logging.Logger log = java.util.logging.Logger.getLogger("ConnectionGuard");
        log.setUseParentHandlers(false);
        log.addHandler(new Log(logger));
        PluginDescription description = proxy.getPluginManager().fromInstance(this).map(PluginContainer::getDescription).orElse(null);
        try {
            ConnectionGuard.enable(dataDirectory, log, LanguageFiles.YAML,
                    description == null ? "" : description.getVersion().orElse(""),
                    UpdateInstaller.shutdownSwap(description == null ? null : description.getSource().orElse(null)),
                    Updates.Role.PROXY, lines -> lines.forEach(line -> proxy.getConsoleCommandSource().sendMessage(VelocityChat.text(line.legacy()))));
        } catch (Exception failure) {
            logger.error("Connection Guard could not start: " + failure.getMessage(), failure);
            return;
        }
        PlayerIntelligenceListener.install(proxy);
        LoginDecisions.setNotifier(line -> {
            for (Player player : proxy.getAllPlayers()) {
                if (player.hasPermission(LoginDecisions.NOTIFY_PERMISSION)) player.sendMessage(VelocityChat.render(line));
            }
        });
        proxy.getCommandManager().register(proxy.getCommandManager().metaBuilder("connectionguard").aliases("cg").build(),
                new ConnectionGuardVelocityCommand());
        proxy.getEventManager().register(this, new LoginListener());
        proxy.getEventManager().register(this, new PlayerIntelligenceListener());
        proxy.getEventManager().register(this, new UpdateNoticeListener());
        BanPluginListeners.install(this, proxy, logger);
        // The probe keys are read at start. With the probe off, the probe still runs while the
        // cloud collects network signals, but writes no console or journal lines.
        Function<String, Object> settings = ConnectionGuard.config();
        probeOn = GuardSettings.bool(settings, "experimental.connection-probe.enabled", false);
        probes = new ConnectionProbes(GuardSettings.integer(settings, "experimental.connection-probe.threshold-ms", 25),
                probeOn ? logger::info : line -> { },
                new ProbeJournal(dataDirectory.resolve("connection-probe"), logger::warn, probeOn),
                probeOn && GuardSettings.bool(settings, "experimental.connection-probe.reverse-dns", false),
                probeOn, CloudSync.probeCounts(), CloudSync::signalsOn);
        probeListener = new ConnectionProbeListener(this, probes);
        proxy.getEventManager().register(this, probeListener);
        LoginDecisions.addObserver(probes);
        StartupConsole.ready();
    }

    @Subscribe
    public void shutdown(ProxyShutdownEvent event) {
        if (probes != null) {
            LoginDecisions.removeObserver(probes);
            probeListener.close();
            probes.close();
        }
        BanPluginListeners.uninstall();
        LoginDecisions.setNotifier(null);
        PlayerIntelligence.setNotifier(null);
        ConnectionGuard.disable();
        instance = null;
    }

    /** cg reload on Velocity. */
    public static final class Config {
        /** Checks config.yml and reads it again with the language file and rules; a failed check changes nothing. */
        public void reloadValidated() throws Exception {
            ConnectionGuard.reloadAll();
        }
    }

    /** Hands java.util.logging records to Velocity's logger. */
    private static final class Log extends Handler {
        private final Logger target;

        Log(Logger target) {
            this.target = target;
        }

        @Override
        public void publish(LogRecord record) {
            String message = record.getMessage();
            if (record.getLevel().intValue() >= Level.SEVERE.intValue()) target.error(message, record.getThrown());
            else if (record.getLevel().intValue() >= Level.WARNING.intValue()) target.warn(message, record.getThrown());
            else target.info(message);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
