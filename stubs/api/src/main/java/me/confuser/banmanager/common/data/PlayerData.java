/*
 * Stand-in for BanManager's me.confuser.banmanager.common.data.PlayerData, compile-time and
 * example-host use only: the punished player, whose getUUID Connection Guard reads by name.
 */
package me.confuser.banmanager.common.data;

import java.util.UUID;

public class PlayerData {

    private final UUID uuid;
    private final String name;

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
