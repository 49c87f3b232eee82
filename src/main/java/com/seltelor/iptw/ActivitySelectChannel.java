/*
 * Lets the user pick a channel from the channels table and returns that row's id_channel to the
 * caller as an activity result. onCreate reads the title, subtitle and pass-through values from
 * the launching intent, binds the list to an adapter with no cursor yet, and starts loader 0. The
 * loader runs the query on a background thread, and onLoadFinished swaps the resulting cursor into
 * the adapter. Text typed in the options-menu search view goes through setFilterStr, which stores
 * it in the static mFilterStr and forces loader 0 to reload. The filter is saved and restored with
 * the instance state, and the search box is refilled when the menu is rebuilt.
 */
package com.seltelor.iptw;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ActivitySelectChannel extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Static so the static BaseChannelCursorLoader can read it without holding the activity, which
	 * also means every instance shares it; an empty string means no filtering, and it must be set
	 * before the first load, which onCreate does just before initLoader.
	 */
	static String mFilterStr;
	TVProgramBaseChannelCursorAdapter adapter;
	ListView list;
	/**
	 * These three values are not used for display; they are echoed back unchanged in the result so
	 * the caller can match the answer to its own request.
	 */
	long curID;
	String strData;
	int intData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// установить тему
		LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simplelist);

		list=(ListView) findViewById(R.id.list);

		// установка шрифтов
		final Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		if (toolbar!=null){
			setSupportActionBar(toolbar);
			FontsHelper.setAllStylesFont(toolbar.getRootView(), 'r');
		}

		// возможность выйти из активити при нажатии кнопки "назад"
		final ActionBar ab=getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		Bundle b=getIntent().getExtras();
		if (b==null) b=new Bundle();
		// проверяем данные на пустоту
		if (b.containsKey("title")) ab.setTitle(b.getString("title"));
		if (b.containsKey("subtitle")) ab.setSubtitle(b.getString("subtitle"));
		// Missing extras fall back to -1, an empty string and 0, so the result always carries all
		// three keys.
		if (b.containsKey("id")) curID=b.getLong("id"); else curID=-1; 
		if (b.containsKey("strdata")) strData=b.getString("strdata"); else strData=""; 
		if (b.containsKey("intdata")) intData=b.getInt("intdata"); else intData=0; 
		
		// заполняем список
		adapter = new TVProgramBaseChannelCursorAdapter(this, R.layout.item_tvprogram_list, null,  new String[] {}, new int[] {});
        // The adapter starts without a cursor and with empty from/to arrays because getView binds
        // every row itself; rows appear once onLoadFinished supplies a cursor.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				final CursorAdapter adapter = (CursorAdapter) parent.getAdapter();
                final Cursor cursor = adapter.getCursor();
                // The adapter's cursor is shared with getView, so it must be moved to the tapped
                // row before id_channel is read.
                cursor.moveToPosition(position);
				
				// готовим данные к отправке
                Intent i=new Intent ();
 				i.putExtra("base_id_channel",cursor.getString(cursor.getColumnIndex("id_channel")));
 				i.putExtra("id", curID);
 				i.putExtra("strdata", strData);
 				i.putExtra("intdata", intData);
 				// посылаем результат и выходим
 				setResult(RESULT_OK, i);
 				finish();
			}
        });
        
        // загрузка загрузчика
        if (savedInstanceState!=null) mFilterStr=savedInstanceState.getString("filter"); else mFilterStr="";
		// Null args are passed because the loader takes its filter from the static field, not from
		// a bundle.
		this.getLoaderManager().initLoader(0, null, this);
    }
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args){
		// The id and args are ignored, since this activity creates only loader 0.
		return new BaseChannelCursorLoader(this);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_tvprogram, menu);

		// получаем пункт для поиска
		final MenuItem searchItem=menu.findItem(R.id.im_search);
		// получаем представление для поиска
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search_channel));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextChange(String newText){
				// обработчик введение текста
				setFilterStr(newText);
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query){
				// обработчик нажатия кнопки поиска
				setFilterStr(query);
				return true;
			}
		});
		
		// при закрытии строки поиска
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener(){
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				// сбрасываем фильтр
				setFilterStr("");
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				return true;
			}
		});
		
		// вставляем фильтр в поиск 
		if (!mFilterStr.equals("")){
			 // After recreation the saved filter is put back into the expanded search box; submit
			 // is false so no search submission is triggered, and clearFocus keeps the field from
			 // taking focus.
			 final String query = new String(mFilterStr);
	         searchItem.expandActionView();
	         searchView.setQuery(query.toString(), false);
	         searchView.clearFocus();
		}
		
		return true;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
		// swapCursor does not close the previous cursor, which stays owned by the loader.
		adapter.swapCursor(cursor);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader){
		adapter.swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case android.R.id.home:
				// действие кнопки возврата в строке заголовка (выход из активити)
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// сохраняем фильтр
		outState.putString("filter", mFilterStr);
	}

	// обновление списка
	public void refrestList(){
		// Requires loader 0 to exist, as created in onCreate; forceLoad reruns loadInBackground,
		// which rereads mFilterStr.
		getLoaderManager().getLoader(0).forceLoad();
	}
	
	// установка строки фильтра поиска (и обновление списка)
	public void setFilterStr(String newStr){
		mFilterStr=newStr;
		refrestList();
	}
	
	static class BaseChannelCursorLoader extends CursorLoader{
		public BaseChannelCursorLoader(Context context){
			super(context);
		}

		@Override
		public Cursor loadInBackground()
		{
			// Builds the query in steps. With no filter it is "SELECT * FROM channels ORDER BY
			// name" with null args. With filter "news" it adds a WHERE clause whose placeholders
			// are bound to "%news%" and to the base alias of "news" wrapped in %, so the user's
			// text is bound as a parameter and never spliced into the SQL.
			StringBuffer query = new StringBuffer("SELECT * FROM channels");
			String[] args = null;
			if (!mFilterStr.equals("")) {
				query.append(" WHERE name_low like ? OR basealias  like ?");
				args = new String[] {
					"%" + mFilterStr + "%",
					"%" + LazyIPTVApplication.getInstance().GetDBHelperChannels().getChannelBaseAlias(mFilterStr) + "%"
				};
			}
				
			query.append(" ORDER BY ").append("name");
			
			return LazyIPTVApplication.getInstance().GetDBHelperChannels().getDatabase().rawQuery(query.toString(), args);
		}
	}
	
	public class TVProgramBaseChannelCursorAdapter extends SimpleCursorAdapter{
		LayoutInflater mInflater;
		
		public TVProgramBaseChannelCursorAdapter(Context context,
				int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to, 0);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// паттерн viewholder
			final ViewHolder holder;
			if (convertView == null) {
				// Rows use item_basechannel_list rather than the layout passed to the constructor,
				// because overriding getView bypasses that layout.
				convertView = mInflater.inflate(R.layout.item_basechannel_list, parent, false);
				
				holder = new ViewHolder();
				holder.logo = (ImageView) convertView.findViewById(R.id.logo);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.firstletter = (TextView) convertView.findViewById(R.id.firstletter);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			// заполняем данные по каналу
			Cursor cursor = getCursor();
			// The cursor is positioned on this row before the name, id_channel and logo_url
			// columns are read.
			cursor.moveToPosition(position);
			String theChannel=cursor.getString(cursor.getColumnIndex("name"));
			holder.name.setText(theChannel);

			LazyIPTVApplication.getInstance().ShowLogo(holder.firstletter, holder.logo, theChannel, cursor.getString(cursor.getColumnIndex("id_channel")), cursor.getString(cursor.getColumnIndex("logo_url")));
			
			FontsHelper.setStylesFont(convertView);
			
			return convertView;
		}		
		
		/**
		 * Caches a row's three child views in the row's tag, so a recycled row skips findViewById.
		 */
		public final class ViewHolder {
			ImageView logo;
			TextView name;
			TextView firstletter;
		 }

	}
}
