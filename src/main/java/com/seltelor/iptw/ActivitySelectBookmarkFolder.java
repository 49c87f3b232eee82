package com.seltelor.iptw;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks a bookmark folder, browsing bookmark_folders from the root (0). Returns RESULT_OK with
 * "id_folder" and the "id", "url" and "recno" it was given.
 */
public class ActivitySelectBookmarkFolder extends AppCompatActivity {

    long mCurIDFolder;
    final ArrayList<Long> mFolderIDs = new ArrayList<>();
    ArrayAdapter<String> mAdapter;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().GetSettings().SetCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectfile);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(getIntent().getStringExtra("title"));
        FontsHelper.setAllStylesFont(mToolbar.getRootView(), 'r');
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mCurIDFolder = savedInstanceState == null ? 0 : savedInstanceState.getLong("folder");
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Long folder = mFolderIDs.get(position);
                showFolder(folder == null ? LazyIPTVApplication.getInstance().GetDBHelperData().GetFolderParent(mCurIDFolder) : folder);
            }
        });

        Button select = (Button) findViewById(R.id.button_action);
        select.setText(R.string.add_bookmark);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = getIntent();
                setResult(RESULT_OK, new Intent()
                        .putExtra("id_folder", mCurIDFolder)
                        .putExtra("id", data.getLongExtra("id", 0))
                        .putExtra("url", data.getStringExtra("url"))
                        .putExtra("recno", data.getIntExtra("recno", 0)));
                finish();
            }
        });
        showFolder(mCurIDFolder);
        FontsHelper.setStylesFont(findViewById(R.id.root));
    }

    /**
     * Lists the folders inside folder; below the root, the first row goes up.
     */
    void showFolder(long folder) {
        DBHelperData dbHelperData = LazyIPTVApplication.getInstance().GetDBHelperData();
        mCurIDFolder = folder;
        mToolbar.setSubtitle(dbHelperData.GetFolderName(folder));
        mAdapter.clear();
        mFolderIDs.clear();
        if (folder != 0) {
            mAdapter.add(getString(R.string.filebrowser_parent));
            mFolderIDs.add(null);
        }
        Cursor cursor = dbHelperData.database.rawQuery("SELECT _id, name FROM bookmark_folders WHERE id_parent=? ORDER BY name",
                new String[]{String.valueOf(folder)});
        while (cursor.moveToNext()) {
            mFolderIDs.add(cursor.getLong(0));
            mAdapter.add(cursor.getString(1));
        }
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_selectbookmarkfolder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.im_addfolder:
                UtilsDialogs.DialogStringResult(this, "", R.string.folder, R.string.add_folder, R.string.create, new UtilsDialogs.OnDialogInputListener() {
                    @Override
                    public void PositiveClick(String text) {
                        text = text.trim();
                        if (!text.equals("")) {
                            LazyIPTVApplication.getInstance().GetDBHelperData().InsertBookmark(text, mCurIDFolder);
                            showFolder(mCurIDFolder);
                        } else
                            Utils.ShowToast(R.string.incorrect_folder, ActivitySelectBookmarkFolder.this);
                    }

                    @Override
                    public void NegativeClick() {
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("folder", mCurIDFolder);
    }
}
