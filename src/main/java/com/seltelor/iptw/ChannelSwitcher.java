/*
 * Runs as a started service that floats a channel list over other apps so the user can change
 * channels without leaving the player. onStartCommand reads the playlist and item ids from the
 * intent; a new playlist id rebuilds the overlay through GetView and adds it to the WindowManager,
 * while the same id only moves the highlighted item. Switch opens or collapses the list container
 * and swaps the window flags, so the overlay is focusable only while the list is open. Two timers
 * on handlerWindow drive the idle behaviour: hideWindow collapses an open list after DELAY_WINDOW
 * when the autohide setting is on, and hideButton later dims the toggle button.
 */
package com.seltelor.iptw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChannelSwitcher extends Service {

    /**
     * Loaded in GetView; the item click handler indexes this playlist's list by row position, so
     * the adapter must be built on the same list.
     */
    Playlist mPlaylist;
    PlaylistSimpleAdapter mSwitcherAdapter;

    /**
     * Starts at -1 in onCreate, so the first start with an id of 0 or more always builds the
     * overlay.
     */
    long mIdPlaylist;
    long mIdUdp;
    long mIdPlaylistItem;
    int mTypeSourcePlaylist;

    WindowManager mWindowManager;
    RelativeLayout mBaseView;
    RelativeLayout mContainer;
    ImageButton mSwitcherButton;
    Animation mAnimanionOn;

    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * service.
     */
    Handler handlerWindow = new Handler();

    /**
     * Both delays are in milliseconds: the open list waits 12 s before autohide, and the button
     * waits 8 s more before dimming.
     */
    public static final int DELAY_WINDOW = 12000;
    public static final int DELAY_SWITCHER = 8000;

    /**
     * Acts only when autohide is enabled and the list is actually open; after collapsing it, the
     * button dimming is queued.
     */
    Runnable hideWindow = new Runnable() {
        @Override
        public void run() {
            if (LazyIPTVApplication.getInstance().GetSettings().ChannelSwitcherAutohide
                    && mContainer != null
                    && mContainer.getVisibility()==View.VISIBLE ) {
                Switch();
                handlerWindow.postDelayed(hideButton, DELAY_SWITCHER);
            }
        }
    };

    /**
     * Dims the toggle button to 20% opacity through AlphaSwitcher(true).
     */
    Runnable hideButton = new Runnable() {
        @Override
        public void run() {
            AlphaSwitcher(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
        mIdPlaylist = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RemoveView();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Kept in a local so it can be compared with the playlist already shown before
            // mIdPlaylist is overwritten; a missing extra gives -1.
            long tmpIDPlaylist = intent.getLongExtra("id_playlist", -1);
            mIdUdp = intent.getLongExtra("id_udp", -1);
            mTypeSourcePlaylist = intent.getIntExtra("typesourceplaylist", -1);
            mIdPlaylistItem = intent.getLongExtra("id_playlistitem", -1);

            // A missing or negative playlist id stops the service instead of showing anything.
            if (tmpIDPlaylist>=0) {

                if (mIdPlaylist != tmpIDPlaylist) {
                    mIdPlaylist = tmpIDPlaylist;
                    // Removing first keeps at most one overlay view attached per service.
                    RemoveView();
                    // While collapsed the window is not focusable, so keys go to the app below;
                    // not-touch-modal passes outside touches through, and watch-outside delivers
                    // ACTION_OUTSIDE to onTouchEvent.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    params.gravity=Gravity.TOP|Gravity.LEFT;

                    mBaseView = GetView();

                    mWindowManager.addView(mBaseView, params);
                    // Shows the button at full opacity; if the inflated container starts out
                    // hidden, this also starts the dimming timer.
                    AlphaSwitcher(false);
                } else {
                    // Same playlist as before: only the highlighted item changes and the list
                    // redraws, keeping the existing window and scroll state.
                    if (mSwitcherAdapter != null) {
                        mSwitcherAdapter.mIdSelected = mIdPlaylistItem;
                        mSwitcherAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                stopSelf();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            stopSelf(startId);
        }
        return START_STICKY;
    }

    /**
     * true dims to 0.2; false restores full opacity and, if the list is hidden, restarts the
     * dimming countdown, removing the pending one first so only one is queued.
     */
    void AlphaSwitcher(boolean AnableAlpha) {
        if (mSwitcherButton != null) {
            if (AnableAlpha) {
                mSwitcherButton.setAlpha(0.2f);
            } else {
                mSwitcherButton.setAlpha(1f);
                if (mContainer.getVisibility()==View.GONE) {
                    handlerWindow.removeCallbacks(hideButton);
                    handlerWindow.postDelayed(hideButton, DELAY_SWITCHER);
                }
            }
        }
    }

    /**
     * Cancelling hideWindow first means every toggle restarts the autohide countdown rather than
     * leaving an old one pending.
     */
    void Switch() {
        handlerWindow.removeCallbacks(hideWindow);
        if (mContainer != null) {

            if (mContainer.getVisibility()== View.GONE) {
                mContainer.setVisibility(View.VISIBLE);

                    // Opening drops FLAG_NOT_FOCUSABLE so the window can receive the Back key
                    // handled in dispatchKeyEvent.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                params.gravity=Gravity.TOP|Gravity.LEFT;
                mWindowManager.updateViewLayout(mBaseView, params);

                // The open list gets a fresh 12 s autohide, and dimming is cancelled while it is
                // visible.
                handlerWindow.postDelayed(hideWindow, DELAY_WINDOW);
                handlerWindow.removeCallbacks(hideButton);
            } else {
                mContainer.setVisibility(View.GONE);
                    // Collapsing restores FLAG_NOT_FOCUSABLE so key input returns to the app
                    // underneath.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                params.gravity=Gravity.TOP|Gravity.LEFT;
                mWindowManager.updateViewLayout(mBaseView, params);
            }
            // Runs after either branch; on collapse the container is GONE, so this also starts the
            // 8 s dimming timer.
            AlphaSwitcher(false);
        }
    }

    /**
     * Does nothing when no overlay exists; clearing mBaseView lets onDestroy and a playlist change
     * both call this without removing the same view twice.
     */
    void RemoveView() {
        if (mBaseView!=null) {
            handlerWindow.removeCallbacks(hideWindow);
            final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.removeView(mBaseView);
            mBaseView = null;
        }
    }

    /**
     * Builds the playlist, its adapter and the inflated layout, and stores mContainer and
     * mSwitcherButton, which Switch and AlphaSwitcher read later; the result is wrapped in a
     * RelativeLayout that intercepts Back and outside touches.
     */
    private RelativeLayout GetView() {
        mPlaylist = new Playlist(mTypeSourcePlaylist, mIdPlaylist);
        mSwitcherAdapter = new PlaylistSimpleAdapter(LazyIPTVApplication.getInstance().getApplicationContext(), R.layout.item_channel_switcher, mPlaylist.getPlaylist(), true, true, false, mIdPlaylistItem);

        LayoutInflater layout = (LayoutInflater) LazyIPTVApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout.inflate(R.layout.channel_switcher, null);

        ListView mList = (ListView)view.findViewById(R.id.list);
        ImageButton mButtonClose = (ImageButton)view.findViewById(R.id.close);
        mContainer = (RelativeLayout)view.findViewById(R.id.container);
        mSwitcherButton = (ImageButton)view.findViewById(R.id.switcher);
        TextView mTitleTextView = (TextView)view.findViewById(R.id.title);
        // Bookmarks and history use fixed titles; any other source shows the playlist's name
        // looked up by mIdPlaylist.
        switch (mTypeSourcePlaylist) {
            case LazyIPTVConstants.SOURCE_BOOKMARKS: {
                mTitleTextView.setText(R.string.bookmark);
                break;
            }
            case LazyIPTVConstants.SOURCE_HISTORY: {
                mTitleTextView.setText(R.string.history);
                break;
            }
            default: {
                mTitleTextView.setText(LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistName(mIdPlaylist));
            }
        }
        TextView mSubTitleTextView = (TextView)view.findViewById(R.id.subtitle);
        // The label and item count are concatenated directly, e.g. 42 items gives the label
        // followed by "42".
        mSubTitleTextView.setText(getResources().getString(R.string.channels_count) + mPlaylist.getPlaylist().size());


        //Adapter
        mList.setAdapter(mSwitcherAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position maps straight to the playlist index because the adapter was
                // built from mPlaylist.getPlaylist().
                long tmpid = mPlaylist.getPlaylist().get(position).mID;
                mIdPlaylistItem = tmpid;
                // Starts playback of the chosen item, then collapses the list.
                UtilsPlayer.PlayChannel(LazyIPTVApplication.getInstance().getApplicationContext(), mTypeSourcePlaylist, tmpid, mIdUdp);
                Switch();
            }
        });
        // Scrolls the list to the item that is currently playing.
        mList.setSelection(mPlaylist.getIndexId(mIdPlaylistItem));
        mSwitcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch();
            }
        });
        // Every touch on the list restarts the 12 s autohide; returning false leaves scrolling and
        // clicks to the ListView.
        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handlerWindow.removeCallbacks(hideWindow);
                handlerWindow.postDelayed(hideWindow, DELAY_WINDOW);
                return false;
            }
        });
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service leads to onDestroy, which removes the overlay.
                stopSelf();
            }
        });

        RelativeLayout baseLayout = new RelativeLayout(ChannelSwitcher.this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean result = false;
                // Only Back is consumed, and only while the list is open; other keys return false.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK: {
                        if (mContainer.getVisibility()==View.VISIBLE) {
                            Switch();
                            result = true;
                        }
                        break;
                    }
                }
                return result;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean result = false;
                // Closes the open list when the touch lands outside the window or right of the
                // panel width, on the transparent part of the window.
                if (mContainer.getVisibility()==View.VISIBLE && (event.getAction()==MotionEvent.ACTION_OUTSIDE || event.getX()>getResources().getDimensionPixelSize(R.dimen.channelSwitcherWidth))) {
                    Switch();
                    result = true;
                }
                return result;
            }
        };
        FontsHelper.setStylesFont(view);
        baseLayout.addView(view);
        return baseLayout;
    }

    /**
     * Without overlay permission this returns without starting anything; the extra keys must match
     * those read in onStartCommand.
     */
    public static void StartChannelSwitcher(int typeSourcePlaylist, Long idPlaylist, long id_udp, long id_playlistItem) {
        Context context = LazyIPTVApplication.getInstance().getApplicationContext();
        if (UtilsPlayer.hasPermissionOverlay(context))
            context.startService(new Intent(context, ChannelSwitcher.class).putExtra("id_playlist", idPlaylist).putExtra("typesourceplaylist", typeSourcePlaylist).putExtra("id_udp", id_udp).putExtra("id_playlistitem", id_playlistItem));
    }
    public static void StopChannelSwitcher() {
        Context context = LazyIPTVApplication.getInstance().getApplicationContext();
        context.stopService(new Intent(context, ChannelSwitcher.class));
    }
}
