/*
 * Shows each playlist row from a database cursor in a reused row view and attaches a popup menu
 * whose actions change that playlist in the database. getView moves the shared cursor to the row,
 * reads its columns into final locals and fills the cached views. When no listener is given, the
 * row is read-only: it has no menu, no last-update time and no flags. Edit goes through the
 * fragment, which receives the activity result. Every other action writes through DBHelperData and
 * then calls onAdapterListener.RefreshAdapter() to reload the list. The theme and the complete
 * parental-control setting are read once in the constructor, so a change to either takes effect
 * only in a new adapter.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaylistManagerCursorAdapter extends SimpleCursorAdapter {

    /**
     * Pattern gives day.month.two-digit-year and 24-hour hours:minutes, in the default locale and
     * time zone.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");
    LayoutInflater mInflater;
    Context ctx;
    Fragment fragment;
    Utils.OnAdapterListener onAdapterListener;
    /**
     * Snapshot of the settings theme; it picks the row icon set in getView.
     */
    int theme;
    /**
     * Snapshot taken at construction; together with each row's flag, it decides whether the
     * parental-control icon is shown.
     */
    boolean hasCompetePC;

    /**
     * Caches the child views of one inflated row so a recycled row skips findViewById; it is
     * stored as the row's tag.
     */
    public final class ViewHolder {
        ImageView logo, parentcontrol;
        TextView name, url, in_drawer, always_updated, lastupdate;
        ImageButton submenu;
    }

    public PlaylistManagerCursorAdapter(Context ctx, Fragment fragment, int resLayout,
                                        Cursor c, String[] from, int[] to,
                                        Utils.OnAdapterListener onAdapterListener) {
        // Flags 0 registers no content observer and turns off auto-requery, so rows change only
        // when RefreshAdapter supplies fresh data.
        super(ctx, resLayout, c, from, to, 0);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = ctx;
        this.fragment = fragment;
        this.onAdapterListener = onAdapterListener;
        theme = LazyIPTVApplication.getInstance().GetSettings().Theme;
        hasCompetePC = LazyIPTVApplication.getInstance().GetSettings().isCompleteParentalControl();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new row is inflated and its holder is built; otherwise the
        // recycled row's tag holds it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_playlist_manager, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.in_drawer = (TextView) convertView.findViewById(R.id.in_drawer);
            holder.always_updated = (TextView) convertView.findViewById(R.id.always_updated);
            holder.lastupdate = (TextView) convertView.findViewById(R.id.lastupdate);
            holder.parentcontrol = (ImageView) convertView.findViewById(R.id.parentalcontrol);
            holder.submenu = (ImageButton) convertView.findViewById(R.id.submenu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cursor is shared by all rows, so each value a click handler needs is copied into a
        // final local now, because by click time the cursor may point at another row.
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        final Long curID = cursor.getLong(cursor.getColumnIndex("_id"));
        // The flags are integer columns; only the value 1 counts as true.
        final boolean isInDrawer = cursor.getInt(cursor.getColumnIndex("in_drawer")) == 1;
        final boolean isAlwaysUpdated = cursor.getInt(cursor.getColumnIndex("always_updated")) == 1;
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final boolean isParentalControl = cursor.getInt(cursor.getColumnIndex("parentalcontrol")) == 1;


        // Shows the name and the item count, e.g. name "Sports" and countitems 42 give "Sports
        // (42)".
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")) +
                " (" + cursor.getString(cursor.getColumnIndex("countitems")) + ")");

        Utils.setTextAndVisibility(holder.url, cursor.getString(cursor.getColumnIndex("url")));
        // The icon array holds two entries per theme, indexed by the is_radio column (0 or 1). For
        // example, theme 1 with is_radio 1 gives index 1*2+1 = 3.
        holder.logo.setImageResource(LazyIPTVConstants.icon_playlistmanager_playlist[theme * 2 + cursor.getInt(cursor.getColumnIndex("is_radio"))]);

        // Without a listener there is nothing to report changes to, so the menu and the state
        // labels are hidden.
        if (onAdapterListener == null) {
            holder.submenu.setVisibility(View.GONE);
            holder.lastupdate.setVisibility(View.GONE);
            holder.in_drawer.setVisibility(View.GONE);
            holder.always_updated.setVisibility(View.GONE);
        } else {
            // The lastupdate column holds epoch milliseconds.
            holder.lastupdate.setText(dateFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("lastupdate")))));

            holder.in_drawer.setVisibility(isInDrawer ? View.VISIBLE : View.GONE);
            // The lock icon needs both the row's flag and the complete parental-control setting
            // from construction.
            holder.parentcontrol.setVisibility((isParentalControl && hasCompetePC) ? View.VISIBLE : View.GONE);
            holder.always_updated.setVisibility(isAlwaysUpdated ? View.VISIBLE : View.GONE);
            // An update_hours of 0 shows only the label; 6 shows the label followed by ":6h".
            Integer integer = cursor.getInt(cursor.getColumnIndex("update_hours"));
            holder.always_updated.setText(ctx.getResources().getString(R.string.flag_update) + (integer == 0 ? "" : ":" +
                    integer.toString() + "h"));

            final ViewHolder finalHolder = holder;
            // The listener is set again on every bind, so a recycled row's button acts on the
            // playlist it now shows.
            holder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(ctx, finalHolder.submenu);
                    Menu popupmenu = popup.getMenu();
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_playlistmanager, popupmenu);
                    // Of each on/off pair, only the item that reverses the current state is made
                    // visible.
                    if (isInDrawer) popupmenu.findItem(R.id.im_indrawer_off).setVisible(true);
                    else popupmenu.findItem(R.id.im_indrawer_on).setVisible(true);
                    // The always-update toggle is offered only for playlists whose type column is
                    // 2.
                    if (type == 2) {
                        if (isAlwaysUpdated) popupmenu.findItem(R.id.im_alwaysupdate_off).setVisible(true);
                        else popupmenu.findItem(R.id.im_alwaysupdate_on).setVisible(true);
                    }
                    // This setting is read when the menu opens, not cached like hasCompetePC, so
                    // it follows the current setting.
                    if (LazyIPTVApplication.getInstance().GetSettings().isEnableParentalControl()) {
                        if (isParentalControl) popupmenu.findItem(R.id.im_parenlacontrol_disable).setVisible(true);
                        else popupmenu.findItem(R.id.im_parenlacontrol_enable).setVisible(true);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final DBHelperData dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();
                            switch (item.getItemId()) {
                                case R.id.im_edit:
                                    Intent intent = new Intent(ctx, ActivityEditPlaylist.class)
                                            .putExtra("id", curID);
                                    // The fragment receives the result, which reloads its list.
                                    fragment.startActivityForResult(intent, LazyIPTVConstants.RESULT_FRAGMENTPLAYLISTMANAGER_REFRESH);
                                    break;

                                case R.id.im_delete:
                                    // Deletion waits for confirmation. It then removes the
                                    // playlist record, then its items, then reloads the list.
                                    UtilsDialogs.DialogYesNo(ctx, name, null, R.string.delete,
                                            new UtilsDialogs.OnDialogInputListener() {
                                                @Override
                                                public void PositiveClick(String value) {
                                                    dbHelperData.DeletePlaylist(curID);
                                                    dbHelperData.DeletePlaylistItems(curID);
                                                    onAdapterListener.RefreshAdapter();
                                                }

                                                @Override
                                                public void NegativeClick() {
                                                }
                                            });
                                    break;

                                case R.id.im_indrawer_on:
                                    // Writes the flag straight into the playlists table for this
                                    // _id. The refresh that follows rebuilds the row and with it
                                    // the menu choices.
                                    dbHelperData.database.execSQL("UPDATE playlists SET " +
                                            "in_drawer=1 WHERE " +
                                            "_id=" + String.valueOf(curID));
                                    onAdapterListener.RefreshAdapter();
                                    break;

                                case R.id.im_indrawer_off:
                                    dbHelperData.database.execSQL("UPDATE playlists SET " +
                                            "in_drawer=0 WHERE " +
                                            "_id=" + String.valueOf(curID));
                                    onAdapterListener.RefreshAdapter();
                                    break;

                                case R.id.im_alwaysupdate_on:
                                    dbHelperData.database.execSQL("UPDATE playlists SET " +
                                            "always_updated=1 WHERE " +
                                            "_id=" + String.valueOf(curID));
                                    onAdapterListener.RefreshAdapter();
                                    break;

                                case R.id.im_alwaysupdate_off:
                                    dbHelperData.database.execSQL("UPDATE playlists SET " +
                                            "always_updated=0 WHERE " +
                                            "_id=" + String.valueOf(curID));
                                    onAdapterListener.RefreshAdapter();
                                    break;

                                case R.id.im_parenlacontrol_enable:
                                    // Turning protection on needs no password; turning it off goes
                                    // through the password check below.
                                    dbHelperData.SetParentalControlPlaylist(curID, true);
                                    onAdapterListener.RefreshAdapter();
                                    break;

                                case R.id.im_parenlacontrol_disable:
                                    // The flag is cleared and the list reloaded only in
                                    // onPasswordOk; a cancel leaves everything unchanged.
                                    UtilsDialogs.DialogParentalControlCheckPassContent(ctx, true,
                                            new UtilsDialogs.OnCheckPasswordListener() {
                                        @Override
                                        public void onPasswordOk() {
                                            dbHelperData.SetParentalControlPlaylist(curID, false);
                                            onAdapterListener.RefreshAdapter();
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                                    break;
                            }
                            // Returns true for every item, including ids the switch does not
                            // handle, so the click counts as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        // Fonts are applied on every bind, so recycled rows get them as well.
        FontsHelper.setStylesFont(convertView);
        return convertView;
    }
}
