package com.drabevan.app.notifymyandroid;

/**
 * Event codes sent as "e" by PushStatsTask.
 */
final class StatsEvent {
	static final int UPGRADE_BANNER_CLICKED = 1;
	static final int UPGRADE_BANNER_CANCELED = 2;
	static final int OPEN_GOOGLE_PLAY = 3;
	static final int PURCHASE_CANCELED = 4;
}
