/*
 * Address handling shared by the rules and the commands: normalize turns an IP literal into its
 * canonical text, and never asks DNS, so a host name is refused rather than resolved.
 */
package com.github.galvalia.connectionguard.core.identity;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Exemptions {

    private Exemptions() {
    }

    /** The canonical form of an IPv4 or IPv6 literal; throws IllegalArgumentException for anything else. */
    public static String normalize(String ip) {
        String text = ip == null ? "" : ip.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        boolean v4 = text.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                && java.util.Arrays.stream(text.split("\\.")).allMatch(part -> Integer.parseInt(part) <= 255);
        boolean v6 = text.contains(":") && text.matches("[0-9A-Fa-f:.]+");
        if (!v4 && !v6) {
            throw new IllegalArgumentException("Not an IP address: " + ip);
        }
        try {
            return InetAddress.getByName(text).getHostAddress();
        } catch (UnknownHostException invalid) {
            throw new IllegalArgumentException("Not an IP address: " + ip, invalid);
        }
    }
}
