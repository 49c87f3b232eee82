/*
 * Gathers the app's shared constants in one static holder: package name and database path,
 * playlist source and format codes, stream type codes, file-extension masks, timeouts, broadcast
 * actions, activity result codes, and per-style interface tables. The only values that can change
 * at runtime are the three user-agent strings, which are not final. The interface arrays are
 * parallel, with five entries each (ten for the playlist-manager icons), so one index picks
 * matching values in every table.
 */
package com.seltelor.iptw;

public class LazyIPTVConstants
{
	public static final String APP_PACKAGE_NAME="com.seltelor.iptw";
	/**
	 * Built when the class loads by joining the package name into the app's private database
	 * directory; the trailing slash lets a database file name be appended directly, as in
	 * APP_DB_PATH + name.
	 */
	public static final String APP_DB_PATH="/data/data/"+APP_PACKAGE_NAME+"/databases/";
	
	//Таймаут коннекта.
	public static final int CONNECTION_TIMEOUT=5000;
	
	//Плейлист
	public static final int TYPE_PLAYLIST_FILE=1;
	/**
	 * Playlist source codes start at 1; the icon_popup_file, icon_popup_url, icon_popup_clipboard
	 * and icon_popup_empty tables below follow the same four sources by name.
	 */
	public static final int TYPE_PLAYLIST_URL=2;
	public static final int TYPE_PLAYLIST_CLIPBOARD=3;
	public static final int TYPE_PLAYLIST_EMPTY=4;
	
	/**
	 * Numeric format codes; M3U and XSPF further down hold the matching lower-case extension
	 * strings.
	 */
	public static final int FORMAT_PLAYLIST_M3U=1;
	public static final int FORMAT_PLAYLIST_XSPF=2;
	
	//Потоки
	public static final int TYPESTREAM_HTTP=0;
	/**
	 * Stream type codes start at 0, unlike the playlist codes, so zero is a valid stream type
	 * (HTTP) but not a valid playlist source.
	 */
	public static final int TYPESTREAM_UDP=1;
	public static final int TYPESTREAM_YOUTUBE=2;
	public static final int TYPESTREAM_VK=3;
	
	//KEY
	public static final String PREFERENCE_MODES="modes";

	//System Constants
	public static final String M3U="m3u";
	/**
	 * XSPF, like M3U, is written without a leading dot, in the same form as the entries of the
	 * mask lists below.
	 */
	public static final String XSPF="xspf";
	//System Masks
	
	public static final String MASK_PLAYLIST="m3u,m3u8,xspf";
	/**
	 * Masks are comma-separated, lower-case extensions without dots; EXT_PLAYLIST adds the archive
	 * extensions zip, gzip and gz to the plain playlist set, so it accepts files that
	 * MASK_PLAYLIST rejects.
	 */
	public static final String EXT_PLAYLIST="xspf,m3u,m3u8,zip,gzip,gz";
	public static final String MASK_XMLTV="xmltv,xml";
	public static final String MASK_WIZARD="liwizard";
	/**
	 * Defined as MASK_WIZARD itself, so the wizard mask and extension can never drift apart.
	 */
	public static final String EXT_WIZARD=MASK_WIZARD;
	public static final String MASK_XML="xml";
	
	//Просмотр плейлиста
	public static final int PLAYLISTVIEW_LIST=1;
	public static final int PLAYLISTVIEW_GRID_SMALL=2;
	public static final int PLAYLISTVIEW_GRID_BIG=3;

	//Типы сортировок
	public static final int ORDER_NATURAL=0;
	public static final int ORDER_BYNAME=1;
	
	//BACKUP_TOOLS
	public static final String BACKUP_PREFIX="lazyiptv";
	public static final String BACKUP_EXT="libackup";

	//USER AGENT
    public static String USER_AGENT="Mozilla/5.0 (Windows NT 6.1; rv:21.0) Gecko/20100101 Firefox/21.0";
    /**
     * These user-agent fields are not final, so any code can reassign them at runtime and every
     * later reader sees the new string.
     */
    public static String USER_AGENT_IPAD="Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
    public static String USER_AGENT_BOT="Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";

    //TIMEOUTS
    public static final int PAUSE_BEFORE_UPDATE=60000;
    /**
     * Milliseconds written as products: two hours is 2*60*60*1000 = 7,200,000 and twelve hours is
     * 43,200,000, both well inside int range, so the arithmetic does not overflow;
     * PAUSE_BEFORE_UPDATE is one minute.
     */
    public static final int BANNER_AFTER=2*60*60*1000;
    public static final int CHECK_WIZARD_AFTER=12*60*60*1000;
	
    //TV
    public static final Integer[] TIME_SHIFT_VALUES={-9,-8,-7,-6,-5,-4,-3,-2,-1,0,1,2,3,4,5,6,7,8,9};
	
