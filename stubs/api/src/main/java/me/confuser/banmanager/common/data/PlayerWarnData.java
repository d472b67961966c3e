/*
 * Stand-in for BanManager's me.confuser.banmanager.common.data.PlayerWarnData, compile-time and
 * example-host use only: a warning, with the getters Connection Guard reads by name.
 */
package me.confuser.banmanager.common.data;

public class PlayerWarnData extends ExpiringPunishmentData {

    public PlayerWarnData(int id, PlayerData player, String reason, long created, long expires) {
        super(id, player, reason, created, expires);
    }
}
