/*
 * Searches the TV program guide and lists matching shows, filtered by guide source, a time range,
 * a sort order and free search text. onCreate builds the three spinners, restores or presets their
 * selections and starts a CursorLoader. The loader queries a content provider URI built from the
 * spinner state, with the search text passed as the selection. Spinner changes and submitted
 * searches call refrestList, which shows the progress view and restarts the loader; onLoadFinished
 * hides it and binds the rows. Tapping a row offers to set or remove a reminder or open related
 * channel screens, with reminders cached in a map keyed by start time plus channel id.
 */
package com.seltelor.iptw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityFindTVShow extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * False while onCreate sets up the spinners, so selection callbacks fired then do not reload the
   * list; set true only at the end of onCreate.
   */
  static boolean  flagAllowRefresh;
  ListView        mList;
  TVShowCursorAdapter mAdapter;
  static Spinner  mSpinnerOrder,mSpinnerSource;
  Spinner  mSpinnerTime;
  /**
   * Maps each source-spinner position to a tvprogram_source _id, index by index with the spinner
   * labels; position 0 holds 0 for "all sources".
   */
  static ArrayList<Long> mArraySpinerSourceKey = new ArrayList<Long>();
  static String   mFilterStr;
  static Context  ctx;
  static final int STATUS_PROGRESS_SHOW           = 0;
  static final int STATUS_PROGRESS_HIDE           = 1;
  static final int STATUS_MESSAGEBOX_SHOW_EMPTY   = 2;
  static final int STATUS_MESSAGEBOX_HIDE         = 3;
  static final int STATUS_MESSAGEBOX_HIDE_OK      = 4;
  /**
   * These static views, ctx and mFilterStr are read by the static handlerStatus, so its messages
   * must only be sent after onCreate has assigned them.
   */
  static View mProgress;
  static TextView mAlertMessage;
  SimpleDateFormat shortFormatter = new SimpleDateFormat("HH:mm");
  /**
   * The leading comma is meant to follow a short day name from R.array.days_short, giving
   * "<day>,dd.MM • HH:mm".
   */
  SimpleDateFormat dayFormatter = new SimpleDateFormat(",dd.MM \u2022 HH:mm");
  /**
   * Reminder row _id keyed by the text of time_start followed by base_id_channel; for example
   * time_start 5000 and channel "ch1" give the key "5000ch1".
   */
  HashMap<String, Long> reminders;

  /**
   * Rebuilds the reminder map from the reminders table; the SQL || joins the two columns into the
   * same key form that getView and the click listener build in Java.
   */
  private void initReminders(){
    // init reminders
    if (reminders == null) {
      reminders = new HashMap<>();
    } else {
      reminders.clear();
    }
    Cursor rc = LazyIPTVApplication.getInstance().GetDBHelperData().database
            .rawQuery("SELECT _id, time_start||base_id_channel FROM reminders", null);
    rc.moveToFirst();
    while(rc.isAfterLast() == false)
    {
      reminders.put(rc.getString(1), rc.getLong(0));
      rc.moveToNext();
    }
    rc.close();
  }

  /**
   * Opens the search unless the TV program database reports it is locked, in which case only a
   * toast is shown. An idsource of 0 or less adds no extra, so onCreate falls back to the default
   * source.
   */
  public static void show(Context ctx,long idsource) {
    if (!LazyIPTVApplication.getInstance().GetDBHelperTVProgram().IsLocked()) {
      Intent intent = new Intent(ctx, ActivityFindTVShow.class);
      if (idsource > 0) {
        intent.putExtra("id_source",idsource);
      }
      ctx.startActivity(intent);
    } else {
      Utils.ShowToast(R.string.tvsource_busy, ctx);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so it takes effect for the views inflated below.
    LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_findtvshow);
    ctx = this;
    flagAllowRefresh = false;
    // status
    mProgress = findViewById(R.id.messagebox);
    mAlertMessage = (TextView)findViewById(R.id.alertMessage);
    Toolbar mToolbar = ((Toolbar) findViewById(R.id.toolbar));
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
      FontsHelper.setAllStylesFont(mToolbar.getRootView(),'r');      
    }
    ActionBar ab = getSupportActionBar();
    ab.setTitle(R.string.fing_tvshow);
    ab.setSubtitle(null);
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);

    mList   = (ListView) findViewById(R.id.list);

    // Empty from/to arrays are enough because TVShowCursorAdapter binds every field itself in
    // getView.
    mAdapter = new ActivityFindTVShow.TVShowCursorAdapter(this,R.layout.item_tvprogram_list,null,new String[0],new int[0]);
    mList.setAdapter(mAdapter);
    mList.setOnItemClickListener(listOnItemListener);

    long idsource = 0;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("id_source")) {
        idsource = extras.getLong("id_source");
      }
    }
    
    // spinner
    Cursor C;
    ArrayList<String> spinnerArray = new ArrayList<String>();
    mArraySpinerSourceKey.clear();

    spinnerArray.add(getResources().getString(R.string.all_source_epg));
    mArraySpinerSourceKey.add(Long.valueOf(0));
    C = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery("SELECT _id, name, use_default " +
            "FROM tvprogram_source " +
            "ORDER BY name", null);
    int selected_source = 0;
    C.moveToFirst();
    while (C.isAfterLast() == false) {
      mArraySpinerSourceKey.add(Long.valueOf(C.getLong(0)));
      // With no id_source the last default source in name order wins, since later matches
      // overwrite earlier ones; otherwise the row with that _id wins. Example: sources A (_id 5,
      // default) and B (_id 7) give keys [0,5,7]; no extra selects position 1, id_source 7 selects
      // position 2.
      if (((idsource == 0) && (C.getInt(2) > 0)) || ((idsource > 0) && (C.getInt(0) == idsource))) {
        selected_source = mArraySpinerSourceKey.size() - 1;
      }
      // Default sources are marked by appending a heart to their name.
      spinnerArray.add(C.getString(1)+(C.getInt(2) > 0?" \u2665":""));
      C.moveToNext();
    }
    C.close();
    FontedArrayAdapter tsAdapter = new FontedArrayAdapter(this,R.layout.spinner_toolbar,R.layout.spinner_dropdown_toolbar,spinnerArray);
    mSpinnerSource = (Spinner) findViewById(R.id.spinner_source);
    mSpinnerSource.setAdapter(tsAdapter);

    ArrayAdapter<String> aAdapter = new FontedArrayAdapter(this,R.layout.spinner_toolbar,R.layout.spinner_dropdown_toolbar,getResources().getStringArray(R.array.filter_time));
    aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerTime = (Spinner) findViewById(R.id.spinner_time);
    mSpinnerTime.setAdapter(aAdapter);

    tsAdapter = new FontedArrayAdapter(this,R.layout.spinner_toolbar,R.layout.spinner_dropdown_toolbar,getResources().getStringArray(R.array.filter_order));
    mSpinnerOrder = (Spinner) findViewById(R.id.spinner_order);
    mSpinnerOrder.setAdapter(tsAdapter);

    // After recreation the saved positions take priority, so the id_source extra and the stored
    // preferences are not applied again.
    if (savedInstanceState != null) {
      // Restore last state
      mFilterStr = savedInstanceState.getString("filter");
      mSpinnerSource.setSelection(savedInstanceState.getInt("source"));
      mSpinnerTime.setSelection(savedInstanceState.getInt("time"));
      mSpinnerOrder.setSelection(savedInstanceState.getInt("order"));
      if (mFilterStr.equals("")) {
        getSupportActionBar().setSubtitle(null);
      } else {
        getSupportActionBar().setSubtitle(getResources().getString(R.string.search)+": "+mFilterStr);
      }
    } else {
      SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
      mFilterStr = "";
      mSpinnerSource.setSelection(selected_source);
      // Time and order default to positions 1 and 0 the first time; onDestroy stores the last
      // choices under these keys.
      mSpinnerTime.setSelection(mSettings.getInt("findshow_time", 1));
      mSpinnerOrder.setSelection(mSettings.getInt("findshow_order", 0));
    }
    // Setup spinner
    mSpinnerSource.post(new Runnable() {
      public void run() {
        mSpinnerSource.setOnItemSelectedListener(spinnerListener);
      }
    });
    mSpinnerOrder.post(new Runnable() {
      public void run() {
        mSpinnerOrder.setOnItemSelectedListener(spinnerListener);
      }
    });
    mSpinnerTime.post(new Runnable() {
      public void run() {
        mSpinnerTime.setOnItemSelectedListener(spinnerListener);
      }
    });

    initReminders();

    // create new loader to refresh data
    getSupportLoaderManager().initLoader(0, null, this);       

    FontsHelper.setStylesFont((RelativeLayout)findViewById(R.id.root));
    flagAllowRefresh = true;
  }

  /**
   * Spinner adapter that inflates a new row for every call, ignoring convertView, and styles it
   * with FontsHelper; the closed view and the dropdown use different layouts.
   */
  public class ToolbarSpinnerAdapter1 extends ArrayAdapter<String> {
    public ToolbarSpinnerAdapter1(Context ctx, ArrayList<String> txt) {
      super(ctx, R.layout.spinner_toolbar, txt);
    }

    public ToolbarSpinnerAdapter1(Context ctx, String[] txt) {
      super(ctx, R.layout.spinner_toolbar, txt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent, int layoutResource) {
      View row=getLayoutInflater().inflate(layoutResource, parent, false);
      TextView text1=(TextView)row.findViewById(android.R.id.text1);
      text1.setText(getItem(position));
      FontsHelper.setStylesFont(row);
      return(row);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return getCustomView(position, convertView, parent, R.layout.spinner_dropdown_toolbar);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getCustomView(position, convertView, parent, R.layout.spinner_toolbar);
    }
  }

  AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Any selection on the source, time or order spinner reloads the list once setup has
      // finished.
      if (flagAllowRefresh) {
        refrestList();        
      }
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };
  
  AdapterView.OnItemClickListener listOnItemListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
      final Cursor curCursor = mAdapter.getCursor();
      // The adapter's single cursor is shared with getView, so it has to be positioned on the
      // tapped row before any column is read.
      curCursor.moveToPosition(position);
      String header = getApplicationContext()
              .getResources()
              .getStringArray(R.array.days_short)[curCursor.getInt(curCursor.getColumnIndex("day"))] +
              dayFormatter.format(new Date(curCursor.getLong(curCursor.getColumnIndex("time_start")))) + "\n" +
              curCursor.getString(curCursor.getColumnIndex("name_channel")) + " / " +
              curCursor.getString(curCursor.getColumnIndex("title"));

      // Key built the same way as in initReminders; when it is found, the first action removes
      // that reminder instead of setting one.
      final String reminderID = curCursor.getString(curCursor.getColumnIndex("time_start")) +
              curCursor.getString(curCursor.getColumnIndex("base_id_channel"));
      // Captured at tap time, so the dialog acts on the reminder state shown when the menu opened.
      final Long idReminder = reminders.get(reminderID);
      String[] items;
      if (reminders.containsKey(reminderID)) {
        items = getResources().getStringArray(R.array.findinepg_remove_reminder);
      } else {
        items = getResources().getStringArray(R.array.findinepg_set_reminder);
      }
      final Context mCtx = itemView.getContext();
      UtilsDialogs.ShowListAdapter(mCtx, header, items, new UtilsDialogs.OnSelectListener(){
        @Override
        public void onSelect(Long index) {
          // The cursor is positioned again because list redraws may have moved it while the dialog
          // was open.
          curCursor.moveToPosition(position);
          String idChannel = curCursor.getString(curCursor.getColumnIndex("base_id_channel"));
          String titleProgram = curCursor.getString(curCursor.getColumnIndex("title"));
          if (index == 0) {
            if (idReminder != null) {
              Reminder.removeReminder(idReminder);
            } else {
              Reminder.setReminder(ctx, idChannel, curCursor.getString(curCursor.getColumnIndex("name_channel")), titleProgram,
                      curCursor.getLong(curCursor.getColumnIndex("time_start")),
                      curCursor.getLong(curCursor.getColumnIndex("time_end")));
            }
            // Reloads the map and redraws the rows so that reminder icons match the table.
            initReminders();
            mAdapter.notifyDataSetChanged();
          } else if (index == 1) {
            ctx.startActivity(
                    new Intent(mCtx, ActivityFindChannel.class).
                            putExtra("baseidchannel", idChannel).
                            putExtra("channel", curCursor.getString(curCursor.getColumnIndex("name_channel"))));
          } else if (index == 2) {
            // Opens the guide for the channel identified by the row's tvchannel_uid column.
            Intent intent = new Intent(ctx, ActivityEPGChannel.class).putExtra("id", curCursor.getLong(curCursor.getColumnIndex("tvchannel_uid")));
            ctx.startActivity(intent);
          }
        }

        @Override
        public void onCancel() {

        }
      });
    }
  };
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_findtvshow, menu);
    final MenuItem menuSearch = menu.findItem(R.id.im_search);
    final SearchView searchView = (SearchView) menuSearch.getActionView();
    searchView.setQueryHint(getResources().getString(R.string.search));
    // Typing is ignored; only a submitted query collapses the search view and sets the filter.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String s) {
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String s) {
        menuSearch.collapseActionView();
        setFilterStr(s);
        return true;
      }
    });

    MenuItemCompat.setOnActionExpandListener(menuSearch,
    new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
      }

      // When a filter is active, expanding the search view prefills it with that text without
      // submitting it again.
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        if (!mFilterStr.equals("")) {
          searchView.onActionViewExpanded();
          searchView.setQuery(mFilterStr, false);
          searchView.setFocusable(true);
          searchView.requestFocus();
        }
        return true;
      }
    });
    
    // The search field opens expanded as soon as the menu is created.
    menuSearch.expandActionView();
    return true;
  }

  @Override
  protected void onDestroy() {
      // Remembers the time and order choices for the next start; the source choice is not stored
      // here.
      SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = mSettings.edit();
      editor.putInt("findshow_time", mSpinnerTime.getSelectedItemPosition());
      editor.putInt("findshow_order", mSpinnerOrder.getSelectedItemPosition());
      editor.commit();
      super.onDestroy();
    }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
    // The progress view is always hidden; the message box is then hidden for a null or non-empty
    // result and shown with the "not found" text when there are no rows.
    handlerStatus.sendEmptyMessage(STATUS_PROGRESS_HIDE);
    if (cursor == null) {
      handlerStatus.sendEmptyMessage(STATUS_MESSAGEBOX_HIDE);
    } else if (cursor.moveToFirst()) {
      handlerStatus.sendEmptyMessage(STATUS_MESSAGEBOX_HIDE_OK);
    } else {
      handlerStatus.sendEmptyMessage(STATUS_MESSAGEBOX_SHOW_EMPTY);
    }
    mAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    mAdapter.swapCursor(null);
  }

  /**
   * The URI path carries the source key and the positions of the time and order spinners, for
   * example "/5/1/0" for the source with _id 5, time position 1 and order position 0. The search
   * text is passed as the selection argument.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
    // Clears the list at once so rows from the previous query are not shown while the new one
    // loads.
    mAdapter.swapCursor(null);
    String tmps = "/"+mArraySpinerSourceKey.get(mSpinnerSource.getSelectedItemPosition())+"/"+
                  mSpinnerTime.getSelectedItemPosition()+"/"+
                  mSpinnerOrder.getSelectedItemPosition();
    return new CursorLoader(this,
            Uri.parse(ContentProviderFindShow.FINDSHOW_CONTENT+tmps),
                                 null, mFilterStr, null, null);
  }

  /**
   * The filter and all three spinner positions are saved; onCreate restores them when
   * savedInstanceState is present.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Save current filter and spinner selections
    savedInstanceState.putString("filter", mFilterStr);
    savedInstanceState.putInt("source", mSpinnerSource.getSelectedItemPosition());
    savedInstanceState.putInt("time", mSpinnerTime.getSelectedItemPosition());
    savedInstanceState.putInt("order", mSpinnerOrder.getSelectedItemPosition());
  }

  /**
   * restartLoader drops the current loader and calls onCreateLoader again, so the new query uses
   * the current spinners and filter.
   */
  public void refrestList() {
    handlerStatus.sendEmptyMessage(STATUS_PROGRESS_SHOW);
    getSupportLoaderManager().restartLoader(0, null, this);
  }
  
  public void setFilterStr(String searchstr) {
    mFilterStr = searchstr;
    // The subtitle shows the active search text, and the list reloads with it.
    getSupportActionBar().setSubtitle(getResources().getString(R.string.search)+": "+mFilterStr);
    refrestList();
  }

  /**
   * Switches the progress view and the "not found" message according to the status codes above;
   * the empty message appends the current filter text.
   */
  static Handler handlerStatus = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case STATUS_PROGRESS_SHOW:
          mProgress.setVisibility(View.VISIBLE);
          mAlertMessage.setVisibility(View.GONE);
          break;
        case STATUS_MESSAGEBOX_HIDE_OK:
        case STATUS_MESSAGEBOX_HIDE:
          mAlertMessage.setVisibility(View.GONE);
          break;
        case STATUS_PROGRESS_HIDE:
          mProgress.setVisibility(View.GONE);
          break;
        case STATUS_MESSAGEBOX_SHOW_EMPTY:
          mAlertMessage.setVisibility(View.VISIBLE);
          mAlertMessage.setText(ctx.getResources().getString(R.string.not_found_by_key)+ mFilterStr);
      }
    }
  };

  /**
   * Ignores the layout and column mapping passed to the constructor: getView inflates
   * item_find_tvshow and reads the columns by name.
   */
  public class TVShowCursorAdapter extends SimpleCursorAdapter {
    LayoutInflater mInflater;

    public TVShowCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to, 0);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      // View holder pattern: the row's child views are looked up once and kept in the tag, then
      // reused when the row is recycled.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.item_find_tvshow, parent, false);
        holder = new ViewHolder();
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.channel = (TextView) convertView.findViewById(R.id.channel);
        holder.show = (TextView) convertView.findViewById(R.id.show);
        holder.category = (TextView) convertView.findViewById(R.id.category);
        holder.desc = (TextView) convertView.findViewById(R.id.description);
        holder.source = (TextView) convertView.findViewById(R.id.source);
        holder.reminder = (ImageView) convertView.findViewById(R.id.reminter);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Cursor cursor = getCursor();
      cursor.moveToPosition(position);
      long timeStart = cursor.getLong(cursor.getColumnIndex("time_start"));
      long timeStop = cursor.getLong(cursor.getColumnIndex("time_end"));

      // Shown as "<day>,dd.MM • HH:mm-HH:mm", the end time printed without a date.
      holder.time.setText(getApplicationContext()
                          .getResources()
                          .getStringArray(R.array.days_short)[cursor.getInt(cursor.getColumnIndex("day"))] + 
                          dayFormatter.format(new Date(timeStart)) +
                          "-" + shortFormatter.format(new Date(timeStop)));
      holder.show.setText(cursor.getString(cursor.getColumnIndex("title")));
      Utils.setTextAndVisibility(holder.desc, cursor.getString(cursor.getColumnIndex("desc")));
      Utils.setTextAndVisibility(holder.category, cursor.getString(cursor.getColumnIndex("category")));
      holder.channel.setText(cursor.getString(cursor.getColumnIndex("name_channel")));
      holder.source.setText("\u2022 " + cursor.getString(cursor.getColumnIndex("name_source")));

      // The key joins the long start time with the channel id, which matches the SQL key as long
      // as the stored time_start reads back as the same digits.
      holder.reminder.setVisibility(reminders.containsKey(timeStart +
              cursor.getString(cursor.getColumnIndex("base_id_channel")))?View.VISIBLE:View.GONE);
      
      // Fonts are applied on every bind, recycled rows included.
      FontsHelper.setStylesFont(convertView);
      return convertView;
    }

    public final class ViewHolder {
      TextView time;
      TextView show;
      TextView desc;
      TextView category;
      TextView channel;
      TextView source;
      ImageView reminder;
    }
    
  }
}
