/*
 * Binds the programme guide's channel list from a cursor, one row per channel. Rows are recycled
 * with a ViewHolder kept in the view tag. All row content (name, current programme, progress bar,
 * first letter and logo) is filled by one call to the application's ShowTVProgram, using the
 * cursor's name, base_id_channel, id_source and icon columns.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class EPGListCursorAdapter extends SimpleCursorAdapter {
    DBHelperEPG dbHelperTVProgram;
    DBHelperChannels dbHelperChannels;
    Context ctx;

    public static final class ViewHolder {
        ImageView logo;
        TextView name,tvprogram,firstletter;
        MultiProgress progress;
    }
    LayoutInflater mInflater;

    public EPGListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dbHelperTVProgram=LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        dbHelperChannels=LazyIPTVApplication.getInstance().GetDBHelperChannels();
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row looks up its five child views once and stores them in the tag; recycled rows
        // read the holder back.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tvprogram_list, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.tvprogram = (TextView) convertView.findViewById(R.id.tvprogram);
            holder.firstletter = (TextView) convertView.findViewById(R.id.firstletter);
            holder.progress = (MultiProgress) convertView.findViewById(R.id.multiprogress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Cursor c = getCursor();
        // The cursor is shared by all rows, so it must be moved before each read, or a row would
        // show another channel's data.
        c.moveToPosition(position);
        String name=c.getString(c.getColumnIndex("name"));
        // The channel name is passed twice, and the trailing 0 and false are the same for every
        // row.
        LazyIPTVApplication.getInstance().ShowTVProgram(holder.name,holder.tvprogram,holder.progress,holder.firstletter,holder.logo,
                c.getString(c.getColumnIndex("base_id_channel")),
                c.getLong(c.getColumnIndex("id_source")),name,name,
                c.getString(c.getColumnIndex("icon")),0,false);
        FontsHelper.setStylesFont(convertView);
        return convertView;
    }

}
