/*
 * Shows each row of a reminders cursor in a list item with the channel name, programme title,
 * formatted start time and a channel logo. `getView` is overridden, so it inflates
 * `item_reminders` itself and reuses recycled rows through a tag-held `ViewHolder` rather than
 * relying on the `from`/`to` mapping.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemindersCursorAdapter extends SimpleCursorAdapter
{
    int theme;
    Context ctx;
    LayoutInflater mInflater;
    Utils.OnAdapterListener onAdapterListener;
    /**
     * Formats `time_start` milliseconds as day.month.two-digit year and 24-hour time, e.g.
     * "05.03.16 20:00".
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");

    public RemindersCursorAdapter(Context context, Fragment item, int layout, Cursor c, String[] from, int[] to, Utils.OnAdapterListener onAdapterListener) {
        super(context, layout, c, from, to, 0);
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = context;
        this.onAdapterListener = onAdapterListener;
    }

    /**
     * Caches the row's child views so recycled rows skip the `findViewById` lookups.
     */
    public final class ViewHolder
    {
        TextView channel;
        ImageView logo;
        TextView firstletter;
        TextView program;
        TextView timestart;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null `convertView` means no recycled row is available; only then is the layout
        // inflated and a holder attached as its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_reminders, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.firstletter = (TextView)convertView.findViewById(R.id.firstletter);
            holder.channel = (TextView) convertView.findViewById(R.id.channel);
            holder.program = (TextView) convertView.findViewById(R.id.program);
            holder.timestart = (TextView)convertView.findViewById(R.id.timestart);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Cursor c = getCursor();
        // The cursor is shared by all rows, so it must be moved to this row before any column is
        // read.
        c.moveToPosition(position);

        String channel = c.getString(c.getColumnIndex("channel"));
        holder.channel.setText(channel);
        holder.program.setText(c.getString(c.getColumnIndex("program")));
        holder.timestart.setText(dateFormatter.format(new Date(c.getLong(c.getColumnIndex("time_start")))));
        //Logo
        LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, channel,c.getString(c.getColumnIndex("base_id_channel")),"");
        // Runs on reused rows too, so fonts are applied each time a row is bound.
        FontsHelper.setStylesFont(convertView);
        return convertView;
    }
}
