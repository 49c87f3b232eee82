/*
 * Renders PlaylistRecord rows in one of three layouts (list, small grid or big grid), chosen by
 * modeView, and gives list rows a popup menu of per-item actions. getView picks the layout method.
 * Each layout method reuses convertView through a holder stored in its tag, then hands logo and
 * EPG drawing to the application singleton. ShowOptionMenu sets which menu entries show from the
 * record and the settings. Its handlers either write through the database helpers, change the
 * record in place and call notifyDataSetChanged, or start activities for a result through the
 * fragment if one was given, otherwise through the activity.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltelor.upnp.UPNPPlayer;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<PlaylistRecord> {

	/**
	 * Stays null when the Activity constructor is used. Each startActivityForResult call checks it
	 * to decide whether the fragment or the activity receives the result.
	 */
	Fragment fragment = null;
	Context ctx;
	LayoutInflater mInflater;
	/**
	 * The same list object that is passed to the superclass. Rows are read from it by position,
	 * and delete removes from it directly.
	 */
	ArrayList<PlaylistRecord> mPlaylist;
	/**
	 * mIdPlaylist is the playlist being shown. It is excluded when choosing a copy target, scopes
	 * bookmark removal by URL, and becomes a negative id in the bookmark intent.
	 * mIdTVProgramSource selects the EPG source used for rows and the program screen.
	 */
	long mIdPlaylist, mIdTVProgramSource;
	DBHelperEPG dbHelperTVProgram;
	DBHelperData dbHelperData;
	/**
	 * Self-reference so the anonymous menu and password listeners can call notifyDataSetChanged on
	 * this adapter.
	 */
	ArrayAdapter<PlaylistRecord> adapter;
	boolean simpleMode, isChangeable, flagUseExternalIcon, flagChannelNumbering, flagClicableLogo, hasCompetePC;
	/**
	 * tmpData keeps the row position chosen for an icon change, because the image-pick intent
	 * started with request code 1 carries no position.
	 */
	int modeView, tmpData;

	/**
	 * Activity-hosted variant. Results of started activities go back to this activity, and ctx is
	 * later cast to Activity for the DLNA player and for result routing.
	 */
	public PlaylistAdapter(
			android.app.Activity ctx,
			long id_playlist, 
			long id_source, 
			ArrayList<PlaylistRecord> data,
			int mode_view, 
			boolean simple_mode, 
			boolean changeable, 
			boolean useExternalIcon, 
			boolean channelnumbering) {
			super(ctx, 0, data);
			this.ctx = ctx;
			mInflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPlaylist = data;
			mIdPlaylist = id_playlist;
			dbHelperTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
			dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();
			mIdTVProgramSource = id_source;
			adapter = this;		
			simpleMode = simple_mode;
			isChangeable = changeable;
			modeView = mode_view;
			flagUseExternalIcon = useExternalIcon;
			flagChannelNumbering = channelnumbering;
			// The clickable-logo and complete-parental-control settings are read only here, so a
			// change to them shows only in a newly built adapter.
			flagClicableLogo = LazyIPTVApplication.getInstance().GetSettings().ClickableLogo;
			hasCompetePC = LazyIPTVApplication.getInstance().GetSettings().isCompleteParentalControl();		
	}

	/**
	 * Fragment-hosted variant. The fragment must already be attached, since getActivity supplies
	 * both the context and the inflater.
	 */
	public PlaylistAdapter(
			Fragment fragment,
			long id_playlist, 
			long id_source, 
			ArrayList<PlaylistRecord> data,
			int mode_view, 
			boolean simple_mode, 
			boolean changeable, 
			boolean useExternalIcon, 
			boolean channelnumbering) {
			super(fragment.getActivity(), 0, data);
			this.fragment = fragment;
			ctx = this.fragment.getActivity();
			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPlaylist = data;
			mIdPlaylist = id_playlist;
			dbHelperTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
			dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();
			mIdTVProgramSource = id_source;
			adapter = this;		
			simpleMode = simple_mode;
			isChangeable = changeable;
			modeView = mode_view;
			flagUseExternalIcon = useExternalIcon;
			flagChannelNumbering = channelnumbering;
			flagClicableLogo = LazyIPTVApplication.getInstance().GetSettings().ClickableLogo;
			hasCompetePC = LazyIPTVApplication.getInstance().GetSettings().isCompleteParentalControl();		
	}	
	
	public String GetExternalIcon(String icon){		
		return (flagUseExternalIcon || icon == null ? true : (icon.startsWith("http") ? false : true)) ? icon : "";
	}		
	
	public String GetTitleIcon(String title, int number){
		// Numbering is 1-based from the adapter position. Position 0 with title "News" gives "1.
		// News" when numbering is on, and plain "News" when it is off.
		return flagChannelNumbering ? String.valueOf(number + 1) + ". " + title : title;
	}	
	
	public void SetFlagChannelNumbering(boolean flag){
		flagChannelNumbering = flag;
	}	
	
	public void SetFlagUseExternalIcon(boolean flag){
		flagUseExternalIcon = flag;
	}	
	
	public void SetModeView(int mode){
		modeView = mode;
	}	
	
	/**
	 * Changes the source for later binds and also has the EPG helper check the new source id. It
	 * does not refresh rows already drawn.
	 */
	public void SetTVProgramSource(long id_source){
		mIdTVProgramSource = id_source;
		dbHelperTVProgram.checkTVProgramSource(mIdTVProgramSource);
	}		

	/**
	 * One holder per layout. Each caches the findViewById lookups of a recycled row so rebinding
	 * skips them.
	 */
	public static class ViewHolder
	{
		ImageView logo, parentcontrol, submenu;
		TextView firstletter, name, tvprogram, bookmark, type_steam;
		MultiProgress progress;
	}

	public static class ViewHolderGridSmall
	{
		ImageView logo, parentcontrol;
		TextView firstletter, name;
	}

	public static class ViewHolderGridBig
	{
		ImageView logo, parentcontrol;
		TextView firstletter, name, tvprogram;
		MultiProgress progress;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		// Any modeView other than the two grid constants falls through to the list layout.
		switch (modeView){
		    case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
		        v = getViewGridSmall(position, convertView, parent);break;
		    case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
		    	v = getViewGridBig(position, convertView, parent);break;
		    default:
		    	v = getViewList(position, convertView, parent);break;
		}
		return v;
	}

	public View getViewList(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.item_playlist_list, parent, false);
			holder=new ViewHolder();
			holder.logo = (ImageView)v.findViewById(R.id.logo);
			holder.firstletter = (TextView)v.findViewById(R.id.firstletter);
			holder.name = (TextView)v.findViewById(R.id.name);
			holder.tvprogram =		(TextView)v.findViewById(R.id.tvprogram);
			holder.progress =		(MultiProgress)v.findViewById(R.id.progress);
			holder.bookmark =		(TextView)v.findViewById(R.id.bookmark);
			holder.type_steam =		(TextView)v.findViewById(R.id.type_stream);
			holder.parentcontrol =	(ImageView)v.findViewById(R.id.parentalcontrol);
			holder.submenu = 	   	(ImageView)v.findViewById(R.id.submenu);
			v.setTag(holder);
		}
		else{
			holder = (ViewHolder)v.getTag();
		}

		final PlaylistRecord item = mPlaylist.get(position);
		
		// The click listener is set again on every bind. A recycled row must open the menu for its
		// current position, not for the position it had when first inflated.
		if (simpleMode)
			holder.submenu.setVisibility(ImageView.GONE);
		else{
			holder.submenu.setVisibility(ImageView.VISIBLE);
			holder.submenu.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {	
					// Passes whether the row's EPG line is currently visible; ShowOptionMenu uses
					// it to decide if the TV program entry shows.
					ShowOptionMenu(position, holder.tvprogram.getVisibility() == TextView.VISIBLE, holder.submenu);
				}
			});	
		}

		LazyIPTVApplication.getInstance().ShowTVProgram(
				holder.name, holder.tvprogram, holder.progress, holder.firstletter, holder.logo, 
				item.mBaseIDChannel, mIdTVProgramSource, item.mName, GetTitleIcon(item.mName, position), GetExternalIcon(item.mUrlIcon), item.mTvgShift, flagClicableLogo);
		// The lock icon shows only if the item is flagged (mParentalControl == 1) and complete
		// parental control is on. Otherwise it is GONE.
		holder.parentcontrol.setVisibility(item.mParentalControl == 1 && hasCompetePC ? ImageView.VISIBLE : ImageView.GONE);
		// A folder id of 0 or more means the item is bookmarked; bookmark removal sets it to -1.
		if (item.mIDBookmarkFolder >= 0){
			holder.bookmark.setVisibility(TextView.VISIBLE);
			holder.bookmark.setText("*" + dbHelperData.GetFolderName(item.mIDBookmarkFolder));
		}
		else
			holder.bookmark.setVisibility(TextView.GONE);

		// Label: time shift (sign inverted) and stream type
		StringBuffer sb = new StringBuffer();
		// The shift is shown with its sign inverted. mTvgShift = -3 gives "+3", and mTvgShift = 2
		// gives "-2" because toString supplies the minus sign. A zero shift adds nothing.
		Integer tvgshift = -item.mTvgShift;
		if (tvgshift != 0){
			if (tvgshift > 0) sb.append("+");
			sb.append(tvgshift.toString());
		}
		String stream = "";
		// Stream types other than these three add no text to the label.
		switch(item.mTypeStream){
		case LazyIPTVConstants.TYPESTREAM_UDP:stream = "udp"; break;
		case LazyIPTVConstants.TYPESTREAM_YOUTUBE:stream = "youtube";break;
		case LazyIPTVConstants.TYPESTREAM_VK:stream = "vk";break;
		}
		// Joins the parts with a comma, so shift -3 on a UDP stream reads "+3, udp". If both parts
		// are empty the label is hidden.
		if (stream.length() > 0){
			if (sb.length() > 0) sb.append(", ");
			sb.append(stream);
		}
		if (sb.length() > 0){
			holder.type_steam.setVisibility(TextView.VISIBLE);
			holder.type_steam.setText(sb);
		}
		else
			holder.type_steam.setVisibility(TextView.GONE);
		
		FontsHelper.setStylesFont(v);		
		return v;
	}
	public void ShowOptionMenu(final int position, boolean flagdefaulttvprogram, View view){
		final PlaylistRecord curItem = mPlaylist.get(position);
		final PopupMenu popup = new PopupMenu(ctx, view);
		popup.getMenuInflater().inflate(R.menu.popup_playlistadapter, popup.getMenu());
		final Menu menu = popup.getMenu();
		// Entries whose state depends on the item are switched visible only when they apply, such
		// as DLNA for valid items and one of the two bookmark entries.
		if (curItem.isValidForDlna())
			menu.findItem(R.id.im_dlna).setVisible(true);
		if (curItem.mIDBookmarkFolder >= 0)
			menu.findItem(R.id.im_bookmark_off).setVisible(true);
		else
			menu.findItem(R.id.im_bookmark_on).setVisible(true);
		// While the EPG database is locked, the TV program entry keeps whatever visibility the
		// menu resource gives it.
		if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked())
			menu.findItem(R.id.im_tvprogram).setVisible(flagdefaulttvprogram);
		// When isChangeable is true, the edit and delete entries are hidden.
		if (isChangeable){
			menu.findItem(R.id.im_edit).setVisible(false); 
			menu.findItem(R.id.im_delete).setVisible(false);
		}
		boolean curItemParentalControl = curItem.mParentalControl == 1;
		// The parental-control toggles appear only when parental control is enabled in settings,
		// and only the one that reverses the item's current state.
		if (LazyIPTVApplication.getInstance().GetSettings().isEnableParentalControl()){
			if (curItemParentalControl)
				menu.findItem(R.id.im_parenlacontrol_disable).setVisible(true);
			else
				menu.findItem(R.id.im_parenlacontrol_enable).setVisible(true);
		}
		final boolean flagCurItemParentalControl = curItemParentalControl;
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
					case R.id.im_tvprogram:			
						Intent i = new Intent(ctx, ActivityEPGChannel.class)
						.putExtra("id_source", mIdTVProgramSource)
						.putExtra("id_channel", dbHelperTVProgram.GetIDChannel(mIdTVProgramSource, curItem.mBaseIDChannel))
						.putExtra("shift", curItem.mTvgShift);
						ctx.startActivity(i);
						break;
					
					case R.id.im_parenlacontrol_enable:
						// Writes the flag to the database first, then updates the in-memory record
						// so the redraw shows the lock without reloading.
						dbHelperData.SetParentalControlPlaylistItem(curItem.mID, true);
						curItem.mParentalControl = 1;
						adapter.notifyDataSetChanged();
						break;

					case R.id.im_parenlacontrol_disable:
						// Removing protection always asks for the password, because true is passed
						// whatever the item's state. Enabling it needs no password.
						UtilsDialogs.DialogParentalControlCheckPassContent(ctx, true, new UtilsDialogs.OnCheckPasswordListener() {
							public void onCancel() {}
							public void onPasswordOk() {
								dbHelperData.SetParentalControlPlaylistItem(curItem.mID, false);
								curItem.mParentalControl = 0;
								adapter.notifyDataSetChanged();
							}

						});
						break;
					case R.id.im_dlna:
							new UPNPPlayer((Activity)ctx, "", curItem.mName, curItem.mUrlIcon, curItem.mUrl);
						break;
					case R.id.im_playwith:
						UtilsDialogs.DialogParentalControlCheckPassContent(ctx, curItem.mParentalControl == 1, new UtilsDialogs.OnCheckPasswordListener() {
							public void onCancel() {}
							public void onPasswordOk() {
								// The last argument is true for every URL except AceStream ones.
								UtilsPlayer.PlayVideoExternalPlayer(ctx, curItem.mUrl, false, !UtilsPlayer.isAceStream(curItem.mUrl));
							}
						});
						break;
					case R.id.im_bookmark_on:
							i = new Intent(ctx, ActivitySelectBookmarkFolder.class)
							.putExtra("title", ctx.getResources().getString(R.string.add_bookmark))
							.putExtra("subtitle", curItem.mName)
							.putExtra("recno", position)
							.putExtra("url", curItem.mUrl)
							.putExtra("id", curItem.mID > 0 ? curItem.mID : -mIdPlaylist);
 							if (fragment != null)
								fragment.startActivityForResult(i, LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_ADDBOOKMARK);
							else
								((Activity)ctx).startActivityForResult(i, LazyIPTVConstants.RESULT_FRAGMENTPLAYLIST_ADDBOOKMARK);								
						break;	
						
					case R.id.im_bookmark_off:
						curItem.mIDBookmarkFolder = -1;
						// Records without a positive id are unbookmarked by URL within this
						// playlist instead of by row id.
						if (curItem.mID > 0)
							LazyIPTVApplication.getInstance().GetDBHelperData().SetBookmark(curItem.mID, -1);
						else
							LazyIPTVApplication.getInstance().GetDBHelperData().SetBookmarkByURL(mIdPlaylist, curItem.mUrl, -1);
						adapter.notifyDataSetChanged();
						break;						
						
					case R.id.im_copy:
						UtilsDialogs.DialogParentalControlCheckPassContent(ctx, flagCurItemParentalControl, new UtilsDialogs.OnCheckPasswordListener() {
							public void onCancel() {}
							public void onPasswordOk() {
								UtilsDialogs.SelectPlaylist(ctx, ctx.getResources().getString(R.string.select_playlist), true, mIdPlaylist, new UtilsDialogs.OnSelectListener(){
									public void onCancel() {}
									public void onSelect(Long destPlaylist) {
										// Copies only the playlist, channel, name, URL and stream
										// type into the chosen playlist. The icon, shift and
										// parental flag are not carried over.
										dbHelperData.database.execSQL("INSERT INTO playlist_items (id_playlist,base_id_channel,name,url,type_stream) VALUES (?,?,?,?,?)",
												new Object[]{destPlaylist, curItem.mBaseIDChannel, curItem.mName, curItem.mUrl, curItem.mTypeStream});									
										adapter.notifyDataSetChanged();
										Utils.ShowToast(curItem.mName + ctx.getResources().getString(R.string.copied_toplaylist) + dbHelperData.GetPlaylistName(destPlaylist), ctx);
										// The drawer refresh runs only in the fragment case, and
										// it assumes the host activity is an ActivityMain.
										if (fragment != null)
											((ActivityMain)fragment.getActivity()).modeSwitcherListener.RefreshDrawer();
									}
								});

							}
						});								
						break;
						
					case R.id.im_share:
						UtilsDialogs.DialogParentalControlCheckPassContent(ctx, flagCurItemParentalControl, new UtilsDialogs.OnCheckPasswordListener() {
							public void onCancel() {}
							public void onPasswordOk() {
								Utils.ShareIt(ctx, "LazyIPTV", curItem.mName,  curItem.mUrl);									
							}
						});								
						break;
						
					case R.id.im_changechannel:
						i = new Intent(ctx, ActivitySelectChannel.class);
						i.putExtra("title", ctx.getResources().getString(R.string.link_channel));
						i.putExtra("subtitle", curItem.mName);
						// The row position is sent as intdata so the result handler can find which
						// row to relink.
						i.putExtra("id", curItem.mID).putExtra("intdata", position);
						if (fragment != null)
							fragment.startActivityForResult(i, LazyIPTVConstants.RESULT_ACTIVITYSELECTCHANNEL_SELECT);
						else
							((Activity)ctx).startActivityForResult(i, LazyIPTVConstants.RESULT_ACTIVITYSELECTCHANNEL_SELECT);								
						break;

					case R.id.im_changeicon:							
						// Position is saved before the picker starts, because the result for
						// request code 1 arrives later with no row information.
						tmpData = position;
						i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");						
						if (fragment != null)
							fragment.startActivityForResult(i, 1);
						else
							((Activity)ctx).startActivityForResult(i, 1);
						break;
						
					case R.id.im_edit:
						UtilsDialogs.DialogParentalControlCheckPassContent(ctx, flagCurItemParentalControl, new UtilsDialogs.OnCheckPasswordListener() {
							public void onCancel() {}
							public void onPasswordOk() {
								Intent i = new Intent(ctx, ActivityEditPlaylistItem.class);
								i.putExtra("id_playlist", mIdPlaylist);
								i.putExtra("id", curItem.mID);
								if (fragment != null)
									fragment.startActivityForResult(i, LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLISTITEM_NEW);
								else
									((Activity)ctx).startActivityForResult(i, LazyIPTVConstants.RESULT_ACTIVITYNEWPLAYLISTITEM_NEW);
							}
						});						
						break;

					case R.id.im_delete:
						// Deletes the database row by id, then removes the list entry at the
						// position captured when the menu opened. That position must still refer
						// to the same record.
						dbHelperData.database.execSQL("DELETE FROM playlist_items WHERE _id="+curItem.mID);		
						mPlaylist.remove(position);
						adapter.notifyDataSetChanged();
						break;
				}
				return true;
			}
		});
		popup.show();		
	}

	/**
	 * Small grid cells show only the logo or first letter, the lock and the numbered name. They
	 * have no menu or EPG line.
	 */
	public View getViewGridSmall(final int position, View convertView, ViewGroup parent) {

		final ViewHolderGridSmall holder;
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.item_playlist_grid_small, parent, false);
			holder=new ViewHolderGridSmall();
			holder.logo = (ImageView)v.findViewById(R.id.logo);
			holder.firstletter = (TextView)v.findViewById(R.id.firstletter);
			holder.name = (TextView)v.findViewById(R.id.name);
			holder.parentcontrol =	(ImageView)v.findViewById(R.id.parentalcontrol);
			v.setTag(holder);
		}
		else{
			holder = (ViewHolderGridSmall)v.getTag();
		}

		final PlaylistRecord item = mPlaylist.get(position);
		LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, 
				item.mName, item.mBaseIDChannel, GetExternalIcon(item.mUrlIcon));				
		holder.parentcontrol.setVisibility(item.mParentalControl == 1 && hasCompetePC ? ImageView.VISIBLE : ImageView.GONE);
		holder.name.setText(GetTitleIcon(item.mName, position));
		FontsHelper.setStylesFont(v);		
		return v;
	}	
	
	/**
	 * Big grid cells add the EPG line and progress bar, but show no bookmark, stream label or
	 * menu.
	 */
	public View getViewGridBig(final int position, View convertView, ViewGroup parent) {

		final ViewHolderGridBig holder;
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.item_playlist_grid_big, parent, false);
			holder=new ViewHolderGridBig();
			holder.logo = (ImageView)v.findViewById(R.id.logo);
			holder.firstletter = (TextView)v.findViewById(R.id.firstletter);
			holder.name = (TextView)v.findViewById(R.id.name);
			holder.tvprogram =		(TextView)v.findViewById(R.id.tvprogram);
			holder.progress =		(MultiProgress)v.findViewById(R.id.progress);
			holder.parentcontrol =	(ImageView)v.findViewById(R.id.parentalcontrol);
			v.setTag(holder);
		}
		else{
			holder = (ViewHolderGridBig)v.getTag();
		}

		final PlaylistRecord item = mPlaylist.get(position);
		LazyIPTVApplication.getInstance().ShowTVProgram(
				holder.name, holder.tvprogram, holder.progress, holder.firstletter, holder.logo, 
				item.mBaseIDChannel, mIdTVProgramSource, item.mName, GetTitleIcon(item.mName, position), GetExternalIcon(item.mUrlIcon), item.mTvgShift, flagClicableLogo);
		holder.parentcontrol.setVisibility(item.mParentalControl == 1 && hasCompetePC ? ImageView.VISIBLE : ImageView.GONE);

		FontsHelper.setStylesFont(v);		
		return v;
	}	
	
}
