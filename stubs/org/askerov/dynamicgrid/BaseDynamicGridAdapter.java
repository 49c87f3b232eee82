package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the drag-and-drop grid library's adapter, which is not served: it holds
 * the items in a list that DynamicGridView reorders while an item is dragged.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Object> mItems = new ArrayList<>();
    private int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mItems.addAll(items);
        mColumnCount = columnCount;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<Object> getItems() {
        return mItems;
    }

    public void remove(Object item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    void reorderItems(int from, int to) {
        mItems.add(to, mItems.remove(from));
        notifyDataSetChanged();
    }
}