	// Broadcast receivers
    public static final String BROADCAST_WIZARD_DOWNLOAD="com.seltelor.iptw.wizard";
    /**
     * Each action string begins with the package name, which keeps it distinct from actions
     * declared by other apps.
     */
    public static final String BROADCAST_REMINDERS_REFRESH="com.seltelor.iptw.reminders_refresh";
    public static final String BROADCAST_TVPROGRAM_REFRESH="com.seltelor.iptw.tvprogram_refresh";
	//Handles
	
	public static final int STATE_WIZARD_START=0;
	public static final int STATE_WIZARD_SUCCESS=1;
	/**
	 * Failure is the only negative wizard state, so a test for a value below zero isolates it.
	 */
	public static final int STATE_WIZARD_FAILURE=-1;
	//Results
	public static final int RESULT_ACTIVITYMAIN_NEWPLAYLIST=200;
	/**
	 * Result codes are not declared in numeric order and include RESULT_BOOKMARKS_* further down,
	 * so check the whole list for a value before adding a new one.
	 */
	public static final int RESULT_FRAGMENTPLAYLIST_ADDBOOKMARK=201;
	public static final int RESULT_FRAGMENTPLAYLIST_EXPORT=210;
	public static final int RESULT_FRAGMENTPLAYLIST_ADDBOOKMARKGROUP=212;
	public static final int RESULT_FRAGMENTPLAYLIST_EXPORT_GROUP=213;
	public static final int RESULT_FRAGMENTTVPROGRAMSOURCE_NEW=202;
	public static final int RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG=215;
	public static final int RESULT_FRAGMENTPLAYLISTMANAGER_REFRESH=214;
	public static final int RESULT_ACTIVITYEDITUDP_NEW=205;
	public static final int RESULT_ACTIVITYNEWPLAYLIST_SELECTFILE=203;
	public static final int RESULT_ACTIVITYNEWPLAYLISTITEM_NEW=204;
	public static final int RESULT_ACTIVITYSELECTCHANNEL_SELECT=206;
	public static final int RESULT_ACTIVITYPREFERENCE_CHANGE=207;
	public static final int RESULT_ACTIVITYPREFERENCE_BACKUP=208;
	public static final int RESULT_ACTIVITYPREFERENCE_RESTORE=209;
	public static final int RESULT_ACTIVITYFINDCHANNEL_ADDBOOKMARK=216;
	
	
	public static final int RESULT_BOOKMARKS_EXPORTFOLDER=211;
	public static final int RESULT_BOOKMARKS_EXPORTALL=212;
	//Дополнение Таба
	public static final int SOURCE_PLAYLIST=1;
	/**
	 * Source codes start at 1, leaving 0 unused by this set.
	 */
	public static final int SOURCE_BOOKMARKS=2;
	public static final int SOURCE_HISTORY=3;
	
	//EPG
	public static final int TVPROGRAM_STATUS_RUN=-1;
	/**
	 * RUN and ERROR are negative and EMPTY is zero, so all three stay distinct from one another
	 * and from any positive number.
	 */
	public static final int TVPROGRAM_STATUS_ERROR=-2;
	public static final int TVPROGRAM_STATUS_EMPTY=0;
	
	// Параметры интерфейса



	public static final int[] color_appbrain_banner={
		9,
		9,
		1,
		1,
		7};
	
	/**
	 * Positions 0 and 1 use the green drawable, 2 the white one, and 3 and 4 the dark one; every
	 * start-page icon table below repeats this pattern.
	 */
	public static final int[] icon_startpage_bookmarks={
		R.drawable.green_startpage_bookmark,
		R.drawable.green_startpage_bookmark,
		R.drawable.white_startpage_bookmark,
		R.drawable.dark_startpage_bookmark,
		R.drawable.dark_startpage_bookmark};
	
	public static final int[] icon_startpage_history={
		R.drawable.green_startpage_history,
		R.drawable.green_startpage_history,
		R.drawable.white_startpage_history,
		R.drawable.dark_startpage_history,
		R.drawable.dark_startpage_history};
	
	public static final int[] icon_startpage_tvsources={
		R.drawable.green_startpage_tvsources,
		R.drawable.green_startpage_tvsources,
		R.drawable.white_startpage_tvsources,
		R.drawable.dark_startpage_tvsources,
		R.drawable.dark_startpage_tvsources};
	
	public static final int[] icon_startpage_managerplaylists={
		R.drawable.green_startpage_managerplaylists,
		R.drawable.green_startpage_managerplaylists,
		R.drawable.white_startpage_managerplaylists,
		R.drawable.dark_startpage_managerplaylists,
		R.drawable.dark_startpage_managerplaylists};
	
	public static final int[] icon_startpage_addplaylist={
		R.drawable.green_startpage_addplaylist,
		R.drawable.green_startpage_addplaylist,
		R.drawable.white_startpage_addplaylist,
		R.drawable.dark_startpage_addplaylist,
		R.drawable.dark_startpage_addplaylist};
	
