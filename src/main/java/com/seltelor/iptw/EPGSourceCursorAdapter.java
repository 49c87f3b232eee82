/*
 * Shows each EPG source from a cursor as a list row with its name, event count, active state, time
 * shift, default flag, URL, comments, covered period and last update status, and gives every row a
 * popup menu that acts on that source. getView reads the row at the cursor's current position, and
 * the menu handlers capture that row's id and name as final values. Actions that change the
 * database call the listener's RefreshAdapter so the host reloads the list. Delete and clean run
 * on an AsyncTask behind a progress dialog, and only while the EPG database helper is not locked.
 * Edit and file update start activities for result through the fragment when one was given,
 * otherwise through the activity.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPGSourceCursorAdapter extends SimpleCursorAdapter {

    /**
     * Shared by all rows: the short pattern builds the covered period, the full pattern builds the
     * last update text.
     */
    final static SimpleDateFormat
            shortDateFormatter = new SimpleDateFormat("dd.MM"),
            fullDateFormatter = new SimpleDateFormat("dd.MM.yy HH:mm");

    /**
     * Called after each menu action that changes the database so the host can reload the list. The
     * activate, deactivate and set default actions call it without a null check, while delete and
     * clean check it first.
     */
    Utils.OnAdapterListener onAdapterListener;
    LayoutInflater mInflater;
    /**
     * Always the hosting activity, in both constructors, and also cast to Activity when a result
     * is requested without a fragment.
     */
    Context ctx;
    /**
     * Null when the Activity constructor was used; the menu tests it to decide which component
     * receives activity results.
     */
    Fragment fragment;

    /**
     * Fragment host: the edit (RESULT_FRAGMENTTVPROGRAMSOURCE_NEW) and file selection
     * (RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG) screens return their results to the
     * fragment. The fragment must be attached, since getActivity() supplies the context.
     */
    public EPGSourceCursorAdapter(Fragment ctx, int layout, Cursor cu, String[] from, int[] to, Utils.OnAdapterListener listener) {
        // The fragment's activity serves as context for the parent adapter, the inflater and
        // dialogs, so it must not be null at this point.
        super(ctx.getActivity(),layout,cu,from,to,0);
        this.fragment = ctx;
        this.ctx = ctx.getActivity();
        mInflater = (LayoutInflater)this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onAdapterListener = listener;
    }

    /**
     * Activity host: fragment stays null, so edit and file selection results are delivered to this
     * activity.
     */
    public EPGSourceCursorAdapter(Activity ctx, int layout, Cursor cu, String[] from, int[] to, Utils.OnAdapterListener listener) {
        super(ctx,layout,cu,from,to,0);
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ctx = ctx;
        this.fragment = null;
        onAdapterListener = listener;
    }

    /**
     * Cached child views of one row, stored as the row view's tag so that a recycled row skips the
     * findViewById lookups.
     */
    public static final class ViewHolder {
        TextView title;
        TextView use_default;
        TextView url;
        TextView comments;
        TextView period;
        TextView lastupdate;
        ImageButton submenu;
    }

    /**
     * Builds every row itself from R.layout.item_tvprogram_source, so SimpleCursorAdapter's own
     * binding with the constructor's layout and from/to columns does not run here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tvprogram_source, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.use_default = (TextView)convertView.findViewById(R.id.use_default);
            holder.url = (TextView)convertView.findViewById(R.id.url);
            holder.comments= (TextView)convertView.findViewById(R.id.comments);
            holder.period = (TextView)convertView.findViewById(R.id.period);
            holder.lastupdate = (TextView)convertView.findViewById(R.id.lastupdate);
            holder.submenu = (ImageButton)convertView.findViewById(R.id.submenu);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        Cursor cursor = getCursor();
        // All following column reads depend on this move, since the cursor is shared with the
        // parent adapter and holds whatever position was last used.
        cursor.moveToPosition(position);

        //наименование
        StringBuffer sb = new StringBuffer(cursor.getString(cursor.getColumnIndex("name")));
        //добавляем количество событий, если больше 0
        if (cursor.getInt(cursor.getColumnIndex("count"))>0)
            sb.append(" (").append(cursor.getString(cursor.getColumnIndex("count"))).append(")");
        // For example, name "News" with count 5 shows "News (5)"; a count of 0 or less shows the
        // name alone.
        holder.title.setText(sb.toString());
        // The flag is cleared for active sources as well as set for inactive ones, because a
        // recycled view keeps the paint flags of the row it showed before.
        if (cursor.getInt(cursor.getColumnIndex("is_active"))==1)
            holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        else
            holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //Последнее обновление
        long lastupdate = cursor.getLong(cursor.getColumnIndex("lastupdate"));
        StringBuffer lastupdate_data = new StringBuffer();
        // A positive value is a timestamp shown with the full pattern after the update label;
        // otherwise the value is compared with the two status constants, and if it matches neither
        // the text stays empty.
        if (lastupdate>0)
            lastupdate_data.append(ctx.getResources().getString(R.string.tvcursoradapter_update)).append(fullDateFormatter.format(new Date(lastupdate)));
        else if (lastupdate==LazyIPTVConstants.TVPROGRAM_STATUS_EMPTY)
            lastupdate_data.append(ctx.getResources().getString(R.string.tvcursoradapter_notupdated));
        else if (lastupdate==LazyIPTVConstants.TVPROGRAM_STATUS_ERROR)
            lastupdate_data.append(ctx.getResources().getString(R.string.tvcursoradapter_errorupdate));
        holder.lastupdate.setText(lastupdate_data.toString());

        //Источник
        Utils.setTextAndVisibility(holder.url,cursor.getString(cursor.getColumnIndex("url")));

        //Коментарий
        Utils.setTextAndVisibility(holder.comments,cursor.getString(cursor.getColumnIndex("comments")));

        //Сдвиг времени и признак что источник дефолтный
        String comm = "";
        // Example: shift 3 gives "+3" and shift -2 gives "-2"; the minus sign comes from toString.
        // A zero shift adds nothing.
        Integer i = cursor.getInt(cursor.getColumnIndex("shift"));
        if (i!=0) {
            if (i>0)
                comm = "+"+i;
            else
                comm = i.toString();
        }
        if (cursor.getInt(cursor.getColumnIndex("use_default"))>0) {
            // The default label is joined with ", " only when a shift is already present, e.g.
            // "+3, " followed by the default text, or the default text alone.
            comm = comm + (comm.equals("") ? "" : ", ") + ctx.getResources().getString(R.string.default_yes);
        }
        if (!comm.equals("")) {
            holder.use_default.setVisibility(View.VISIBLE);
            holder.use_default.setText(comm);
        }
        else
            holder.use_default.setVisibility(View.GONE);


        //Период обновления
        long ps = cursor.getLong(cursor.getColumnIndex("time_start"));
        // The period is shown only when time_start is positive, as two short dates joined by "-";
        // time_end is not checked.
        if (ps>0) {
            holder.period.setVisibility(View.VISIBLE);
            holder.period.setText(shortDateFormatter.format(new Date (ps))+"-"+shortDateFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("time_end")))));
        }
        else
            holder.period.setVisibility(View.GONE);

        //menu
        final boolean isactive = (cursor.getInt(cursor.getColumnIndex("is_active")))==1,
                        notdefault = (cursor.getInt(cursor.getColumnIndex("use_default")))==0;
        // Final copies taken now, because by the time the menu is clicked the shared cursor has
        // moved to other rows.
        final Long curID = cursor.getLong(cursor.getColumnIndex("_id"));
        final String tvProgtamName = cursor.getString(cursor.getColumnIndex("name"));
        holder.submenu.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
        final ViewHolder h = holder;
        // A new listener is set on every bind, so a recycled button always acts on the row it
        // currently shows.
        holder.submenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu tvSourceAdapterMenu = new PopupMenu(ctx, h.submenu);
                Menu m = tvSourceAdapterMenu.getMenu();
                tvSourceAdapterMenu.getMenuInflater().inflate(R.menu.popup_tvsourcecursoradapter, m);
                // Only the action that changes the current state is made visible, and set default
                // is made visible only for a source that is not already the default.
                if (isactive)
                    m.findItem(R.id.im_setnoactitve).setVisible(true);
                else
                    m.findItem(R.id.im_setactitve).setVisible(true);
                if (notdefault)
                    m.findItem(R.id.im_setdefault).setVisible(true);

                tvSourceAdapterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuitem) {

                        switch (menuitem.getItemId()) {
                            case R.id.im_setactitve:
                                // Each of the three state changes writes to the database on the UI
                                // thread and then asks the host to reload.
                                LazyIPTVApplication.getInstance().GetDBHelperTVProgram().SetActiveSource(curID, true);
                                onAdapterListener.RefreshAdapter();
                                break;
                            case R.id.im_setnoactitve:
                                LazyIPTVApplication.getInstance().GetDBHelperTVProgram().SetActiveSource(curID, false);
                                onAdapterListener.RefreshAdapter();
                                break;
                            case R.id.im_setdefault:
                                LazyIPTVApplication.getInstance().GetDBHelperTVProgram().SetDefaultSource(curID);
                                onAdapterListener.RefreshAdapter();
                                break;
                            case R.id.im_edit:
                                // Editing uses the request code of the add-source editor. The
                                // host that receives the result is chosen below.
                                Intent i = new Intent(ctx, ActivityEditTVProgramSource.class).putExtra("id", curID);
                                if (fragment != null)
                                    fragment.startActivityForResult(i, LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_NEW);
                                else
                                    ((Activity)ctx).startActivityForResult(i, LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_NEW);
                                break;
                            case R.id.im_update:
                                // Starts a download for this source id only; no dialog and no
                                // refresh follow here.
                                EPGServiceDownload.StartDownload(curID,"");
                                break;
                            case R.id.im_delete:
                                //Delete
                                UtilsDialogs.DialogYesNo(ctx, tvProgtamName, R.string.tvcursoradapter_delete, R.string.delete, new UtilsDialogs.OnDialogInputListener() {
                                    @Override
                                    public void NegativeClick() {
                                    }

                                    @Override
                                    public void PositiveClick(String str) {
                                        // While the EPG helper is locked, no deletion is started
                                        // and only a toast is shown.
                                        if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
                                            final ProgressDialog pd = new ProgressDialog(ctx);
                                            pd.setMessage(ctx.getResources().getString(R.string.processed));
                                            // Neither back nor an outside touch closes the dialog,
                                            // so it stays up until onPostExecute.
                                            pd.setCancelable(false);
                                            pd.setCanceledOnTouchOutside(false);
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected void onPreExecute() {
                                                    super.onPreExecute();
                                                    pd.show();
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    super.onPostExecute(aVoid);
                                                    // Any exception from dismiss is ignored so that the
                                                    // refresh below still runs.
                                                    try {
                                                        pd.dismiss();
                                                    } catch (Exception e) {
                                                    }
                                                    if (onAdapterListener != null)
                                                        onAdapterListener.RefreshAdapter();
                                                }

                                                @Override
                                                protected Void doInBackground(Void... voids) {
                                                    try {
                                                        DBHelperEPG dbHelper = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
                                                        // The source is deleted and the database packed in
                                                        // the background; a failure is only printed, and the
                                                        // list is still refreshed afterwards.
                                                        dbHelper.DeleteProgramSource(curID);
                                                        dbHelper.PackDB();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            }.execute();
                                        }
                                        else
                                            Utils.ShowToast(R.string.utils_notfortvprogramupdate, ctx);
                                    }
                                });
                                break;
                            case R.id.im_clean:
                                //Clean
                                UtilsDialogs.DialogYesNo(ctx, tvProgtamName, R.string.tvcursoradapter_clean, R.string.clean, new UtilsDialogs.OnDialogInputListener() {
                                    @Override
                                    public void NegativeClick() {
                                    }

                                    @Override
                                    public void PositiveClick(String str) {
                                        // Cleaning is refused with a toast under the same lock as
                                        // deletion.
                                        if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
                                            final ProgressDialog pd = new ProgressDialog(ctx);
                                            pd.setMessage(ctx.getResources().getString(R.string.processed));
                                            pd.setCancelable(false);
                                            pd.setCanceledOnTouchOutside(false);
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected void onPreExecute() {
                                                    super.onPreExecute();
                                                    pd.show();
                                                }

                                                @Override
                                                protected void onPostExecute(Void aVoid) {
                                                    super.onPostExecute(aVoid);
                                                    try {
                                                        pd.dismiss();
                                                    } catch (Exception e) {
                                                    }
                                                    if (onAdapterListener != null)
                                                        onAdapterListener.RefreshAdapter();
                                                }

                                                @Override
                                                protected Void doInBackground(Void... voids) {
                                                    try {
                                                        DBHelperEPG dbHelper = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
                                                        // Removes this source's programs but keeps the
                                                        // source row.
                                                        dbHelper.DeleteProgram(curID);
                                                        // Resetting these columns to 0 hides the period line
                                                        // on the next bind, because time_start is no longer
                                                        // positive.
                                                        dbHelper.database.execSQL("UPDATE tvprogram_source SET lastupdate=0,time_start=0,time_end=0 WHERE _id="+String.valueOf(curID));
                                                        dbHelper.PackDB();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return null;
                                                }
                                            }.execute();
                                        }
                                        else
                                            Utils.ShowToast(R.string.utils_notfortvprogramupdate, ctx);
                                    }
                                });
                                break;
                            case R.id.im_update_from_file:
                                Intent i1 = new Intent(ctx, ActivitySelectFile.class);
                                i1.putExtra("title", ctx.getResources().getString(R.string.playlist_select_file));
                                // The file picker accepts only these extensions. The source id
                                // travels with the request, and the result comes back under
                                // RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG.
                                i1.putExtra("ext", "xml,xmltv,zip,gzip,gz");
                                i1.putExtra("id", curID);
                                if (fragment!=null)
                                    fragment.startActivityForResult(i1, LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG);
                                else
                                    ((Activity)ctx).startActivityForResult(i1, LazyIPTVConstants.RESULT_FRAGMENTTVPROGRAMSOURCE_UPDATEEPG);
                                break;
                        }
                        // The click counts as handled for every item, including ids that match no
                        // case.
                        return true;
                    }
                });
                tvSourceAdapterMenu.show();
            }
        });


        // Fonts are reapplied on every bind, for new and recycled rows alike.
        FontsHelper.setStylesFont(convertView);

        return convertView;

    }
}
