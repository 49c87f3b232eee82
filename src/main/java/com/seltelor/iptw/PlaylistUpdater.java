/*
 * Reloads the playlist that contains a given item, with a cancellable spinner, and reports which
 * item id now belongs to the same channel. The constructor reads the item's channel name and
 * starts loading at once. The Playlist callbacks show the dialog before the load and hide it
 * after. unlink dismisses the dialog, for example when an activity goes away, and link attaches a
 * new activity and shows the dialog again if the load is still running.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PlaylistUpdater {

    Playlist.OnLoadPlaylist mOnLoadPlaylist;
    Context mContext;
    Playlist mPlaylist;
    long mIDPlaylistItem;
    OnPlaylistItemLoaderListener mOnPlaylistItemLoaderListener;
    ProgressDialog mProgressDialog;
    private String mChannelName;


    public interface OnPlaylistItemLoaderListener {
        void AfterLoad(boolean areThereData, long aIdPlaylistItem);
    }

    public PlaylistUpdater(Context ctx, long idPlaylistItem, OnPlaylistItemLoaderListener aOnPlaylistItemLoaderListener) {
        mContext = ctx;
        mIDPlaylistItem = idPlaylistItem;
        mOnPlaylistItemLoaderListener = aOnPlaylistItemLoaderListener;
        // Lower-cased here and later passed to getIndexChannelName to find the reloaded item.
        mChannelName = LazyIPTVApplication.getInstance().GetDBHelperData().GetPlaylistChannelName(mIDPlaylistItem).toLowerCase();
        startLoader();
    }

    public Context getContext() {
        return (mContext);
    }

    /**
     * Can be called repeatedly; mProgressDialog is set to null so that showDialog or link can
     * create a new one.
     */
    public void hideDialog() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    /**
     * Relies on mPlaylist, which the constructor always creates through startLoader.
     */
    public void link(Activity activity) {
        mContext = activity;
        if (mPlaylist.isLoading()) showDialog();
    }

    public void showDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.update_playlist_link));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog also stops a load that is still running.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if ((mPlaylist != null) && (mPlaylist.isLoading())) {
                    mPlaylist.cancelCurrentTask();
                }
            }
        });
        mProgressDialog.show();
    }

    public void startLoader() {
        mOnLoadPlaylist = new Playlist.OnLoadPlaylist() {

            @Override
            public void BeforeLoad() {
                showDialog();
            }

            @Override
            public void AfterLoadFromFile(boolean areThereData) {
                hideDialog();
            }

            @Override
            public void AfterLoadFromDB() {
                hideDialog();
            }

            @Override
            public void AfterLoadFromUrl(boolean areThereData) {
                // The listener is called only when areThereData is false. The playlist is then
                // saved, and the item with the same channel name is looked up. If none is found
                // (pos -1), the original item id is reported.
                if (!areThereData) {
                    if (mPlaylist != null) mPlaylist.save();
                    int pos = mPlaylist.getIndexChannelName(mChannelName);
                    if (pos > -1) {
                        mOnPlaylistItemLoaderListener.AfterLoad(areThereData, mPlaylist.getPlaylist().get(pos).mID);
                    } else {
                        mOnPlaylistItemLoaderListener.AfterLoad(areThereData, mIDPlaylistItem);
                    }
                }
                hideDialog();
            }
        };
        // The playlist is found from the item's id. Creating the Playlist with this callback
        // starts the loading sequence that drives the dialog.
        mPlaylist = new Playlist(LazyIPTVApplication.getInstance().GetDBHelperData().GetIDPlaylist(mIDPlaylistItem), Long.valueOf(0), "", 0, true, mOnLoadPlaylist);
    }

    public void unlink() {
        hideDialog();
    }
}
