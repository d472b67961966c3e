/*
 * Sorts reverse-DNS hostnames into coarse classes using regex markers. of normalises the name and
 * checks provider patterns against the full name first, then server and residential markers
 * against the host part only. That order gives VPN precedence over SERVER, and SERVER over
 * RESIDENTIAL.
 */
package com.github.galvalia.connectionguard.core.probe;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Coarse rDNS classification of a PTR hostname.
 */
public enum PtrClass {

	/** A hostname identifying a VPN provider/network. */
	VPN,
	/** A hostname marking datacenter or hosting space. */
	SERVER,
	/** A hostname marking consumer access lines (dial-up, DSL, cable, mobile, NAT). */
	RESIDENTIAL,
	/** A hostname with none of the recognised markers. */
	OTHER,
	/** The address has no reverse record (or only echoes itself). */
	NONE;

	/** Provider brand names seen in rDNS of VPN fleets. */
	private static final Pattern VPN_BRANDS = Pattern.compile(
		"(nordvpn|mullvad|protonvpn|proton\\.me|expressvpn|expressnetw|surfshark|privateinternetaccess|privacy\\.network"
			+ "|cyberghost|cg-dialup|ipvanish|purevpn|ptoserver|pointtoserver|windscribe|whiskergalaxy"
			+ "|hidemyass|hma\\.rocks|hideservers|torguard|vyprvpn|strongvpn|ivpn|azirevpn|ovpn\\.com|airvpn"
			+ "|privado|hotspotshield|tunnelbear|zenmate|astrill|31173\\.se|packethub|cyberzone|\\bvpn\\b|-vpn|vpn-)" );

	/**
	 * Consumer access-line markers. Requires a delimiter around the word, so the tokens don't
	 * match inside longer labels.
	 */
	private static final Pattern RESIDENTIAL_WORDS = Pattern.compile(
		"(^|[.\\-_\\d])(dsl|adsl|vdsl|xdsl|dyn|dynamic|dynip|dhcp|pool|ppp|pppoe|dialup|dial|cable|cpe"
			+ "|customer|cust|subscriber|sub|broadband|bb|fiber|fibre|ftth|fttx|fttb|home|resi|residential"
			+ "|user|client|wireless|wifi|lte|mobile|gprs|umts|3g|4g|5g|cgnat|nat|catv|hsd|kabel|dip|dip0"
			+ "|business|biz|abo|fixed|access|pat)([.\\-_\\d]|$)" );

	/** Datacenter/hosting markers; same delimiter rule as {@link #RESIDENTIAL_WORDS}. */
	private static final Pattern SERVER_WORDS = Pattern.compile(
		"(^|[.\\-_\\d])(server|srv|vps|vds|dedi|dedicated|hosted|hosted-by|hosting|baremetal"
			+ "|colo|colocation|datacenter|rack|compute|instance|ec2|kvm|xen)([.\\-_\\d]|$)" );

	/** Classifies a PTR hostname for the given address; the name itself is not retained. */
	public static PtrClass of( final String name, final String address ) {
		// A name equal to the address, ignoring case, counts as having no reverse record.
		if( name == null || name.isEmpty() || name.equalsIgnoreCase( address ) ) {
			return NONE;
		}
		String ptr = name.toLowerCase( Locale.ROOT );
		// The trailing root dot is removed so it does not affect the label split.
		if( ptr.endsWith( "." ) ) {
			ptr = ptr.substring( 0, ptr.length() - 1 );
		}
		// Provider patterns are matched against the full name, registered domain included.
		if( VPN_BRANDS.matcher( ptr ).find() ) {
			return VPN;
		}
		// Markers are matched against the host part (everything except the last two labels),
		// so a marker word in the registered domain itself is not misread as one.
		final String[] labels = ptr.split( "\\." );
		// For labels a.b.c.d the host part is a.b; a name with two or fewer labels is matched
		// whole.
		final String host = labels.length <= 2 ? ptr :
			String.join( ".", Arrays.copyOf( labels, labels.length - 2 ) );
		// Server markers are tested first, so a host carrying both kinds of marker, such as srv
		// and dyn, is SERVER.
		if( SERVER_WORDS.matcher( host ).find() ) {
			return SERVER;
		}
		if( RESIDENTIAL_WORDS.matcher( host ).find() ) {
			return RESIDENTIAL;
		}
		return OTHER;
	}
}
