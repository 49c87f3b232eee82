/*
 * Turns FileBrowserItem rows into views of the filebrowser_item layout, reusing recycled rows
 * through a ViewHolder kept in the view's tag. Each row shows the icon if one is set, the title or
 * else the filename, and the info text, with navigation entries and directories in bold.
 */
package com.seltelor.filebrowser;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltelor.iptw.R;

import java.util.ArrayList;

public class FileBrowserArrayAdapter extends ArrayAdapter<FileBrowser.FileBrowserItem> {

    Context mContext;
    LayoutInflater mInflater;

    public FileBrowserArrayAdapter(Context context, ArrayList<FileBrowser.FileBrowserItem> files) {
        // Resource id 0 is never used because getView() inflates its own layout; the given list
        // backs the adapter.
        super(context, 0, files);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        FileBrowser.FileBrowserItem file = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filebrowser_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.filename = (TextView) convertView.findViewById(R.id.filename);
            holder.info = (TextView) convertView.findViewById(R.id.info);
            convertView.setTag(holder);

        } else {
            // A recycled row already carries its holder, so the lookups by id are skipped.
            holder = (ViewHolder) convertView.getTag();
        }

        if (file.getIconRes() != null) {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(file.getIconRes()));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Items without an icon, such as files when no file icon is set, hide the image
            // entirely instead of keeping an empty slot.
            holder.icon.setVisibility(View.GONE);
        }

        String s = file.getTitle();
        // Subdirectories and files have no title, so their name is shown; the "." and ".." rows
        // also fall back to the filename.
        holder.filename.setText(TextUtils.isEmpty(s) ? file.getFilename() : s);
        s = file.getInfo();
        holder.info.setText(TextUtils.isEmpty(s) ? "" : s);

        // формат текста ячейки
        switch (file.getType()) {
            // The typeface is set in every branch because a recycled row may still be bold from an
            // earlier directory row.
            case FileBrowser.TYPE_FILE_ROOT:
            case FileBrowser.TYPE_FILE_PARENT:
            case FileBrowser.TYPE_FILE_DIR:
                holder.filename.setTypeface(null, Typeface.BOLD);
                break;

            case FileBrowser.TYPE_FILE_FILE:
                holder.filename.setTypeface(null, Typeface.NORMAL);
                break;
        }

        return convertView;

    }

    /**
     * Caches the three child views so that binding a recycled row skips the findViewById calls.
     */
    public class ViewHolder {
        ImageView icon;
        TextView filename;
        TextView info;
    }

}
