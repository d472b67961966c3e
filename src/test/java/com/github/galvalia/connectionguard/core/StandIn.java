package com.github.galvalia.connectionguard.core;

import com.github.galvalia.connectionguard.core.messages.LanguageFiles;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

/** The services stand-in with given data, and Connection Guard started against it. */
public final class StandIn {

    private StandIn() {
    }

    /** Starts the stand-in on the data files and points every service property at it. */
    public static HttpServer services(Path folder, String tor, String intel, String blackbox, String ipapi) throws Exception {
        Path data = Files.createDirectories(folder.resolve("services"));
        Files.writeString(data.resolve("tor-exits.txt"), tor);
        Files.writeString(data.resolve("intel-networks.csv"), intel);
        Files.writeString(data.resolve("blackbox.txt"), blackbox);
        Files.writeString(data.resolve("ipapi.csv"), ipapi);
        HttpServer services = standin.Services.start(0, data);
        String base = "http://127.0.0.1:" + services.getAddress().getPort() + "/";
        for (String service : List.of("intel", "tor", "blackbox", "ipapi", "cloud")) {
            System.setProperty("connectionguard." + service + ".endpoint", base);
        }
        return services;
    }

    /** Starts Connection Guard on the plugin folder with this config.yml, once its downloads are in (at most 5 s). */
    public static void guard(Path plugin, String config) throws Exception {
        Files.createDirectories(plugin);
        Files.writeString(plugin.resolve("config.yml"), config);
        ConnectionGuard.start(plugin, Logger.getLogger("test"), LanguageFiles.YAML, "1.0.0");
        long deadline = System.currentTimeMillis() + 5000;
        while ((ConnectionGuard.getActiveDraft().intelSnapshot.asOf == 0
                || (ConnectionGuard.torList() != null && ConnectionGuard.torList()[1] == 0)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }
}
