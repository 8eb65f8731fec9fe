package com.garsavo.tubebox;

/**
 * Shared constants. The enums' ordinals are stored in the database and sent in intents, so their
 * order must stay fixed.
 */
public class Constants {
	public enum VIDEO_TYPE { YOUTUBE, VIMEO, DAILYMOTION }

	public enum ORDER_TYPE { NONE, ADDED_DATE, VIDEO_TITLE, DURATION }

	// Declaration order is the order the player's loop button cycles through.
	public enum LOOP_MODE { LOOP_NONE, LOOP_ONE, LOOP_ALL }

	// Set when folders or their videos change, so the dashboard reloads when it is shown again.
	public static boolean NEED_REFRESH_DASHBOARD = false;

	// Height in dp above the workspace of the site screens, set on each resize.
	public static int HEIGHT_TOP_ON_WORKSPACE = 43;

	// Folder slots on one shelf row.
	public static int ITEM_PER_ROW = 3;

	// Parallel arrays: a stored 0 means no limit.
	public static final int[] MAX_CONNECTIONS = { 0, 1, 2, 3, 4, 5 };
	public static final String[] MAX_CONNECTIONS_VALUES = { "Unlimited", "1", "2", "3", "4", "5" };

	// Avatar of a YouTube user, by user id.
	public static final String YOUTUBE_AVATAR_LINK = "http://yt3.ggpht.com/%s/photo.png";
}
