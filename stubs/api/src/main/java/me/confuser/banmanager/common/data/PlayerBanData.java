/*
 * Stand-in for BanManager's me.confuser.banmanager.common.data.PlayerBanData, compile-time and
 * example-host use only: a ban, with the getters Connection Guard reads by name.
 */
package me.confuser.banmanager.common.data;

public class PlayerBanData extends ExpiringPunishmentData {

    public PlayerBanData(int id, PlayerData player, String reason, long created, long expires) {
        super(id, player, reason, created, expires);
    }
}
