/*
 * An IP literal or CIDR block, parsed once, that tells whether an address lies in it. Access rules
 * and the Intel snapshot's networks both match addresses through it. Parsing never asks DNS:
 * the address part goes through Exemptions.normalize.
 */
package com.github.galvalia.connectionguard.core.identity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AddressBlock {

    public final int bits;
    private final int length;
    private final BigInteger prefix;

    private AddressBlock(int bits, int length, BigInteger prefix) {
        this.bits = bits;
        this.length = length;
        this.prefix = prefix;
    }

    /** Parses "address" or "address/bits"; throws IllegalArgumentException for anything else. */
    public static AddressBlock parse(String block) {
        int slash = block.indexOf('/');
        byte[] base = bytes(slash < 0 ? block : block.substring(0, slash));
        if (base == null) throw new IllegalArgumentException("Not an address block: " + block);
        int bits = slash < 0 ? base.length * 8 : Integer.parseInt(block.substring(slash + 1));
        if (bits < 0 || bits > base.length * 8) throw new IllegalArgumentException("Not an address block: " + block);
        return new AddressBlock(bits, base.length, new BigInteger(1, base).shiftRight(base.length * 8 - bits));
    }

    /** The address's bytes, or null when it is no IP literal. */
    public static byte[] bytes(String ip) {
        try {
            return InetAddress.getByName(Exemptions.normalize(ip)).getAddress();
        } catch (UnknownHostException | IllegalArgumentException invalid) {
            return null;
        }
    }

    public boolean contains(byte[] address) {
        return address != null && address.length == length
                && new BigInteger(1, address).shiftRight(length * 8 - bits).equals(prefix);
    }
}
