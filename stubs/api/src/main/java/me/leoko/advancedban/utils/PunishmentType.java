/*
 * Stand-in for AdvancedBan's me.leoko.advancedban.utils.PunishmentType, compile-time and
 * example-host use only: the type names Connection Guard maps (read by name).
 */
package me.leoko.advancedban.utils;

public enum PunishmentType {
    BAN, TEMP_BAN, IP_BAN, TEMP_IP_BAN, MUTE, TEMP_MUTE, WARNING, TEMP_WARNING, KICK, NOTE
}
