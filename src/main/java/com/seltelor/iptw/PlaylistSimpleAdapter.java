/*
 * Adapts a list of PlaylistRecord entries to channel rows. For each row, the application's
 * ShowTVProgram fills the name, program text, progress, first letter and logo. The adapter itself
 * adds optional numbering, filters icon URLs and marks the row whose record id matches the
 * selected id. The program source id is read once in the constructor, so every row uses the same
 * source.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistSimpleAdapter extends ArrayAdapter<PlaylistRecord> {
    Context ctx;
    LayoutInflater mInflater;
    DBHelperData dbHelperData;
    DBHelperEPG dbHelperTVProgram;
    int mResourceItem;
    boolean mFlagUseExternalIcon;
    boolean mFlagChannelNumbering;
    boolean mFlagClicableLogo;
    int tmpData;
    /**
     * The default program source at construction; later changes to the default are not seen by
     * this adapter.
     */
    long mIdTVProgramSource;
    long mIdSelected;

    public class ViewHolder {
        ImageView logo;
        TextView firstletter;
        TextView name;
        TextView tvprogram;
        MultiProgress progress;
        ImageView selected;
    }

    public PlaylistSimpleAdapter(Context context, int resourceItem, ArrayList<PlaylistRecord> itemList,
                                 boolean aFlagUseExternalIcon, boolean aFlagChannelNumbering, boolean aFlagClicableLogo, long idSelected) {
        super(context, resourceItem, itemList);
        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceItem = resourceItem;
        dbHelperTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();
        mFlagUseExternalIcon = aFlagUseExternalIcon;
        mFlagChannelNumbering = aFlagChannelNumbering;
        mIdTVProgramSource = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetDefaultIDTVProgramSource();
        mFlagClicableLogo = aFlagClicableLogo;
        mIdSelected = idSelected;
    }

    /**
     * With external icons off, an icon URL starting with "http" becomes "" and other values pass
     * through. For example, "logo.png" is kept and "http..." is dropped.
     */
    public String GetExternalIcon(String aChannelURL) {
        if (mFlagUseExternalIcon) {
            return (aChannelURL);
        } else {
            if (aChannelURL.startsWith("http")) {
                return ("");
            } else {
                return (aChannelURL);
            }
        }
    }
    /**
     * Numbering is 1-based: position 0 with "News" gives "1. News".
     */
    public String GetTitleIcon(String aChannelName, int aPosition) {
        if (mFlagChannelNumbering) {
            aPosition++;
            return (aPosition + ". " + aChannelName);
        } else {
            return (aChannelName);
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item;
        ViewHolder holder;
        PlaylistRecord playlistRecord;
        // A new row is inflated from mResourceItem and its views are cached in a holder; a
        // recycled row's holder comes from its tag.
        if (convertView == null) {
            item = mInflater.inflate(mResourceItem, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) item.findViewById(R.id.logo);
            holder.firstletter = (TextView) item.findViewById(R.id.firstletter);
            holder.name = (TextView) item.findViewById(R.id.name);
            holder.tvprogram = (TextView) item.findViewById(R.id.tvprogram);
            holder.progress = (MultiProgress) item.findViewById(R.id.progress);
            holder.selected = (ImageView) item.findViewById(R.id.selected);
            item.setTag(holder);
        } else {
            item = convertView;
            holder = (ViewHolder) item.getTag();
        }
        playlistRecord = getItem(position);
        LazyIPTVApplication.getInstance().
                ShowTVProgram(holder.name, holder.tvprogram, holder.progress, holder.firstletter, holder.logo,
                        playlistRecord.mBaseIDChannel, mIdTVProgramSource, playlistRecord.mName,
                        GetTitleIcon(playlistRecord.mName, position), GetExternalIcon(playlistRecord.mUrlIcon),
                        playlistRecord.mTvgShift, mFlagClicableLogo);
        // The mark shows only when the record's mID equals mIdSelected; an id that matches no
        // record leaves every mark hidden.
        holder.selected.setVisibility(playlistRecord.mID == mIdSelected ? View.VISIBLE : View.GONE);
        FontsHelper.setStylesFont(item);
        return item;
    }
}
