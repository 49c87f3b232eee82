/*
 * Binds one channel's programme rows from a cursor, showing start time, title, description,
 * category and a reminder icon. Views are recycled through a ViewHolder stored as the row tag, and
 * the cursor is moved to the requested position on each bind. A row whose time span contains the
 * current time gets the theme colour as background. The reminder icon appears when the reminder
 * map has a key equal to the programme's start time.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class EPGChannelCursorAdapter extends SimpleCursorAdapter {
    public static final class ViewHolder {
        TextView time,title,category,desc;
        ImageView reminder;
    }
    LayoutInflater mInflater;
    /**
     * Keyed by programme start time in the same units as the time_start column; only the keys are
     * read here.
     */
    HashMap<Long,Long> reminderlist;

    public EPGChannelCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,HashMap<Long,Long> reminderList) {
        super(context, layout, c, from, to, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reminderlist=reminderList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its child views once and keeps them in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tvprogram_channel, parent, false);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.category = (TextView) convertView.findViewById(R.id.category);
            holder.desc = (TextView) convertView.findViewById(R.id.description);
            holder.reminder = (ImageView)convertView.findViewById(R.id.reminter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Cursor c = getCursor();
        c.moveToPosition(position);
        long timestart = c.getLong(c.getColumnIndex("time_start"));
        long timeend = c.getLong(c.getColumnIndex("time_end"));
        holder.time.setText(dateFormatter.format(new Date(timestart)));
        holder.title.setText(c.getString(c.getColumnIndex("title")));
        Utils.setTextAndVisibility(holder.desc,c.getString(c.getColumnIndex("desc")));
        Utils.setTextAndVisibility(holder.category,c.getString(c.getColumnIndex("category")));
        long trcurrent = System.currentTimeMillis();
        // Both bounds are strict, so a programme starting exactly now is not highlighted; e.g.
        // start 1000, end 2000: now 1000 gives no highlight, now 1500 does.
        if (trcurrent > timestart && trcurrent<timeend){
            convertView.setBackgroundColor(LazyIPTVConstants.color_selector[LazyIPTVApplication.getInstance().GetSettings().Theme]);
        }
        else convertView.setBackgroundColor(0xFFFFFF);
        holder.reminder.setVisibility(reminderlist.containsKey(timestart)?View.VISIBLE:View.GONE);
        FontsHelper.setStylesFont(convertView);
        return convertView;
    }
    /**
     * Formats start times as 24-hour hours and minutes in the default time zone.
     */
    static SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
}
