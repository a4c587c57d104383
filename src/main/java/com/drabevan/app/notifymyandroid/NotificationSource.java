/*
 * Maps the app name of a notification to an icon resource by matching the name against these enum
 * constants. fromAppName normalises the name, iconForApp switches on the resulting constant, and
 * Unsupported catches any name that does not match.
 */
package com.drabevan.app.notifymyandroid;

import java.util.Locale;

public enum NotificationSource {

	FINDMYSHIFT, NAGIOS, OPENNMS, FLEXGET, GITHUB, SICKBEARD, TWEEN, COUCHPOTATO, GROWLNOTIFY, RADIOOPERATOR, SPOTWEB, ZABBIX, ZNC, SABNZBD, PUSHINGBOX, RESCUEMINUTE, ICINGA, ZABBIXSERVER, ZAPIER, Unsupported;
	
	public static int iconForApp(String appName)
	{
		// This starting value is always replaced by the switch, whose default branch gives the
		// launcher icon.
		int icon = R.drawable.ic_notifications_zabbix;
		NotificationSource source = fromAppName(appName);
		switch(source)
		{
		case RADIOOPERATOR:
			icon = R.drawable.ic_notifications_radiooperator;
			break;
		case SPOTWEB:
			icon = R.drawable.ic_notifications_spotweb;
			break;
		// ZABBIX and ZABBIXSERVER share the zabbix icon; Unsupported falls through to the default
		// branch.
		case ZABBIX:
			icon = R.drawable.ic_notifications_zabbix;
			break;
		case ZABBIXSERVER:
			icon = R.drawable.ic_notifications_zabbix;
			break;
		case GROWLNOTIFY:
			icon = R.drawable.ic_notifications_growl;
			break;
		case GITHUB:
			icon = R.drawable.ic_notifications_github;
			break;
		case NAGIOS:
			icon = R.drawable.ic_notifications_nagios;
			break;
		case OPENNMS:
			icon = R.drawable.ic_notifications_opennms;
			break;
		case SICKBEARD:
			icon = R.drawable.ic_notifications_sickbeard;
			break;
		case COUCHPOTATO:
			icon = R.drawable.ic_notifications_couchpotato;
			break;
		case FINDMYSHIFT:
			icon = R.drawable.ic_notifications_findmyshift;
			break;
		case TWEEN:
			icon = R.drawable.ic_notifications_tween;
			break;
		case ZNC:
			icon = R.drawable.ic_notifications_znc;
			break;
		case FLEXGET:
			icon = R.drawable.ic_notifications_flexget;
			break;
		case SABNZBD:
			icon = R.drawable.ic_notifications_sabnzbd;
			break;
		case PUSHINGBOX:
			icon = R.drawable.ic_notifications_pushingbox;
			break;
		case RESCUEMINUTE:
			icon = R.drawable.ic_notifications_rescueminute;
			break;
		case ZAPIER:
			icon = R.drawable.ic_notifications_zapier;
			break;
		case ICINGA:
			icon = R.drawable.ic_notifications_icinga;
			break;
		default:
			icon = R.drawable.ic_launcher_nma;
			break;
		}
		return icon;
	}
	
	private static NotificationSource fromAppName(String appName) {
		try {
			String name = null;
			// A name that starts with '[' uses the text before the first ']' instead; for example,
			// "[Nagios] host down" gives "Nagios".
			if (appName.charAt(0) == '[') {
				// Find a closing bracket after this point
				final int idx = appName.indexOf(']');
				if (idx > 0) {
					name = appName.substring(1, idx);
				}
			}
			if (name == null) {
				name = appName;
			}
			// Hyphens and spaces are removed and the result is uppercased, so "Sick Beard" and
			// "sick-beard" both become SICKBEARD. Locale.US keeps the case mapping independent of
			// the device locale.
			name = name.replace("-", "").replace(" ", "").toUpperCase(Locale.US);
			return NotificationSource.valueOf(name);
		} catch (Exception e) {
			return Unsupported;
		}
	}
}
