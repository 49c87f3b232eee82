/*
 * Shows one day of one channel's programme guide from one source and scrolls to the programme
 * airing now. The listing is shifted by the difference between the source's and the playlist's
 * hour offsets. onCreate turns the arguments from newInstance into a millisecond window and loads
 * the reminders; onActivityCreated then queries the programmes and builds the list. Tapping a
 * programme offers to set or remove a reminder, keyed by its shifted start time. The reminder map
 * the adapter was given is then reloaded and the list redrawn.
 */
package com.seltelor.iptw;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FragmentEPGPage extends Fragment {

    Long idSource;
    String idChannel;
    String curDate;
    ListView list;
    EPGChannelCursorAdapter adapter;
    long timeStart;
    long timeEnd;
    Integer shiftTVProgram;
    int shiftPlaylist;
    /**
     * Parses the day argument with 0000 or 2359 appended, in the default time zone.
     */
    static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy HHmm");
    /**
     * Maps a reminder's start time to its reminder row _id, for this channel only.
     */
    HashMap<Long, Long> reminders;

    /**
     * Reloads the reminders that match the channel's base id or its name. Clearing the existing
     * map instead of replacing it keeps the same object that was handed to the adapter.
     */
    private void refreshReminders() {

        if (reminders == null)
            reminders = new HashMap<Long, Long>();
        else
            reminders.clear();

        DBHelperEPG dbTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
        String actualIdChannel = dbTVProgram.GetBaseIDChannel(idSource, idChannel);
        String nameChannel = dbTVProgram.GetChannelName(idSource, idChannel);
        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery("SELECT _id, time_start FROM reminders WHERE base_id_channel=? or channel=?", new String[]{String.valueOf(actualIdChannel), String.valueOf(nameChannel)});
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Column 1 is time_start and column 0 is _id, so lookups go by start time.
            reminders.put(cursor.getLong(1), cursor.getLong(0));
        }
        cursor.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored times are moved back by the shift into display time, while the window bounds are
        // moved forward by it into stored time. A row matches when it starts in the window and
        // ends before its end, or starts before the end and runs past it. E.g. with a 2-hour
        // shift, 7200000 is subtracted in the columns and added to timeStart and timeEnd. The
        // aliases keep the names time_start and time_end for columns 4 and 5.
        String rawquery = "SELECT _id,title,category,desc,time_start" + (shiftTVProgram >= 0 ? "-" + shiftTVProgram : "+" + Math.abs(shiftTVProgram)) + " time_start," +
                "time_end" + (shiftTVProgram >= 0 ? "-" + shiftTVProgram : "+" + Math.abs(shiftTVProgram)) + " time_end FROM tvprogram_program WHERE id_source=" + idSource + " AND id_channel=?" +
                " AND ( " +
                "(time_start>=" + (timeStart + shiftTVProgram) + " AND " + (timeEnd + shiftTVProgram) + ">time_end) OR " +
                "(time_start<" + (timeEnd + shiftTVProgram) + " AND " + (timeEnd + shiftTVProgram) + "<time_end) ) ORDER BY time_start";

        // This cursor is owned by the adapter and closed in onDestroyView.
        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().database.rawQuery(rawquery, new String[]{String.valueOf(idChannel)});
        long timeCurrent = System.currentTimeMillis();
        int current = 0, index = 0;

        // Only on the page holding now does current become the index of the last programme
        // starting at or before now. E.g. with starts 08:00, 09:00 and 10:00 at 09:30, rows 0 and
        // 1 qualify, row 2 stops the loop, and current is 1.
        if ((timeCurrent > timeStart) && (timeCurrent < timeEnd)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getLong(cursor.getColumnIndex("time_start")) <= timeCurrent) {
                    current = index;
                    index++;
                    cursor.moveToNext();
                } else break;
            }
        }

        adapter = new EPGChannelCursorAdapter(getActivity(),
                R.layout.item_tvprogram_channel,
                cursor,
                new String[]{},
                new int[]{}, reminders);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                // Column 4 is the shifted start time, the same key the reminder map uses.
                if (reminders.containsKey(cursor.getLong(4))) {
                    UtilsDialogs.DialogYesNo(getActivity(), R.string.remove_reminder, R.string.remove, new UtilsDialogs.OnDialogInputListener() {
                        @Override
                        public void PositiveClick(String text) {
                            // Repositioned because binding rows moves the shared cursor while the
                            // dialog is open. Checked again because reminders may have changed
                            // meanwhile.
                            cursor.moveToPosition(position);
                            if (reminders.containsKey(cursor.getLong(4))) {
                                Reminder.removeReminder(reminders.get(cursor.getLong(4)));
                                refreshReminders();
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void NegativeClick() {

                        }
                    });
                } else {
                    UtilsDialogs.DialogYesNo(getActivity(), R.string.set_reminder, R.string.set, new UtilsDialogs.OnDialogInputListener() {
                        @Override
                        public void PositiveClick(String text) {
                            cursor.moveToPosition(position);
                            DBHelperEPG dbTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram();
                            // Columns 1, 4 and 5 are the title, shifted start and shifted end.
                            Reminder.setReminder(getActivity(), dbTVProgram.GetBaseIDChannel(idSource, idChannel), dbTVProgram.GetChannelName(idSource, idChannel), cursor.getString(1), cursor.getLong(4), cursor.getLong(5));
                            refreshReminders();
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void NegativeClick() {
                        }
                    });
                }
            }
        });
        // Index 0 is already at the top, so only a later programme needs selecting.
        if (current > 0)
            list.setSelection(current);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        idSource = arguments.getLong("id_source");
        idChannel = arguments.getString("id_channel");
        curDate = arguments.getString("date");
        shiftPlaylist = arguments.getInt("shift");

        try {

            Date dateStart = dateFormatter.parse(curDate + " 0000");
            Date dateEnd = dateFormatter.parse(curDate + " 2359");

            timeStart = dateStart.getTime();
            // The page ends at 23:59:59.999, so a programme starting in the last minute is listed.
            timeEnd = dateEnd.getTime() + 59999;
        } catch (ParseException e) {
            // With both bounds 0 the current-programme search in onActivityCreated is skipped.
            timeStart = 0;
            timeEnd = 0;
            e.printStackTrace();
        }

        // Source offset minus playlist offset, in hours, then in milliseconds; e.g. 3 and 1 give 2
        // * 3600000 = 7200000.
        shiftTVProgram = LazyIPTVApplication.getInstance().GetDBHelperTVProgram().GetShiftTVProgram(idSource);
        // hours to milliseconds
        shiftTVProgram = (shiftTVProgram - shiftPlaylist) * 3600000;

        // Needs idSource and idChannel, which are set above.
        refreshReminders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simplelist, container, false);
        list = (ListView) rootView.findViewById(R.id.list);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The programme cursor is opened again in onActivityCreated when the view comes back.
        adapter.getCursor().close();
    }

    /**
     * The argument keys must match those read in onCreate.
     */
    public static FragmentEPGPage newInstance(long _idSource, String _idChannel, String curDate, int shift) {
        FragmentEPGPage f = new FragmentEPGPage();
        Bundle args = new Bundle();
        args.putLong("id_source", _idSource);
        args.putString("id_channel", _idChannel);
        args.putString("date", curDate);
        args.putInt("shift", shift);

        f.setArguments(args);

        return f;
    }


}
