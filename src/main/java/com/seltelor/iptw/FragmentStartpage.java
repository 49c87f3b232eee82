/*
 * Shows the start page as a reorderable grid of shortcut tiles, each a row of the `startpage`
 * table whose `type_rec` code picks its icon, label and action. BuildContent reads the rows in
 * `order_rec` order into StartpageItem objects and hands them to StartpageAdapter. It also wires
 * the grid's drag, drop, long-click and click listeners, and it runs again after every insert,
 * activity result or playlist update. A long click marks the item being dragged and starts edit
 * mode; a drop over the delete area removes the row, and every drop rewrites the order through
 * SaveOrder on a background thread. The options menu adds tiles at order mMaxOrder and hides the
 * entries for one-per-page tile types already present. onCreateView must bind the views before
 * onActivityCreated calls BuildContent.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;

import java.util.ArrayList;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

public class FragmentStartpage extends Fragment
{

    /**
     * Type codes stored in `type_rec`; build and the click listener both switch on them. Only
     * codes 6 and 7 carry a row id in `data` (a playlist id, or a `playlist_items` `_id`). The
     * menu inserts every other code with `data` 0.
     */
    public static final int STARTPAGE_TYPEREC_BOOKMARK = 1;
    public static final int STARTPAGE_TYPEREC_HISTORY = 2;
    public static final int STARTPAGE_TYPEREC_TVSOURCE = 3;
    public static final int STARTPAGE_TYPEREC_MANAGERPLAYLISTS = 4;
    public static final int STARTPAGE_TYPEREC_ADDPLAYLIST = 5;
    public static final int STARTPAGE_TYPEREC_SHOWPLAYLIST = 6;
    public static final int STARTPAGE_TYPEREC_SHOWCHANNEL = 7;
    public static final int STARTPAGE_TYPEREC_REMINDERS = 8;
    public static final int STARTPAGE_TYPEREC_FINDCHANNEL = 9;
    public static final int STARTPAGE_TYPEREC_FINDTVSHOW = 10;

    /**
     * Views bound in onCreateView and used by BuildContent and the grid listeners; they are
     * replaced each time the view is re-created.
     */
    DynamicGridView mGrid;
    LinearLayout mDropArea;
    LinearLayout mDeleteArea;
    TextView mDeleteAreaText;
    TextView mAlertMessage;
    /**
     * Set by the long-click listener and reset to null after every drop; while it is null a drop
     * over the delete area deletes nothing.
     */
    StartpageItem mDraggedItem;
    StartpageAdapter mAdapter;
    /**
     * Held in a field so onDestroyView can unlink it and onAttach can relink it to a new activity
     * while a load is still running.
     */
    PlaylistUpdater mPlaylistUpdater;
    /**
     * One past the `order_rec` of the last row BuildContent read, or 1 when the table is empty, so
     * a new tile sorts after the existing ones; for example, a last order of 4 gives 5.
     */
    int mMaxOrder;
    ServiceConnection sConnection;

    /**
     * One `startpage` row; BuildContent fills `data` with Cursor.getLong, so a NULL column arrives
     * as 0 rather than null.
     */
    public class StartpageItem
    {
        long id;
        int type;
        String name;
        String comment;
        Long data;

        public StartpageItem()
        {

        }
        public StartpageItem(long id, int type, String name, String comment, Long data)
        {
            this.id = id;
            this.type = type;
            this.name = name;
            this.comment = comment;
            this.data = data;
        }
    }

    /**
     * Binds StartpageItem objects to `item_startpage` views for the dynamic grid, using
     * theme-indexed icons from LazyIPTVConstants.
     */
    public class StartpageAdapter extends BaseDynamicGridAdapter
    {
        private Context ctx;
        private int curThemeIndex;
        public StartpageAdapter(Context ctx, ArrayList<StartpageItem> objects, int columnCount)
        {
            super(ctx, objects, columnCount);
            this.ctx = ctx;
            // Read once per adapter, so a theme change shows only when BuildContent builds a new
            // adapter; it indexes the per-theme icon arrays.
            this.curThemeIndex = LazyIPTVApplication.getInstance().GetSettings().Theme;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            StartpageViewHolderView h;
            // Standard view recycling: a fresh view gets a holder stored in its tag, and a
            // recycled view reuses the holder from its tag.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_startpage, null);
                h = new StartpageViewHolderView(convertView);
                convertView.setTag(h);
            }else
            {
                h = (StartpageViewHolderView)convertView.getTag();
            }

            // A recycled view still shows the previous tile, so build must set every child it
            // touches for each type.
            h.build((StartpageItem)getItem(position));

            // Fonts are applied on every bind, including for recycled views.
            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        private class StartpageViewHolderView
        {
            private TextView title;
            private TextView description;
            private ImageView icon;
            private ImageView icon_right;
            private RelativeLayout logoarea;
            private ImageView logo;
            private TextView firstletter;
            private ImageView parentalcontrol;
            private ImageView parentalcontrol_channel;

            private StartpageViewHolderView(View target)
            {
                title = (TextView)target.findViewById(R.id.title);
                description = (TextView)target.findViewById(R.id.desc);
                icon = (ImageView)target.findViewById(R.id.icon);
                icon_right = (ImageView)target.findViewById(R.id.icon_right);
                logoarea = (RelativeLayout)target.findViewById(R.id.logoarea);
                logo = (ImageView)target.findViewById(R.id.logo);
                firstletter = (TextView)target.findViewById(R.id.firstletter);
                parentalcontrol = (ImageView)target.findViewById(R.id.parentalcontrol);
                parentalcontrol_channel = (ImageView)target.findViewById(R.id.parentalcontrol_channel);
            }

            /**
             * Hides both parental-control marks first; each case then sets the logo area, title,
             * description and both icons, so nothing from a recycled tile carries over. A type
             * code that matches no case only gets the hidden marks, and its other views keep
             * whatever they showed before.
             */
            void build(StartpageItem aItem)
            {
                parentalcontrol.setVisibility(View.GONE);
                parentalcontrol_channel.setVisibility(View.GONE);
                switch(aItem.type)
                {
                    case STARTPAGE_TYPEREC_BOOKMARK:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.bookmark);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_bookmarks[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_HISTORY:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.history);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_history[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_TVSOURCE:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.sourcetvprogram);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_tvsources[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_MANAGERPLAYLISTS:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.managerplaylists);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_managerplaylists[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_ADDPLAYLIST:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.new_playlist);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_addplaylist[curThemeIndex]));
                        break;

                    // Playlist tile: the title is the `channels_count` label followed by the
                    // number of `playlist_items` rows for that playlist, with "0" as the default
                    // when the query yields nothing; 12 rows show the label then "12". The icon
                    // goes on the right side.
                    case STARTPAGE_TYPEREC_SHOWPLAYLIST:
                        String channelsCount = getResources().getString(R.string.channels_count) +
                                Utils.GetSQLResultString(LazyIPTVApplication.getInstance().GetDBHelperData().database,
                                        "SELECT count(*) FROM playlist_items WHERE id_playlist=" + aItem.data, "0");
                        logoarea.setVisibility(View.GONE);
                        title.setText(channelsCount);
                        description.setText(LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistName(aItem.data));
                        icon_right.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_showplaylist[curThemeIndex]));
                        icon.setImageDrawable(null);
                        // The playlist lock mark is shown only when the database reports parental
                        // control for this playlist.
                        if(LazyIPTVApplication.getInstance().GetDBHelperData().GetParentalControlPlaylist(aItem.data))
                            parentalcontrol.setVisibility(View.VISIBLE);
                        break;

                    // Channel tile: looks up the playlist item by `_id`. If the row exists, the
                    // title shows its playlist's name, the description shows the channel name, and
                    // ShowLogo fills the logo area from the name, the base channel id and the icon
                    // URL. If the row is missing, the tile shows the `not_define` text and no
                    // logo.
                    case STARTPAGE_TYPEREC_SHOWCHANNEL:
                        String noDefine = getResources().getString(R.string.not_define);
                        String sSQL = "SELECT id_playlist,name,base_id_channel,url_icon FROM playlist_items WHERE _id=" + aItem.data;
                        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(sSQL, null);
                        if(cursor.moveToFirst())
                        {
                            String s = cursor.getString(0);
                            title.setText(LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistName(cursor.getLong(0)));
                            description.setText(cursor.getString(1));

                            logoarea.setVisibility(View.VISIBLE);
                            LazyIPTVApplication.getInstance().ShowLogo(firstletter, logo, cursor.getString(1),
                                    cursor.getString(2), cursor.getString(3));
                            // The channel lock mark comes from the item's own parental-control
                            // flag, which is separate from the playlist-level check above.
                            if(LazyIPTVApplication.getInstance().GetDBHelperData().GetParentalControlPlaylistItem(aItem.data))
                                parentalcontrol_channel.setVisibility(View.VISIBLE);
                        }else
                        {
                            title.setText("");
                            description.setText(R.string.not_define);
                            logoarea.setVisibility(View.GONE);
                        }
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(null);
                        // Closed after both branches, since the cursor is opened whether or not a
                        // row is found.
                        cursor.close();
                        break;

                    case STARTPAGE_TYPEREC_REMINDERS:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.reminders);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_reminders[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_FINDCHANNEL:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.channel_search);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_findchannel[curThemeIndex]));
                        break;

                    case STARTPAGE_TYPEREC_FINDTVSHOW:
                        logoarea.setVisibility(View.GONE);
                        title.setText("");
                        description.setText(R.string.fing_tvshow);
                        icon_right.setImageDrawable(null);
                        icon.setImageDrawable(ctx.getResources().getDrawable(LazyIPTVConstants.icon_startpage_findchannel[curThemeIndex]));
                        break;
                }
            }

        }

    }

    /**
     * Creates the fragment with no arguments; all state comes from the database when the activity
     * is created.
     */
    public static FragmentStartpage newInstance()
    {

        FragmentStartpage f = new FragmentStartpage();

        return f;
    }

    /**
     * Rebuilds the whole grid from the database, replacing the adapter and re-registering all
     * listeners. Callers rely on it to recompute mMaxOrder and to refresh the options menu.
     */
    public void BuildContent()
    {

        ArrayList<StartpageItem> objects = new ArrayList<>();
        SQLiteDatabase db;

        db = LazyIPTVApplication.getInstance().GetDBHelperData().database;
        String sSQL = "SELECT _id,type_rec,name,comment,data,order_rec FROM startpage ORDER BY order_rec";
        Cursor cursor = db.rawQuery(sSQL, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop does
        // not run and the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            StartpageItem item;
            item = new StartpageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
            objects.add(item);
            cursor.moveToNext();
        }
        // Rows are sorted by `order_rec`, so the last row holds the highest order; an empty table
        // makes moveToLast fail and gives 1.
        if(cursor.moveToLast())
            mMaxOrder = cursor.getInt(5) + 1;
        else
            mMaxOrder = 1;

        cursor.close();

        int numColumns = getActivity().getResources().getInteger(R.integer.numThumbsStartpage);
        mAdapter = new StartpageAdapter(getActivity(), objects, numColumns);

        // Must run after mAdapter is assigned; it shows the alert message only when there are no
        // tiles.
        ShowAlert();

        mGrid.setNumColumns(numColumns);
        mGrid.setAdapter(mAdapter);

        mGrid.setOnDropListener(new DynamicGridView.OnDropListener()
        {
            @Override
            public void onActionDrop(int x, int y)
            {

                // The drop panel hides on every drop. The point is shifted by the delete area's
                // top and left offsets before it is tested against that area's global rectangle,
                // the same test onActionMove uses, so the highlighted state and the deletion
                // agree.
                mDropArea.setVisibility(View.GONE);
                Rect rc = new Rect();
                mDeleteArea.getGlobalVisibleRect(rc);
                y = y + rc.top;
                // Deletion needs both the point inside the delete area and an item recorded by the
                // long-click listener.
                if(rc.contains(x+rc.left,y) && (mDraggedItem != null))
                {
                    Utils.ShowToast(R.string.startpage_deleteblock, getActivity());
                    // Removes the row from the table and the item from the adapter, so the grid
                    // updates without a full rebuild.
                    LazyIPTVApplication.getInstance().GetDBHelperData().database.execSQL("DELETE FROM startpage WHERE _id=" + mDraggedItem.id);
                    mAdapter.remove(mDraggedItem);
                    // Re-runs onPrepareOptionsMenu so the add entry for the deleted tile's type
                    // can appear again.
                    getActivity().invalidateOptionsMenu();
                }
                mGrid.stopEditMode();
                // Runs on every drop, deleted or not, because the drag may have reordered the
                // grid.
                SaveOrder();
                mDraggedItem = null;
            }

            @Override
            public void onActionDrag(int x, int y)
            {


            }

            @Override
            public void onActionMove(int x, int y)
            {
                // Uses the same offset test as the drop handler, so the red highlight shows
                // exactly where a drop would delete.
                Rect rc = new Rect();
                mDeleteArea.getGlobalVisibleRect(rc);
                y = y + rc.top;
                if(rc.contains(x+rc.left,y))
                {
                    ShowTextDeleteArea(true);
                }else
                {
                    ShowTextDeleteArea(false);
                }
                mDropArea.setVisibility(View.VISIBLE);
            }
        });

        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Records the pressed item as the deletion candidate, shows the drop panel in its
                // unhighlighted state and starts the grid's drag mode. It returns false, so the
                // long click is not reported as consumed.
                mDraggedItem = (StartpageItem)(((BaseDynamicGridAdapter) mGrid.getAdapter()).getItem(position));
                ShowTextDeleteArea(false);
                mDropArea.setVisibility(View.VISIBLE);
                mGrid.startEditMode();
                return false;
            }
        });
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tile type calls the matching action on the main activity's mode switcher;
                // only playlist and channel tiles pass their stored `data` id.
                StartpageItem item = (StartpageItem)mAdapter.getItem(position);
                ActivityMain.OnModeSwitcherListener modeSwitcherListener = ((ActivityMain)getActivity()).modeSwitcherListener;
                switch(item.type)
                {
                    case STARTPAGE_TYPEREC_BOOKMARK:
                        modeSwitcherListener.OpenBookmarks();
                        break;
                    case STARTPAGE_TYPEREC_HISTORY:
                        modeSwitcherListener.OpenHistory();
                        break;
                    case STARTPAGE_TYPEREC_MANAGERPLAYLISTS:
                        modeSwitcherListener.OpenPlaylistManager();
                        break;
                    case STARTPAGE_TYPEREC_REMINDERS:
                        modeSwitcherListener.OpenReminders();
                        break;
                    case STARTPAGE_TYPEREC_TVSOURCE:
                        modeSwitcherListener.OpenTVProgramSource();
                        break;
                    case STARTPAGE_TYPEREC_ADDPLAYLIST:
                        modeSwitcherListener.NewPlaylist(getActivity());
                        break;
                    case STARTPAGE_TYPEREC_SHOWPLAYLIST:
                        modeSwitcherListener.OpenPlaylist(item.data);
                        break;
                    case STARTPAGE_TYPEREC_FINDCHANNEL:
                        modeSwitcherListener.FindChannels();
                        break;
                    case STARTPAGE_TYPEREC_FINDTVSHOW:
                        modeSwitcherListener.FindTVShow();
                        break;
                    case STARTPAGE_TYPEREC_SHOWCHANNEL:
                        // A channel whose playlist needs no update plays at once from the playlist
                        // source with the default UDP setting. Otherwise a PlaylistUpdater loads
                        // first, and its callback plays the channel only when `aSuccess` is false,
                        // then rebuilds the grid in either case.
                        if(!LazyIPTVApplication.getInstance().GetDBHelperData().needUpdate(item.data))
                        {
                            UtilsPlayer.PlayChannel(getActivity(), LazyIPTVConstants.SOURCE_PLAYLIST, item.data, LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
                        }else
                        {
                            mPlaylistUpdater = new PlaylistUpdater(getActivity(), item.data, new PlaylistUpdater.OnPlaylistItemLoaderListener(){

                                @Override
                                public void AfterLoad(boolean aSuccess, long param)
                                {
                                    if(!aSuccess)
                                    {
                                        UtilsPlayer.PlayChannel(getActivity(), LazyIPTVConstants.SOURCE_PLAYLIST, param, LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
                                    }
                                    BuildContent();
                                }
                            });
                        }
                        break;
                }
                // Runs after every tile click, whatever the type.
                modeSwitcherListener.ClearSelectionDrawer();
            }
        });

        mGrid.setDrawSelectorOnTop(true);

        // Forces onPrepareOptionsMenu to recompute which add entries are hidden for the new tile
        // list.
        getActivity().invalidateOptionsMenu();

    }
    /**
     * Shows or hides the empty-page alert on the calling thread, then writes each tile's adapter
     * position as its `order_rec` on a new thread. Three tiles get orders 0, 1 and 2, so
     * BuildContent later reads them back in the order shown.
     */
    public void SaveOrder()
    {
        ShowAlert();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int i;
                ArrayList al = (ArrayList) mAdapter.getItems();
                SQLiteDatabase db = LazyIPTVApplication.getInstance().GetDBHelperData().database;
                for(i = 0; i < al.size(); i++)
                {
                    db.execSQL("UPDATE startpage SET order_rec=" + i + " WHERE _id=" + ((StartpageItem) al.get(i)).id);
                }

            }
        }).start();

    }

    /**
     * Shows the alert text only when the adapter holds no tiles; mAdapter must already exist.
     */
    public void ShowAlert()
    {
        if(mAdapter.getCount() > 0)
            mAlertMessage.setVisibility(View.GONE);
        else
            mAlertMessage.setVisibility(View.VISIBLE);
    }
    /**
     * While hovering, the text turns opaque red (0xffff0000) with the red delete icon; otherwise
     * it is opaque white with the white icon.
     */
    public void ShowTextDeleteArea(boolean highlight)
    {
        if(highlight)
        {
            mDeleteAreaText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_delete_red, 0, 0, 0);
            mDeleteAreaText.setTextColor(0xffff0000);
        }else
        {
            mDeleteAreaText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_delete_white, 0, 0, 0);
            mDeleteAreaText.setTextColor(0xffffffff);
        }
    }
    /**
     * Inserts a tile row with only type, data and order set; the database assigns `_id`, and
     * `name` and `comment` are not written. Callers pass mMaxOrder and then call BuildContent,
     * which raises mMaxOrder past the new row.
     */
    public void insertIntoDB(int type, Long data, int order)
    {
        ContentValues values = new ContentValues();
        SQLiteDatabase db;

        db = LazyIPTVApplication.getInstance().GetDBHelperData().database;

        values.put("type_rec", type);
        values.put("data", data);
        values.put("order_rec", order);

        db.insert("startpage", null, values);
    }

    /**
     * Sets the action bar title and subtitle, then builds the grid; the views already exist
     * because onCreateView has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setTitle(R.string.app_name);
        ab.setSubtitle(R.string.review);
        BuildContent();
    }

    /**
     * Rebuilds for any request or result code, so tiles reflect whatever the started activity
     * changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        BuildContent();
    }

    /**
     * With a retained instance, a running PlaylistUpdater outlives its activity, so it is pointed
     * at the newly attached one here.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if(mPlaylistUpdater != null)
        {
            mPlaylistUpdater.link(activity);
        }
    }

    /**
     * Without setHasOptionsMenu(true), onCreateOptionsMenu and onPrepareOptionsMenu are not called
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_startpage, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * setRetainInstance(true) keeps fields such as mPlaylistUpdater and mMaxOrder across
     * configuration changes, while the layout and view fields are inflated and bound again each
     * time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setRetainInstance(true);
        View v;
        v = inflater.inflate(R.layout.fragment_startpage, null);
        mGrid = (DynamicGridView)v.findViewById(R.id.grid);
        mDropArea = (LinearLayout)v.findViewById(R.id.panel);
        mDeleteArea = (LinearLayout)v.findViewById(R.id.delete);
        mDeleteAreaText = (TextView)v.findViewById(R.id.deleteText);
        mAlertMessage = (TextView)v.findViewById(R.id.alertMessage);

        FontsHelper.setStylesFont(v);
        // The delete label gets the bold font after the general style pass, so it is not
        // overwritten.
        FontsHelper.setFont(getActivity(), mDeleteAreaText,"fonts/Roboto-Bold.ttf");
        return v;
    }

    /**
     * Detaches the updater from the view being torn down; onAttach links it again if the fragment
     * returns.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(mPlaylistUpdater != null)
        {
            mPlaylistUpdater.unlink();
        }
    }

    /**
     * Each fixed-type entry inserts a tile with data 0 at mMaxOrder and rebuilds. The playlist and
     * channel entries open selection dialogs and insert only from `onSelect`; cancelling inserts
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId())
        {
            case R.id.im_bookmarks:
                insertIntoDB(STARTPAGE_TYPEREC_BOOKMARK, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_history:
                insertIntoDB(STARTPAGE_TYPEREC_HISTORY, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_playlists:
                insertIntoDB(STARTPAGE_TYPEREC_MANAGERPLAYLISTS, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_sourcetv:
                insertIntoDB(STARTPAGE_TYPEREC_TVSOURCE, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_newplaylist:
                insertIntoDB(STARTPAGE_TYPEREC_ADDPLAYLIST, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_reminders:
                insertIntoDB(STARTPAGE_TYPEREC_REMINDERS, 0L, mMaxOrder);
                BuildContent();
                break;
            // Picks a playlist and stores its id as the tile's data.
            case R.id.im_addplaylist:
                UtilsDialogs.SelectPlaylist(getActivity(), getResources().getString(R.string.select_playlist), false,
                        -1L, new UtilsDialogs.OnSelectListener()
                        {
                            @Override
                            public void onCancel()
                            {

                            }
                            @Override
                            public void onSelect(Long param)
                            {
                                insertIntoDB(STARTPAGE_TYPEREC_SHOWPLAYLIST, param, mMaxOrder);
                                BuildContent();
                            }
                        });
                break;
            // Two-step choice: a playlist first, then one of its channels. Only the chosen
            // channel's id is stored; the playlist id serves only to fill the channel dialog.
            case R.id.im_addchannel:
                UtilsDialogs.SelectPlaylist(getActivity(), getResources().getString(R.string.select_playlist), true,
                        -1L, new UtilsDialogs.OnSelectListener()
                {
                    @Override
                    public void onCancel()
                    {

                    }

                    @Override
                    public void onSelect(final Long param)
                    {

                        UtilsDialogs.SelectChannel(getActivity(), getResources().getString(R.string.select_channel), param,
                                new UtilsDialogs.OnSelectListener()
                        {
                            @Override
                            public void onCancel()
                            {

                            }
                            @Override
                            public void onSelect(Long chParam)
                            {
                                insertIntoDB(STARTPAGE_TYPEREC_SHOWCHANNEL, chParam, mMaxOrder);
                                BuildContent();
                            }
                        });
                    }
                });


                break;
            case R.id.im_findchannel:
                insertIntoDB(STARTPAGE_TYPEREC_FINDCHANNEL, 0L, mMaxOrder);
                BuildContent();
                break;
            case R.id.im_findtvshow:
                insertIntoDB(STARTPAGE_TYPEREC_FINDTVSHOW, 0L, mMaxOrder);
                BuildContent();
                break;
            // Entries not handled here go to the default handling, and that result is returned.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

    /**
     * Hides the add entry for each fixed type already on the page, so each of those types can be
     * added only once from the menu. Playlist and channel tiles are not counted, so they can be
     * added more than once.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        ArrayList objects = (ArrayList) mAdapter.getItems();
        boolean historyFound = false;
        boolean bookmarksFound = false;
        boolean playlistsFound = false;
        boolean tvSourceFound = false;
        boolean newPlaylistFound = false;
        boolean remindersFound = false;
        boolean findchanFound = false;
        boolean findtvFound = false;

        for(int i = 0; i < objects.size(); i++)
        {
            // Once a flag is true, the `||` keeps it true for the rest of the loop.
            if(historyFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_HISTORY))
                historyFound = true;
            if(bookmarksFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_BOOKMARK))
                bookmarksFound = true;
            if(playlistsFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_MANAGERPLAYLISTS))
                playlistsFound = true;
            if(tvSourceFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_TVSOURCE))
                tvSourceFound = true;
            if(newPlaylistFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_ADDPLAYLIST))
                newPlaylistFound = true;
            if(remindersFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_REMINDERS))
                remindersFound = true;
            if(findchanFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_FINDCHANNEL))
                findchanFound = true;
            if(findtvFound || (((StartpageItem) objects.get(i)).type == STARTPAGE_TYPEREC_FINDTVSHOW))
                findtvFound = true;
        }

        menu.findItem(R.id.im_history).setVisible(!historyFound);
        menu.findItem(R.id.im_bookmarks).setVisible(!bookmarksFound);
        menu.findItem(R.id.im_playlists).setVisible(!playlistsFound);
        menu.findItem(R.id.im_sourcetv).setVisible(!tvSourceFound);
        menu.findItem(R.id.im_newplaylist).setVisible(!newPlaylistFound);
        menu.findItem(R.id.im_reminders).setVisible(!remindersFound);
        menu.findItem(R.id.im_findchannel).setVisible(!findchanFound);
        menu.findItem(R.id.im_findtvshow).setVisible(!findtvFound);

        // The promo entry is always hidden. Registering its listener with the ads library sits
        // inside the try, so an exception there is printed and the rest of the menu setup still
        // runs.
        try
        {
            MenuItem promoItem = menu.findItem(R.id.im_promo);
            promoItem.setVisible(false);
            AppBrain.getAds().setOfferWallMenuItemClickListener(getActivity(), promoItem);
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onStop()
    {
        super.onStop();

    }


}