	public static final int[] icon_startpage_showplaylist={
		R.drawable.green_startpage_showplaylist,
		R.drawable.green_startpage_showplaylist,
		R.drawable.white_startpage_showplaylist,
		R.drawable.dark_startpage_showplaylist,
		R.drawable.dark_startpage_showplaylist};
	
	public static final int[] icon_startpage_reminders={
		R.drawable.green_startpage_reminders,
		R.drawable.green_startpage_reminders,
		R.drawable.white_startpage_reminders,
		R.drawable.dark_startpage_reminders,
		R.drawable.dark_startpage_reminders};

	public static final int[] icon_startpage_findchannel={
		R.drawable.green_startpage_findchannel,
		R.drawable.green_startpage_findchannel,
		R.drawable.white_startpage_findchannel,
		R.drawable.dark_startpage_findchannel,
		R.drawable.dark_startpage_findchannel};

	/**
	 * All five positions hold the same white drawable, so the result does not depend on the index,
	 * but the table keeps the five-entry shape of the others.
	 */
	public static final int[] icon_popup_file={		
		R.drawable.white_icon_folder,
		R.drawable.white_icon_folder,
		R.drawable.white_icon_folder,
		R.drawable.white_icon_folder,
		R.drawable.white_icon_folder};
	
	public static final int[] icon_popup_url={		
		R.drawable.white_icon_url,
		R.drawable.white_icon_url,
		R.drawable.white_icon_url,
		R.drawable.white_icon_url,
		R.drawable.white_icon_url};
	public static final int[] icon_popup_clipboard={		
		R.drawable.white_icon_addplaylist,
		R.drawable.white_icon_addplaylist,
		R.drawable.white_icon_addplaylist,
		R.drawable.white_icon_addplaylist,
		R.drawable.white_icon_addplaylist};
	public static final int[] icon_popup_empty={		
		R.drawable.white_icon_playlist,
		R.drawable.white_icon_playlist,
		R.drawable.white_icon_playlist,
		R.drawable.white_icon_playlist,
		R.drawable.white_icon_playlist};
	
	public static final int[] color_selector={
		1432127760,
		1432127760,
		-12232092,
		-2003786578,
		1436649599};

	/**
	 * Only position 2 uses the dark dialog theme, matching the white start-page icons at that
	 * position; the other four use the light theme.
	 */
	public static final int[] popup_theme={
		R.style.Theme_Dialog_Light,
		R.style.Theme_Dialog_Light,
		R.style.Theme_Dialog_Dark,
		R.style.Theme_Dialog_Light,
		R.style.Theme_Dialog_Light
	};
	
	/**
	 * Holds two drawables per position: index 2*i is the plain playlist icon and 2*i+1 the radio
	 * variant, so position 3 reads indices 6 and 7, both dark.
	 */
	public static final int[] icon_playlistmanager_playlist={
		R.drawable.green_icon_playlist,R.drawable.green_icon_playlist_radio,
		R.drawable.green_icon_playlist,R.drawable.green_icon_playlist_radio,
		R.drawable.white_list_icon_playlist,R.drawable.white_list_icon_playlist_radio,
		R.drawable.dark_icon_playlist,R.drawable.dark_icon_playlist_radio,
		R.drawable.dark_icon_playlist,R.drawable.dark_icon_playlist_radio};
	
	/**
	 * Five rows of eight values; the row is the style position and the column one of eight slots.
	 */
	public static final int[][] colors_background_thumbs={
		{-5645165,-6170485,-10698415,-13717195,-12739787,-13006545,-12487120,-13013719},
		{-5645165,-6170485,-10698415,-13717195,-12739787,-13006545,-12487120,-13013719},
		{-1249295,-3155748,-5194043,-7297874,-8875876,-10453621,-11243910,-12232092},
		{-1775123,-3155748,-5194043,-7297874,-8875876,-10453621,-11243910,-12232092},
		{-2634552,-4412764,-6190977,-7508381,-8825528,-9614271,-10665929,-11652050}};
	
	/**
	 * Same five-by-eight shape as colors_background_thumbs, so cell [r][c] here pairs with cell
	 * [r][c] there, for example [2][3].
	 */
	public static final int[][] colors_char_thumbs={
		{-13290187,-13290187,-1,-1,-1,-1,-1,-1},
		{-13290187,-13290187,-1,-1,-1,-1,-1,-1},
		{-13290187,-13290187,-13290187,-1249295,-1249295,-1249295,-1249295,-1249295},
		{-13290187,-13290187,-13290187,-1249295,-1249295,-1249295,-1249295,-1249295},
		{-13290187,-13290187,-1249295,-1249295,-1249295,-1249295,-1249295,-1249295}};
}
