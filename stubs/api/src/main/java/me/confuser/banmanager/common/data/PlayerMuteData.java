/*
 * Stand-in for BanManager's me.confuser.banmanager.common.data.PlayerMuteData, compile-time and
 * example-host use only: a mute, with the getters Connection Guard reads by name.
 */
package me.confuser.banmanager.common.data;

public class PlayerMuteData extends ExpiringPunishmentData {

    public PlayerMuteData(int id, PlayerData player, String reason, long created, long expires) {
        super(id, player, reason, created, expires);
    }
}
