/*
 * Shows the bookmark folders and bookmarked playlist items stored in the app database, as a list
 * or as one of two grid layouts. It lets the user browse folders, open groups of items that share
 * a base channel id, filter by name, play, export and edit them. Navigation goes through
 * buildLevel or buildGroupChannel, which query the database, record the current folder and group
 * in fields, and hand a new list to BookmarksAdapter.setList. setList refills the one ArrayList
 * that the adapter and mBookmarkList share, so position lookups in listeners match the rows on
 * screen. onActivityCreated builds the adapter, which must exist before onResume, menu callbacks
 * or key events use it.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltelor.upnp.UPNPPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentBookmarks extends Fragment {

    /**
     * Made visible by refreshAlertMessage only when a list just built has no rows; its text is set
     * once in onCreateView.
     */
    private TextView mAlertMessage;
    /**
     * Codes 1 to 4 equal the literal first column that each branch of the buildLevel query
     * selects. PARENT (0) is only created in code, for the "[ ... ]" row. The filter in buildLevel
     * relies on this order: every code below GROUPED_CHANNEL (parent and folder rows) passes it
     * unfiltered.
     */
    public static final int BOOKMARK_TYPERECORD_PARENT                = 0;
    public static final int BOOKMARK_TYPERECORD_FOLDER                = 1;
    public static final int BOOKMARK_TYPERECORD_GROUPED_CHANNEL       = 2;
    public static final int BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL    = 3;
    public static final int BOOKMARK_TYPERECORD_UNKNOW_CHANNEL        = 4;

    /**
     * Set in onAttach when the host activity implements OnBookmarkListener, otherwise null.
     * buildLevel checks for null before calling it.
     */
    private OnBookmarkListener mOnBookmarkListener;
    /**
     * True from onCreateOptionsMenu until the next onPrepareOptionsMenu. While it is set, the
     * search listeners ignore the query and collapse events that the menu rebuild itself causes.
     */
    private boolean mFlagInvalidateMenu;
    /**
     * Read from the "short_mode" argument. When true, buildLevel queries folders only and shows no
     * channel rows.
     */
    private boolean mShortMode;
    /**
     * The same ArrayList instance the adapter was built with. setList refills it in place, so
     * mBookmarkList.get(position) in the grid long-click listener sees the rows currently shown.
     */
    private ArrayList<BookmarkRecord> mBookmarkList;
    private BookmarksAdapter mBookmarkAdapter;
    private AdapterView.OnItemClickListener mOnBookmarkClick;
    /**
     * True while a group of same-channel items is shown instead of a folder. It decides which
     * builder buildList uses, and it hides search and add-folder in onPrepareOptionsMenu.
     */
    private boolean  mFlagActiveGroupChannel;
    /**
     * Id of the folder being browsed, 0 for the root. buildLevel and buildGroupChannel both
     * overwrite it, and export, add-folder and group-delete act on it.
     */
    private long mCurIDFolder;
    /**
     * Lowercased search text, "" for no filter. Only buildLevel applies it, and only to channel
     * rows.
     */
    private String mFilterStr;
    private GridView mGrid;
    private ListView mList;
    /**
     * One of the LazyIPTVConstants PLAYLISTVIEW values. bindAdapter saves it to preferences and
     * onSaveInstanceState saves it to the bundle.
     */
    private int mModeView;
    /**
     * Base channel id of the open group, or "" while a folder level is shown. buildList passes it
     * back to buildGroupChannel on refresh.
     */
    private String mCurBaseIdChannel;
    private DBHelperData dbHelperData;
    /**
     * Kept so that onAttach can relink it to a new activity and onDestroyView can unlink it while
     * an update is running.
     */
    PlaylistUpdater mPlaylistUpdater;

    /**
     * The fragment must be created here. onCreate reads "short_mode" from getArguments() without a
     * null check, so a fragment built without these arguments fails there.
     */
    public static FragmentBookmarks newInstance(boolean shortMode) {
        FragmentBookmarks fragment = new FragmentBookmarks();
        Bundle args = new Bundle();
        args.putBoolean("short_mode", shortMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows one of mList or mGrid and hides the other. It detaches the adapter from the hidden
     * view and attaches the shared click listener and a mode-specific extra listener to the
     * visible one. It needs the views from onCreateView and an adapter from buildAdapter.
     */
    public void bindAdapter()
    {
        switch (mModeView) {
            case LazyIPTVConstants.PLAYLISTVIEW_LIST:
                mGrid.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                mGrid.setAdapter(null);
                mList.setAdapter(mBookmarkAdapter);
                mList.setOnItemClickListener(mOnBookmarkClick);

                // List rows have a submenu button, so D-pad left and right stand in for taps on
                // the logo and the submenu button of the selected row.
                mList.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // With no row selected there is no row to act on.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && mList.getSelectedView() != null) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    // ListView children cover only the visible rows, so the
                                    // adapter position is turned into a child index. For example,
                                    // with selected position 12 and first visible position 10,
                                    // child 2 is used.
                                    View btn = ((ListView) v).getChildAt(mList.getSelectedItemPosition() - mList.getFirstVisiblePosition()).findViewById(R.id.submenu);
                                    if (btn != null) {
                                        btn.performClick();
                                        return true;
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    // Same index conversion as the right key, but it clicks the
                                    // logo view, which ShowTVProgram may make clickable when the
                                    // ClickableLogo setting is on.
                                    btn = ((ListView) v).getChildAt(mList.getSelectedItemPosition() - mList.getFirstVisiblePosition()).findViewById(R.id.logo);
                                    if (btn != null) {
                                        btn.performClick();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });

                break;
            // Both grid sizes share the setup and differ only in the column count taken from
            // integer resources.
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
                mGrid.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);

                mList.setAdapter(null);
                if (mModeView== LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL)
                    mGrid.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistSmall));
                else
                    mGrid.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistBig));
                mGrid.setAdapter(mBookmarkAdapter);
                mGrid.setOnItemClickListener(mOnBookmarkClick);

                // Grid cells have no submenu button, so a long press opens the same popup menu the
                // list opens from its button.
                mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        DBHelperEPG dbHelperEPG = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();

                        // tvuse is true only when the default programme source has an entry for
                        // the row's base channel at the current time. Folder rows carry "" as base
                        // id.
                        DBHelperEPG.TVProgramItem tviTmp = dbHelperEPG.GetProgramItemByBase(System.currentTimeMillis(), dbHelperEPG.GetDefaultIDTVProgramSource(), mBookmarkList.get(position).mBaseIdChannel, 0);

                        // The popup shows the programme item only when tviTmp is not null,
                        // matching the list, where tvuse is the visibility of the programme text.
                        mBookmarkAdapter.ShowOptionMenu(position, tviTmp != null, view);
                        return true;
                    }
                });

                // Draws the selection highlight above the cell content, so a focused cell stays
                // visible when the cell is opaque.
                mGrid.setDrawSelectorOnTop(true);
                break;
        }

        // Rebuilds the options menu, so onCreateOptionsMenu checks the item that matches the new
        // mModeView.
        getActivity().invalidateOptionsMenu();
        // Stored under "bookmark_modeview", which onCreate reads when there is no saved state. A
        // new fragment opens in the last chosen layout.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("bookmark_modeview", mModeView);
        editor.commit();
    }

    /**
     * Builds the rows for the current folder or group, creates the adapter around that list and
     * the click handler that all modes share, then binds them. onActivityCreated calls it, and the
     * fields set in onCreate must be ready by then.
     */
    public void buildAdapter()
    {
        mBookmarkList = buildList();
        mBookmarkAdapter = new BookmarksAdapter(getActivity(), mBookmarkList, mModeView);

        // Clicks decide by row type: parent goes up, folder goes down, a group opens its items,
        // and any single item plays.
        mOnBookmarkClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,final View view, int position, long id) {
                final BookmarkRecord curItem = mBookmarkAdapter.getItem(position);

                // Any navigation or play clears the filter. As a result, the equals("") test just
                // below is always true, so only mFlagActiveGroupChannel chooses the branch.
                mFilterStr = "";
                switch(curItem.mType) {
                    case BOOKMARK_TYPERECORD_PARENT:
                        // Inside a group, the parent row returns to mCurIDFolder, the folder that
                        // holds the group. In a folder, it goes to the folder's parent via
                        // GetFolderParent.
                        if (mFlagActiveGroupChannel && mFilterStr.equals(""))
                        {
                            mFlagActiveGroupChannel = false;
                            // buildLevel also resets mCurBaseIdChannel to "", which ends the group
                            // state together with the flag cleared above.
                            mBookmarkAdapter.setList(buildLevel(mCurIDFolder));
                        } else
                            mBookmarkAdapter.setList(buildLevel(dbHelperData.GetFolderParent(mCurIDFolder)));
                        getActivity().invalidateOptionsMenu();
                        break;
                    case BOOKMARK_TYPERECORD_FOLDER:
                        getActivity().invalidateOptionsMenu();
                        // curItem.mIDFolder is the folder row's _id here, so buildLevel opens it
                        // and updates the action bar subtitle.
                        mBookmarkAdapter.setList(buildLevel(curItem.mIDFolder));
                        break;
                    case BOOKMARK_TYPERECORD_GROUPED_CHANNEL:
                        // Set before the list is built, so a refresh from buildList stays in the
                        // group. buildGroupChannel records the base id for that refresh.
                        mFlagActiveGroupChannel = true;
                        mBookmarkAdapter.setList(buildGroupChannel(mCurIDFolder, curItem.mBaseIdChannel));
                        break;
                    case BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL:
                    case BOOKMARK_TYPERECORD_UNKNOW_CHANNEL:

                        // For single items, mIDFolder holds the playlist_items _id, not a folder
                        // id. That id goes both to needUpdate and to PlayChannel.
                        if (!LazyIPTVApplication.getInstance().GetDBHelperData().needUpdate(curItem.mIDFolder))
                            UtilsPlayer.PlayChannel(getActivity(), LazyIPTVConstants.SOURCE_BOOKMARKS, curItem.mIDFolder, LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
                        else // Необходимо перед проигрывание обновить плейлист
                            mPlaylistUpdater = new PlaylistUpdater(getActivity(), curItem.mIDFolder, new PlaylistUpdater.OnPlaylistItemLoaderListener() {
                                @Override
                                public void AfterLoad(boolean flagSuccess, long IDPlaylist) {
                                    // The callback plays the id it receives and then rebuilds the
                                    // list, since the update may have changed the stored items.
                                    UtilsPlayer.PlayChannel(getActivity(), LazyIPTVConstants.SOURCE_BOOKMARKS, IDPlaylist, LazyIPTVApplication.getInstance().GetDBHelperData().GetDefaultUDP());
                                    refreshList();
                                }
                            });
                        break;
                }
            }
        };
        bindAdapter();
    }

    /**
     * Lists every bookmarked item in idFolder whose base_id_channel equals baseIDChannel, under a
     * parent row. Each item becomes a NONGROUPED row showing its own playlist name, so the user
     * can pick one source for a channel.
     */
    public ArrayList<BookmarkRecord> buildGroupChannel(long idFolder, String baseIDChannel) {
        mCurIDFolder = idFolder;
        mCurBaseIdChannel = baseIDChannel;
        ArrayList<BookmarkRecord> listBuffer = new ArrayList<BookmarkRecord>();
        // Joins each item to its playlist to get the playlist name. ORDER BY 1 sorts by the item
        // name, and the Java sort below reapplies that after the parent row.
        StringBuffer query = new StringBuffer("SELECT pi.name,pi.url, p.name,pi._id,pi.url_icon,pi.shift, pi.parentalcontrol FROM playlist_items pi, playlists p " +
                                    "WHERE p._id=pi.id_playlist AND id_bookmark_folder=")
                                        .append(idFolder).append(" AND pi.base_id_channel=?").append(" ")
                                        .append(" ORDER BY 1");
        // The parent row stores idFolder, but the click handler uses mCurIDFolder and the group
        // flag, not this value.
        listBuffer.add(new BookmarkRecord(BOOKMARK_TYPERECORD_PARENT, idFolder, "", "[ ... ]", "","","",0, false));
        // The base id is bound as a query argument, so any text stored in the database as a
        // channel id is passed through unchanged.
        Cursor cur = dbHelperData.database.rawQuery(query.toString(), new String[]{baseIDChannel});
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            // Columns map as: 3 item _id into mIDFolder, 0 name, 1 url, 2 playlist name, 4 icon
            // url, 5 shift, and 6 parental flag, where 1 means true.
            listBuffer.add(new BookmarkRecord(
                            BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL,
                            cur.getLong(3),
                            baseIDChannel,
                            cur.getString(0), //name
                            cur.getString(1), //url
                            cur.getString(2), //playlistname
                            cur.getString(4), //logo
                            cur.getInt(5), //shift
                            cur.getInt(6)==1 //parentlcontrol
                            )
            );

            cur.moveToNext();
        }
        cur.close();

        // The parent row is added first, so the size is at least one and this call hides the
        // alert.
        refreshAlertMessage(listBuffer.size()==0);

        // The parent row sorts first and the rest sort by name with String.compareTo, which is
        // case-sensitive: "Zed" sorts before "abc".
        Collections.sort(listBuffer, new Comparator<BookmarkRecord>() {
            @Override
            public int compare(BookmarkRecord lhs, BookmarkRecord rhs) {
                return
                        lhs.mType==BOOKMARK_TYPERECORD_PARENT ? -1 :
                                rhs.mType==BOOKMARK_TYPERECORD_PARENT ? 1 :
                                        lhs.mName.toString().compareTo(rhs.mName.toString());
            }
        });

        return listBuffer;
    }

    /**
     * Builds one folder level. It sets the subtitle and informs the listener of the folder name,
     * records the folder as current, leaves group state, and returns the rows: optional parent
     * row, subfolders, then channel items.
     */
    public ArrayList<BookmarkRecord> buildLevel(long idParentFolder) {
        // Called with the root id 0 as well, so the subtitle shows whatever GetFolderName returns
        // for 0.
        String nameFolder = dbHelperData.GetFolderName(idParentFolder);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(nameFolder);
        if (mOnBookmarkListener!=null)
            mOnBookmarkListener.ChangeFolder(nameFolder);

        // Recorded before the query, so later refreshes, exports and add-folder use this level.
        mCurIDFolder = idParentFolder;
        mCurBaseIdChannel = "";
        ArrayList<BookmarkRecord> listBuffer = new ArrayList<BookmarkRecord>();
        // Eight columns, the same in every branch: 0 type, 1 id or count, 2 name or base id, 3
        // url, 4 playlist name, 5 icon url, 6 shift, 7 parental flag. Folders fill the unused
        // columns with '' and 0.
        StringBuffer query = new StringBuffer("SELECT 1 as type, _id as id_folder, name, '' as url, '' as playlist_name,'',0,0 FROM bookmark_folders WHERE id_parent=").append(idParentFolder);
        // Items come in three kinds: a base id held by more than one item in this folder becomes
        // one type 2 row with count(*) in column 1, a base id held by one item becomes a type 3
        // row with its _id, and items with an empty base id become type 4 rows.
        if (!mShortMode)
            query
                    .append(" UNION ")
                    .append("SELECT 2, count(*), base_id_channel,'','',url_icon,shift,0 FROM playlist_items WHERE id_bookmark_folder=").append(idParentFolder)
                    .append(" AND base_id_channel<>'' ")
                    .append(" GROUP BY base_id_channel HAVING count(*)>1 ")
                    .append(" UNION ")
                    .append("SELECT 3, pi._id, pi.base_id_channel,pi.url, p.name, pi.url_icon,pi.shift,pi.parentalcontrol FROM playlist_items pi, playlists p WHERE p._id=pi.id_playlist AND pi.id_bookmark_folder=").append(idParentFolder)
                    .append(" AND pi.base_id_channel<>'' ")
                    .append(" GROUP BY pi.base_id_channel HAVING count(*)=1 ")
                    .append(" UNION ")
                    .append("SELECT 4, pi._id, pi.name,pi.url,p.name,pi.url_icon,pi.shift,pi.parentalcontrol FROM playlist_items pi, playlists p WHERE p._id=pi.id_playlist AND pi.id_bookmark_folder=").append(idParentFolder)
                    .append(" AND pi.base_id_channel='' ");
        // Sorts by type and then by column 2, but the Java sort below sets the final order.
        query.append(" ORDER BY 1,3");

        // The root level (id 0) has no parent row.
        if (idParentFolder!=0) listBuffer.add(new BookmarkRecord(BOOKMARK_TYPERECORD_PARENT, idParentFolder, "", "[ ... ]", "","","",0, false));

        Cursor cur = dbHelperData.database.rawQuery(query.toString(), null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            String baseID;
            String name;
            // Types 2 and 3 carry a base channel id in column 2, so the shown name comes from the
            // channels helper and the id is kept for programme lookup. Folders and type 4 rows use
            // the stored name and an empty base id.
            if (cur.getInt(0)==2 || cur.getInt(0)==3) {
                name = LazyIPTVApplication.getInstance().GetDBHelperChannels().getNameChannel(cur.getString(2));
                baseID = cur.getString(2);
            } else {
                name = cur.getString(2);
                baseID = "";
            }

            // mFilterStr is already lowercase, so for example filter "news" keeps a channel named
            // "BBC News" ("bbc news" contains it), while folder rows are always kept. Each kept
            // row's playlist name goes through Utils.GetCroppedText with 14.
            if (mFilterStr.equals("") || cur.getInt(0)<BOOKMARK_TYPERECORD_GROUPED_CHANNEL || (!mFilterStr.equals("") && name.toLowerCase().contains(mFilterStr)))
                listBuffer.add(new BookmarkRecord(
                                cur.getInt(0),
                                cur.getLong(1),
                                baseID,
                                name,
                                cur.getString(3), //url
                                Utils.GetCroppedText(cur.getString(4),14), //playlist_name
                                cur.getString(5), //logo
                                cur.getInt(6), //shift
                                cur.getInt(7)==1 //parental
                        ));

            cur.moveToNext();
        }
        cur.close();

        // At any level other than the root, the parent row makes the list non-empty. The alert can
        // therefore only show at the root, when it has no folders and no matching channels.
        refreshAlertMessage(listBuffer.size()==0);

        // Order is: parent row first, then folders, then every channel row by name regardless of
        // type. Names are compared case-sensitively, so resolved channel names sort differently
        // from the SQL order by base id.
        Collections.sort(listBuffer, new Comparator<BookmarkRecord>(){
            @Override
            public int compare(BookmarkRecord lhs, BookmarkRecord rhs) {
                return
                        lhs.mType==BOOKMARK_TYPERECORD_PARENT ?  -1 :
                        rhs.mType==BOOKMARK_TYPERECORD_PARENT ?  1 :
                        lhs.mType==BOOKMARK_TYPERECORD_FOLDER && rhs.mType!=BOOKMARK_TYPERECORD_FOLDER ? -1 :
                        lhs.mType!=BOOKMARK_TYPERECORD_FOLDER && rhs.mType==BOOKMARK_TYPERECORD_FOLDER ? 1 :
                                                                                             lhs.mName.toString().compareTo(rhs.mName.toString());
            }
        });

        return listBuffer;
    }

    /**
     * Rebuilds whatever is currently on screen, the open group or the current folder, from the
     * fields the last build left behind.
     */
    public ArrayList<BookmarkRecord> buildList() {
        ArrayList<BookmarkRecord> newlist;
        if (mFlagActiveGroupChannel)
        {
            newlist = buildGroupChannel(mCurIDFolder, mCurBaseIdChannel);
        }
        else {
            newlist = buildLevel(mCurIDFolder);
        }
        return newlist;
    }

    /**
     * Id of the folder being shown, 0 for the root, or the folder that holds the open group.
     */
    public long getIDFolder()
    {
        return mCurIDFolder;
    }

    /**
     * By this point the activity exists, so the action bar title and the adapter, which need
     * getActivity(), can be set up. The adapter is built here, before onResume calls refreshList.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.bookmark);

        buildAdapter();

    }

    /**
     * Only RESULT_OK continues. Both export paths ask for a format first and then write to the
     * path the file picker returned.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                // Both exports are started in onOptionsItemSelected. The chosen path comes back
                // in the "path" extra.
                case LazyIPTVConstants.RESULT_BOOKMARKS_EXPORTFOLDER:
                    try {
                        // The format index is shifted by one before it goes to the export helper:
                        // picking "m3u" (index 0) gives 1 and "xspf" (index 1) gives 2.
                        UtilsDialogs.ShowListAdapter(getActivity(), getResources().getString(R.string.export_format), new String[]{"m3u","xspf"}, new UtilsDialogs.OnSelectListener() {
                            @Override
                            public void onSelect(Long id) {
                                // Exports mCurIDFolder as it is when the format is picked, which
                                // is the folder shown when the dialog closes.
                                ExportHelper.ExportBookmarkFolder(getActivity(), data.getStringExtra("path"), mCurIDFolder, (int)(id+1));
                                Utils.ShowToast(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.ShowToast(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                    }
                    break;
                case LazyIPTVConstants.RESULT_BOOKMARKS_EXPORTALL:
                    // Same flow as the folder export, but ExportBookmarkAll gets no folder id.
                    try {
                        UtilsDialogs.ShowListAdapter(getActivity(), getResources().getString(R.string.export_format), new String[]{"m3u","xspf"}, new UtilsDialogs.OnSelectListener() {
                            @Override
                            public void onSelect(Long id) {
                                ExportHelper.ExportBookmarkAll(getActivity(), data.getStringExtra("path"),(int)(id+1));
                                Utils.ShowToast(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.ShowToast(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                    }
                    break;
            }
    }

    /**
     * With a retained instance, onAttach runs again for each new activity after a configuration
     * change. The running updater is pointed at the new activity here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (this.mPlaylistUpdater!=null) this.mPlaylistUpdater.link(activity);

        try {
            // The listener is optional. An activity that does not implement OnBookmarkListener
            // leaves it null instead of failing.
            mOnBookmarkListener = (OnBookmarkListener) activity;
        } catch (ClassCastException e) {
            mOnBookmarkListener = null;
        }
    }

    /**
     * Restores navigation state from the bundle, or starts at the root with no filter and the
     * saved layout from preferences. It also reads the short-mode argument and the data helper
     * that the builders use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance.
        mShortMode = getArguments().getBoolean("short_mode");
        dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();

        // Восстанавливаем значения из сохраненных полей
        if (savedInstanceState!=null) {
            mCurIDFolder = savedInstanceState.getLong("id_folder");
            mCurBaseIdChannel  = savedInstanceState.getString("base_id_channel");
            mFilterStr = savedInstanceState.getString("filter_str");
            mFlagActiveGroupChannel = savedInstanceState.getBoolean("flag_ingroup");
            mModeView = savedInstanceState.getInt("modeview");
        } else {
            mCurIDFolder = 0;
            mCurBaseIdChannel = "";
            mFilterStr = "";
            mFlagActiveGroupChannel = false;
            mModeView = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("bookmark_modeview", LazyIPTVConstants.PLAYLISTVIEW_LIST);
        }

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the menu, wires the search view to setFilterStr, checks the current layout item,
     * and restores a non-empty filter into the search view. All of this happens while
     * mFlagInvalidateMenu blocks the search listeners.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmarks, menu);
        // Set first, so that expanding the search item and calling setQuery below do not rebuild
        // the list through setFilterStr. onPrepareOptionsMenu clears it.
        mFlagInvalidateMenu = true;

        MenuItem itemSearch = menu.findItem(R.id.im_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);

        searchView.setQueryHint(getResources().getString(R.string.search_channel));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke rebuilds the current level through setFilterStr.
                if (!mFlagInvalidateMenu) setFilterStr(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!mFlagInvalidateMenu) setFilterStr(query);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(itemSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Closing the search clears the filter. A collapse made by onPrepareOptionsMenu
                // while the flag is still set is ignored.
                if (!mFlagInvalidateMenu) setFilterStr("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });

        // Marks the item for the current layout. Any other mModeView value leaves every layout
        // item as the menu resource defines it.
        switch (mModeView) {
            case LazyIPTVConstants.PLAYLISTVIEW_LIST:
                menu.findItem(R.id.im_modeview_list).setChecked(true);
                break;
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
                menu.findItem(R.id.im_modeview_gridsmall).setChecked(true);
                break;
            case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
                menu.findItem(R.id.im_modeview_gridbig).setChecked(true);
                break;
        }

        // A filter that survived a rebuild or restore is shown again. setQuery with false only
        // fills the text, and clearFocus keeps the keyboard closed.
        if (!mFilterStr.equals(""))
        {
            String oldFilter = new String(mFilterStr);
            itemSearch.expandActionView();
            searchView.setQuery(oldFilter.toString(), false);
            searchView.clearFocus();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout and keeps both the list and the grid. bindAdapter later decides which
     * one is visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment instance and its fields survive configuration changes. Because of this,
        // onCreate does not run again and its saved-state path is only used after the fragment is
        // recreated.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        mList = (ListView)view.findViewById(R.id.list);
        mGrid = (GridView)view.findViewById(R.id.grid);
        mAlertMessage = (TextView) view.findViewById(R.id.alertMessage);
        mAlertMessage.setText(R.string.bookmarks_alert);

        FontsHelper.setStylesFont(view);
        return view;
    }

    /**
     * Detaches the playlist updater from the view being destroyed. onAttach links it again when a
     * new activity arrives.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlaylistUpdater!=null) mPlaylistUpdater.unlink();
    }

    /**
     * Export items start the file picker and finish in onActivityResult. Layout items switch the
     * adapter's row builder and rebind. Add-folder asks for a name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.im_exportall:
                // The picker receives a title and an action label through the "title" and "action"
                // extras, and it returns the chosen path as "path".
                Intent intentExportAll=new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intentExportAll.putExtra("title", getResources().getString(R.string.export_bookmark_all));
                intentExportAll.putExtra("action", getResources().getString(R.string.doit));
                startActivityForResult(intentExportAll, LazyIPTVConstants.RESULT_BOOKMARKS_EXPORTALL);
                break;
            case R.id.im_exportfolder:
                Intent intentExportFolder=new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intentExportFolder.putExtra("title", getResources().getString(R.string.export_bookmark_folder));
                intentExportFolder.putExtra("action", getResources().getString(R.string.doit));
                startActivityForResult(intentExportFolder, LazyIPTVConstants.RESULT_BOOKMARKS_EXPORTFOLDER);
                break;
            case R.id.im_modeview_list:
                // The adapter's mode must change before bindAdapter, because getView chooses the
                // row layout from the adapter's own modeView.
                mModeView =LazyIPTVConstants.PLAYLISTVIEW_LIST;
                mBookmarkAdapter.SetModeView(mModeView);
                bindAdapter();
                break;
            case R.id.im_modeview_gridsmall:
                mModeView =LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL;
                mBookmarkAdapter.SetModeView(mModeView);
                bindAdapter();
                break;
            case R.id.im_modeview_gridbig:
                mModeView =LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG;
                mBookmarkAdapter.SetModeView(mModeView);
                bindAdapter();
                break;
            case R.id.im_addfolder:
                UtilsDialogs.DialogStringResult(getActivity(),"", R.string.folder, R.string.add_folder, R.string.create, new UtilsDialogs.OnDialogInputListener() {
                    @Override
                    public void PositiveClick(String text) {
                        // Whitespace is trimmed, so "  " counts as empty and shows the
                        // incorrect-folder toast instead of creating a folder.
                        text = text.trim();
                        if (!text.equals("")) {
                            // The new folder is created as a child of the current folder, and the
                            // level is rebuilt to show it.
                            dbHelperData.InsertBookmark(text, mCurIDFolder);
                            mBookmarkAdapter.setList(buildLevel(mCurIDFolder));
                        } else
                            Utils.ShowToast(R.string.incorrect_folder, getActivity());
                    }
                    @Override
                    public void NegativeClick() {
                    }
                });
                // falls through: the item is reported as not handled

            default:
                result = false;
        }

        return result;
    }

    /**
     * Runs after each menu rebuild. It hides search and add-folder inside a group and collapses
     * search when no filter is active. It then reopens the search listeners.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSearch = menu.findItem(R.id.im_search);
        MenuItem itemAdd = menu.findItem(R.id.im_addfolder);
        itemSearch.setVisible(!mFlagActiveGroupChannel);
        itemAdd.setVisible(!mFlagActiveGroupChannel);
        // This collapse runs while mFlagInvalidateMenu is still true, so it does not call
        // setFilterStr.
        if (mFilterStr.equals("")) itemSearch.collapseActionView();

        // From here on, search edits by the user reach setFilterStr.
        mFlagInvalidateMenu = false;

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChannelSwitcher.StopChannelSwitcher();

        // Rebuilds the rows from the database on each resume, so changes made elsewhere in the app
        // show up. It depends on the adapter built in onActivityCreated.
        refreshList();
    }

    /**
     * The keys written here are the ones onCreate reads back, and both must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("id_folder", mCurIDFolder);
        outState.putString("base_id_channel", mCurBaseIdChannel);
        outState.putString("filter_str", mFilterStr);
        outState.putBoolean("flag_ingroup", mFlagActiveGroupChannel);
        outState.putInt("modeview", mModeView);
    }

    /**
     * Shows the empty-bookmarks message above the list when show is true and removes it otherwise.
     */
    public void refreshAlertMessage(boolean show)
    {
        if (show) mAlertMessage.setVisibility(View.VISIBLE); else mAlertMessage.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the current folder or group and replaces the adapter contents.
     */
    public void refreshList()
    {
        mBookmarkAdapter.setList(buildList());
        mBookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the text lowercased for the case-insensitive match in buildLevel. It always rebuilds
     * a folder level, even though the search item is hidden inside a group.
     */
    public void setFilterStr(String filterStr) {
        mFilterStr = filterStr.toLowerCase();
        mBookmarkAdapter.setList(buildLevel(mCurIDFolder));
    }
    //
    // Активити может подписаться на событие
    //
    public interface OnBookmarkListener {
        public abstract void ChangeFolder(String NameFolder);
    }

    /**
     * One row of the adapter. The constructor takes the playlist name before the icon url, while
     * the fields declare them the other way round.
     */
    public class BookmarkRecord
    {
        int mType;
        /**
         * Meaning depends on mType: the current folder id for PARENT, the folder _id for FOLDER,
         * the item count for GROUPED_CHANNEL (shown as the count badge), and the playlist_items
         * _id for the two single-item types.
         */
        Long mIDFolder;
        /**
         * Empty for parent, folder and unknown-channel rows. It is the key used for programme
         * lookup and group delete.
         */
        String mBaseIdChannel;
        String mName;
        String mUrl;
        String mUrlIcon;
        String mPlaylistName;
        /**
         * Stored shift value of the item, passed to programme display and lookup. Folder rows
         * carry 0.
         */
        int mShift;
        boolean mParentalControl;

        public BookmarkRecord(int Type, long IDFolder, String BaseIdChannel, String Name, String Url, String PlaylistName, String UrlIcon, int Shift, boolean parentcontrol)
        {
            mType = Type;
            mIDFolder =IDFolder;
            mBaseIdChannel =BaseIdChannel;
            mName = Name;
            mUrl = Url;
            mUrlIcon = UrlIcon;
            mPlaylistName =PlaylistName;
            mShift = Shift;
            mParentalControl = parentcontrol;
        }
    }

    /**
     * Draws BookmarkRecord rows in one of three layouts chosen by modeView and owns the per-row
     * popup menu. Its list is the fragment's mBookmarkList, refilled by setList.
     */
    public class BookmarksAdapter extends ArrayAdapter<BookmarkRecord> {

        ArrayList<BookmarkRecord> mList;
        LayoutInflater mInflater;
        Context ctx;
        long mIdFolder;
        long defaultIDSource;
        DBHelperEPG dbHelperTVProgram;
        /**
         * Replaced in the constructor by the mode the fragment passes in, and changed later only
         * through SetModeView.
         */
        int modeView = 3;
        /**
         * This flag, hasCompetePC and defaultIDSource are read once when the adapter is built, so
         * a settings change takes effect only when a new adapter is made.
         */
        boolean flagClicableLogo;
        boolean hasCompetePC;

        /**
         * Caches the row's child views in the row's tag. Each layout fills only the fields it has:
         * the small grid leaves tvprogram, playlist, multiprogress and submenu null.
         */
        public class ViewHolder {
            TextView name;
            TextView firstletter;
            TextView tvprogram;
            TextView playlist;
            TextView count;
            ImageView logo;
            ImageButton submenu;
            ImageView folder;
            MultiProgress multiprogress;
            ImageView parentcontrol;
        }

        public BookmarksAdapter(Context context, ArrayList<BookmarkRecord> objects, int newModeView) {
            // Resource id 0 is passed because every getView path inflates its own layout.
            super(context, 0, objects);

            ctx = context;
            mList = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mList = objects;
            mIdFolder = 0;
            dbHelperTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
            // The default programme source is looked up once and used for every row this adapter
            // draws.
            defaultIDSource = dbHelperTVProgram.GetDefaultIDTVProgramSource();
            modeView = newModeView;
            flagClicableLogo = LazyIPTVApplication.getInstance().GetSettings().ClickableLogo;
            hasCompetePC = LazyIPTVApplication.getInstance().GetSettings().isCompleteParentalControl();
        }

        /**
         * Changes only the layout choice. The caller must rebind (bindAdapter) so that the views
         * are recreated in the new layout.
         */
        public void SetModeView(int newModeView)
        {
            modeView = newModeView;
        }

        /**
         * Builds a popup anchored to the given view. Only the items that fit the row type are made
         * visible here, so a parent row makes none visible. Each action runs on the row captured
         * when the menu opened.
         */
        public void ShowOptionMenu(int position, boolean tvuse, View anchor){
            final BookmarkRecord curItem = mList.get(position);
            PopupMenu popupMenu  = new PopupMenu(ctx, anchor);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.popup_bookmarks, menu);

            MenuItem menuItemProgram = menu.findItem(R.id.im_tvprogram);
            MenuItem menuItemRename = menu.findItem(R.id.im_folder_rename);
            MenuItem menuItemDeleteFolder = menu.findItem(R.id.im_folder_delete);
            MenuItem menuItemDeleteBookmark = menu.findItem(R.id.im_bookmark_delete);
            MenuItem menuItemDeleteGroup = menu.findItem(R.id.im_group_delete);

            switch (curItem.mType) {
                case BOOKMARK_TYPERECORD_FOLDER:
                    menuItemRename.setVisible(true);
                    menuItemDeleteFolder.setVisible(true);
                    break;
                case BOOKMARK_TYPERECORD_GROUPED_CHANNEL:
                    // The programme item is offered only when tvuse is true and the programme
                    // helper is not locked.
                    if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) menuItemProgram.setVisible(tvuse);
                    menuItemDeleteGroup.setVisible(true);
                    break;
                case BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL:
                    if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) menuItemProgram.setVisible(tvuse);
                    menuItemDeleteBookmark.setVisible(true);
                    // DLNA playback is offered only when PlaylistRecord.isValidForDlna accepts the
                    // item's url.
                    if (PlaylistRecord.isValidForDlna(curItem.mUrl))
                        menu.findItem(R.id.im_dlna).setVisible(true);
                    break;
                case BOOKMARK_TYPERECORD_UNKNOW_CHANNEL:
                    menuItemDeleteBookmark.setVisible(true);
                    if (PlaylistRecord.isValidForDlna(curItem.mUrl))
                        menu.findItem(R.id.im_dlna).setVisible(true);
                    break;
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemid = item.getItemId();
                    switch (itemid) {
                        case R.id.im_dlna:
                            // Hands the item's name, icon and url to a UPNPPlayer with an empty
                            // first string.
                            new UPNPPlayer(getActivity(), "", curItem.mName, curItem.mUrlIcon, curItem.mUrl);
                            break;
                        case R.id.im_tvprogram:
                            // Uses the current default programme source, read again at click time
                            // rather than the adapter's cached one.
                            LazyIPTVApplication.getInstance().ShowTVProgramByBase(LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetDefaultIDTVProgramSource(), curItem.mBaseIdChannel, curItem.mShift);
                            break;
                        case R.id.im_folder_rename:
                            UtilsDialogs.DialogStringResult(getActivity(), curItem.mName, R.string.folder, R.string.rename_folder, R.string.rename, new UtilsDialogs.OnDialogInputListener() {
                                @Override
                                public void PositiveClick(String text) {
                                    // Here the name is not trimmed, so only a completely empty
                                    // string is refused. The new name is bound as a query
                                    // argument.
                                    if (!text.equals("")) {
                                        dbHelperData.database.execSQL("UPDATE bookmark_folders SET name=? WHERE _id=" + curItem.mIDFolder, new Object[]{text});
                                        refreshList();
                                    } else
                                        Utils.ShowToast(R.string.empty_folder, getActivity());
                                }

                                @Override
                                public void NegativeClick() {
                                }
                            });
                            break;
                        case R.id.im_folder_delete:
                            // The folder row is deleted, and every item in it gets
                            // id_bookmark_folder -1, so those items leave the bookmarks.
                            dbHelperData.database.execSQL("DELETE FROM bookmark_folders WHERE _id=" + curItem.mIDFolder);
                            dbHelperData.database.execSQL("UPDATE playlist_items SET id_bookmark_folder=-1 WHERE id_bookmark_folder=" + curItem.mIDFolder);
                            refreshList();
                            break;
                        case R.id.im_bookmark_delete:
                            // For a single item, mIDFolder is the playlist item id, and -1 removes
                            // its bookmark.
                            dbHelperData.SetBookmark(curItem.mIDFolder, -1L);
                            refreshList();
                            break;
                        case R.id.im_group_delete:
                            // This clears the bookmark of every item with this base id in the
                            // current folder, the items that the group row counts.
                            dbHelperData.database.execSQL("UPDATE playlist_items SET id_bookmark_folder=-1 WHERE id_bookmark_folder=? AND base_id_channel=?", new Object[]{mCurIDFolder, curItem.mBaseIdChannel});
                            refreshList();
                            break;
                        case R.id.im_playwith:
                            // The parental check receives the item's flag, and the item plays only
                            // after onPasswordOk.
                            UtilsDialogs.DialogParentalControlCheckPassContent(ctx, curItem.mParentalControl, new UtilsDialogs.OnCheckPasswordListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onPasswordOk() {
                                    // The last argument is false exactly when
                                    // UtilsPlayer.isAceStream accepts the url.
                                    UtilsPlayer.PlayVideoExternalPlayer(ctx, curItem.mUrl, false, !UtilsPlayer.isAceStream(curItem.mUrl));
                                }
                            });
                            break;
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        /**
         * Refills the shared list in place rather than swapping it, so the fragment's
         * mBookmarkList stays in sync. The argument must be a different list object, because
         * clear() would otherwise empty it before addAll.
         */
        public void setList(ArrayList<BookmarkRecord> _adapter)
        {
            mList.clear();
            mList.addAll(_adapter);
            notifyDataSetChanged();
        }

        /**
         * Reads straight from the shared list, which after setList holds the same objects as the
         * base ArrayAdapter's storage.
         */
        @Override
        public BookmarkRecord getItem(int position) {
            return mList.get(position);
        }

        /**
         * Large grid cell: folder icon for parent and folder rows, programme text and progress for
         * channel rows, and a "• " prefixed playlist name for single items.
         */
        public View getViewGridBig(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Views are looked up once per new cell and reused through the tag, so every branch
            // below must set each view it depends on, because a recycled cell keeps the previous
            // row's visibility.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_bookmark_grid_big, parent, false);

                holder = new ViewHolder();
                holder.logo = (ImageView)convertView.findViewById(R.id.logo);
                holder.folder = (ImageView)convertView.findViewById(R.id.folder);
                holder.firstletter = (TextView)convertView.findViewById(R.id.firstletter);
                holder.count = (TextView)convertView.findViewById(R.id.count);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.tvprogram = (TextView)convertView.findViewById(R.id.tvprogram);
                holder.multiprogress = (MultiProgress)convertView.findViewById(R.id.progress);
                holder.parentcontrol = (ImageView)convertView.findViewById(R.id.parentalcontrol);
                holder.playlist = (TextView)convertView.findViewById(R.id.playlist);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BookmarkRecord curItem = getItem(position);
            holder.name.setText(curItem.mName);

            // Parent and folder rows look the same in this layout. Only the list layout tells them
            // apart by the submenu button.
            switch (curItem.mType)
            {
                case BOOKMARK_TYPERECORD_PARENT:
                case BOOKMARK_TYPERECORD_FOLDER:
                    holder.tvprogram.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.VISIBLE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstletter.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.multiprogress.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    break;
                case BOOKMARK_TYPERECORD_GROUPED_CHANNEL:
                    holder.count.setVisibility(View.VISIBLE);
                    // For a group row, mIDFolder holds the item count from the query, so this
                    // badge shows how many bookmarked items share the channel.
                    holder.count.setText(curItem.mIDFolder.toString());
                    holder.folder.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().ShowTVProgram(holder.name, holder.tvprogram, holder.multiprogress, holder.firstletter, holder.logo, curItem.mBaseIdChannel, defaultIDSource, curItem.mName, curItem.mName, curItem.mUrlIcon, curItem.mShift, flagClicableLogo);
                    break;
                case BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL:
                    holder.count.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText("• "+curItem.mPlaylistName);
                    LazyIPTVApplication.getInstance().ShowTVProgram(holder.name, holder.tvprogram, holder.multiprogress, holder.firstletter, holder.logo, curItem.mBaseIdChannel, defaultIDSource, curItem.mName, curItem.mName, curItem.mUrlIcon, curItem.mShift, flagClicableLogo);
                    break;
                case BOOKMARK_TYPERECORD_UNKNOW_CHANNEL:
                    LazyIPTVApplication.getInstance().ShowFirstletterTVProgram(holder.firstletter, holder.logo, curItem.mName);
                    holder.folder.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.tvprogram.setVisibility(View.GONE);
                    holder.multiprogress.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText("• "+curItem.mPlaylistName);
                    break;
            }
            // The lock icon shows only when the item is marked and the complete parental control
            // setting was on when the adapter was built.
            holder.parentcontrol.setVisibility(curItem.mParentalControl&&hasCompetePC ?View.VISIBLE:View.GONE);

            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        /**
         * Small grid cell: only logo or first letter, name, count badge and folder icon. Channels
         * get ShowLogo without programme text.
         */
        public View getViewGridSmall(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_bookmark_grid_small, parent, false);

                // This layout fills only the views it uses, and the switch below touches only
                // those.
                holder = new ViewHolder();
                holder.logo = (ImageView)convertView.findViewById(R.id.logo);
                holder.firstletter = (TextView)convertView.findViewById(R.id.firstletter);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.count = (TextView)convertView.findViewById(R.id.count);
                holder.folder = (ImageView)convertView.findViewById(R.id.folder);
                holder.parentcontrol = (ImageView)convertView.findViewById(R.id.parentalcontrol);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BookmarkRecord curItem = getItem(position);
            holder.name.setText(curItem.mName);

            switch (curItem.mType)
            {
                case BOOKMARK_TYPERECORD_PARENT:
                case BOOKMARK_TYPERECORD_FOLDER:
                    holder.logo.setVisibility(View.GONE);
                    holder.firstletter.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.VISIBLE);
                    break;
                case BOOKMARK_TYPERECORD_GROUPED_CHANNEL:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.VISIBLE);
                    // Same item count as in the large grid, taken from the group row's mIDFolder.
                    holder.count.setText(curItem.mIDFolder.toString());
                    holder.folder.setVisibility(View.GONE);
                    // An empty icon url is passed for groups, because the group query puts the
                    // icon of an arbitrary item from the group into the row.
                    LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, curItem.mName, curItem.mBaseIdChannel, "");
                    break;
                case BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, curItem.mName, curItem.mBaseIdChannel, curItem.mUrlIcon);
                    break;
                case BOOKMARK_TYPERECORD_UNKNOW_CHANNEL:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.folder.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, curItem.mName, curItem.mBaseIdChannel, curItem.mUrlIcon);
                    break;
            }
            holder.parentcontrol.setVisibility(curItem.mParentalControl&&hasCompetePC ? View.VISIBLE : View.GONE);

            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        /**
         * List row: like the large grid, but it has a submenu button that opens the popup, hidden
         * only on the parent row.
         */
        public View getViewList(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_bookmark_list, parent, false);

                holder = new ViewHolder();
                holder.logo = (ImageView)convertView.findViewById(R.id.logo);
                holder.folder = (ImageView)convertView.findViewById(R.id.folder);
                holder.firstletter = (TextView)convertView.findViewById(R.id.firstletter);
                holder.count = (TextView)convertView.findViewById(R.id.count);
                holder.name = (TextView)convertView.findViewById(R.id.title);
                holder.playlist = (TextView)convertView.findViewById(R.id.playlist);
                holder.tvprogram = (TextView)convertView.findViewById(R.id.tvprogram);
                holder.multiprogress = (MultiProgress)convertView.findViewById(R.id.multiprogress);
                holder.submenu = (ImageButton)convertView.findViewById(R.id.submenu);
                holder.parentcontrol = (ImageView)convertView.findViewById(R.id.parentalcontrol);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final BookmarkRecord curItem = getItem(position);
            holder.name.setText(curItem.mName);

            // Each case sets the visibility of the views its layout needs, because recycled rows
            // arrive with the previous row's settings.
            switch (curItem.mType)
            {
                // The parent row hides the submenu, so it has no popup. Folder rows show it for
                // rename and delete.
                case BOOKMARK_TYPERECORD_PARENT:
                    holder.tvprogram.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstletter.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.VISIBLE);
                    holder.multiprogress.setVisibility(View.GONE);
                    break;
                case BOOKMARK_TYPERECORD_FOLDER:
                    holder.tvprogram.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstletter.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folder.setVisibility(View.VISIBLE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    holder.multiprogress.setVisibility(View.GONE);
                    break;
                case BOOKMARK_TYPERECORD_GROUPED_CHANNEL:
                    holder.count.setVisibility(View.VISIBLE);
                    holder.count.setText(curItem.mIDFolder.toString());
                    holder.playlist.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    holder.folder.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().ShowTVProgram(holder.name, holder.tvprogram, holder.multiprogress, holder.firstletter, holder.logo, curItem.mBaseIdChannel, defaultIDSource, curItem.mName, curItem.mName, curItem.mUrlIcon, curItem.mShift, flagClicableLogo);
                    break;
                case BOOKMARK_TYPERECORD_NONGROUPED_CHANNEL:
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText(curItem.mPlaylistName);
                    holder.count.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    holder.folder.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().ShowTVProgram(holder.name, holder.tvprogram, holder.multiprogress, holder.firstletter, holder.logo, curItem.mBaseIdChannel, defaultIDSource, curItem.mName, curItem.mName, curItem.mUrlIcon, curItem.mShift, flagClicableLogo);
                    break;
                case BOOKMARK_TYPERECORD_UNKNOW_CHANNEL:
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText(curItem.mPlaylistName);
                    LazyIPTVApplication.getInstance().ShowFirstletterTVProgram(holder.firstletter, holder.logo, curItem.mName);
                    holder.folder.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.tvprogram.setVisibility(View.GONE);
                    holder.multiprogress.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    break;
            }
            holder.parentcontrol.setVisibility(curItem.mParentalControl&&hasCompetePC ? View.VISIBLE : View.GONE);

            // The click listener is set again on each bind, because a recycled row may now show a
            // different position. It reads the programme visibility at click time to decide tvuse.
            final ViewHolder finalHolder = holder;
            holder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowOptionMenu(position, finalHolder.tvprogram.getVisibility()==View.VISIBLE, finalHolder.submenu);
                }
            });

            FontsHelper.setStylesFont(convertView);
            return convertView;
        }

        /**
         * Chooses the row builder from modeView. Rows of different layouts share the same
         * recycling pool, which is why bindAdapter reattaches the adapter after a mode change.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (modeView)
            {
                case LazyIPTVConstants.PLAYLISTVIEW_GRID_SMALL:
                    return getViewGridSmall(position, convertView, parent);
                case LazyIPTVConstants.PLAYLISTVIEW_GRID_BIG:
                    return getViewGridBig(position, convertView, parent);
                case LazyIPTVConstants.PLAYLISTVIEW_LIST:
                    return getViewList(position, convertView, parent);
            }
            return convertView;
        }
    }
}
