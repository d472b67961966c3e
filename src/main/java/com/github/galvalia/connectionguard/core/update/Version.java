/*
 * A release version of the form MAJOR.MINOR.PATCH with an optional pre-release suffix after a
 * hyphen. parse is strict and throws on anything else; running is the lenient form for version
 * strings reported by hosts and file names, giving null instead of throwing. Versions order by
 * their three numbers, and a pre-release sorts before the release it leads to.
 */
package com.github.galvalia.connectionguard.core.update;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {

    private static final Pattern FORM = Pattern.compile("(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(?:-([0-9A-Za-z.]{1,24}))?");

    private final int major;
    private final int minor;
    private final int patch;
    private final String pre;

    private Version(int major, int minor, int patch, String pre) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.pre = pre;
    }

    /** Parses an exact version such as 1.2.0 or 1.3.0-beta.1; anything else throws. */
    public static Version parse(String text) {
        Matcher m = FORM.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a version: " + text);
        }
        return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4));
    }

    /** The version a host reports, or null when it is not one. */
    public static Version running(String text) {
        try {
            return parse(text);
        } catch (IllegalArgumentException notAVersion) {
            return null;
        }
    }

    public boolean prerelease() {
        return pre != null;
    }

    public boolean newerThan(Version other) {
        return other != null && compareTo(other) > 0;
    }

    @Override
    public int compareTo(Version other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) c = Integer.compare(minor, other.minor);
        if (c == 0) c = Integer.compare(patch, other.patch);
        if (c != 0) return c;
        if (pre == null || other.pre == null) return pre == null ? (other.pre == null ? 0 : 1) : -1;
        return comparePre(pre.split("\\."), other.pre.split("\\."));
    }

    // Dot-separated parts one by one: numbers as numbers and before text; with all shared
    // parts equal, the shorter tag sorts first (beta.9 < beta.10 < beta.10.1).
    private static int comparePre(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean an = a[i].matches("\\d+");
            boolean bn = b[i].matches("\\d+");
            int c = an && bn ? new BigInteger(a[i]).compareTo(new BigInteger(b[i]))
                    : an != bn ? (an ? -1 : 1) : a[i].compareTo(b[i]);
            if (c != 0) return c;
        }
        return Integer.compare(a.length, b.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, pre);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (pre == null ? "" : "-" + pre);
    }
}
