/*
 * Lists stored location records of types 7 and 9, using ReceivedLocationRecordActivity's adapter
 * over the records list. The query runs on a background thread while a progress dialog shows, and
 * refreshHandler puts the results into the list on the main thread. A long press starts a
 * contextual action mode for selecting many records, deleting them after a confirmation, or
 * selecting all of them. A delete reloads the list through the same path.
 */
package com.ctc.csmsv2bluetooth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;

public class HistoryCallLocationRecordActivity extends BaseActivity implements View.OnClickListener {

    private ArrayList<MessageStore.Location> records = new ArrayList<MessageStore.Location>();

    private ListView listView;

    private ReceivedLocationRecordActivity.LocationRecordAdapter recordAdapter;

    private ProgressDialog progressDialog;

    private MessageStore locationStore;

    /**
     * Runs on the main thread once the background query in loadRecords finishes. It puts the
     * queried rows into the list, refreshes it and closes the progress dialog.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Clearing first means a reload after a delete does not duplicate rows.
            records.clear();
            records.addAll((ArrayList<MessageStore.Location>) msg.obj);
            recordAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_record);
        setTitle(R.string.action_history_call);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.action_history_call));
        listView = (ListView) findViewById(R.id.location_record_list);
        // When records is empty, the ListView shows the android.R.id.empty view in place of rows.
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The marking button in the shared layout is hidden on this screen.
        findViewById(R.id.btn_marking).setVisibility(View.GONE);
        locationStore = new MessageStore(this);
        recordAdapter = new ReceivedLocationRecordActivity.LocationRecordAdapter(this, records);
        listView.setAdapter(recordAdapter);

        // In multiple-modal mode, a long press starts the action mode and reports each check
        // change to choiceListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(choiceListener);

        // The dialog must exist before loadRecords runs, because loadRecords shows it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询,请稍候...");
        loadRecords();
    }

    @Override
    public void onClick(View v) {
        // Builds the returned list from every record whose type is not 7 and sends it back with
        // result code 1.
        ArrayList<MessageStore.Location> locations = new ArrayList<MessageStore.Location>();
        for (int i = 0; i < records.size(); i++) {
            MessageStore.Location l = records.get(i);
            if (l.type != 7) {
                locations.add(l);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("locations", locations);
        setResult(1, intent);
        finish();
    }

    private void loadRecords() {
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Dates are null and types are {7, 9}. The list the adapter shows is only
                // changed on the main thread, by refreshHandler.
                refreshHandler.obtainMessage(0, locationStore.getLocationsByDates(null, new int[]{7, 9})).sendToTarget();
            }
        }.start();
    }

    /**
     * Maps list position to record for the rows checked in the current action mode. It is emptied
     * when the mode ends.
     */
    SparseArray<MessageStore.Location> selectedRecords = new SparseArray<MessageStore.Location>();
    /**
     * 多选
     */
    private AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            selectedRecords.clear();
            recordAdapter.notifyDataSetChanged();
        }

        TextView countView = null;

        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            // Inflates a custom header with an empty title and a count label;
            // onItemCheckedStateChanged keeps the count label up to date.
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mulit_choice_tip, null);
            TextView title = (TextView) v.findViewById(R.id.action_mode_title);
            title.setText("");
            actionMode.setCustomView(v);
            countView = (TextView) v.findViewById(R.id.action_mode_count);

            // Item 0 deletes and item 1 selects all; onActionItemClicked tells them apart by these
            // IDs.
            menu.add(Menu.NONE, 0, 0, "删除");
            MenuItem selectMenu = menu.add(Menu.NONE, 1, 1, "全选");
            selectMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            recordAdapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryCallLocationRecordActivity.this);
                builder.setTitle(getResources().getString(R.string.attention));

                builder.setMessage(getResources().getString(R.string.sure_to_delete_it));

                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletes each selected record from the store by its ID. The list then
                        // reloads from the store, and finishing the action mode clears the
                        // selection.
                        for (int i = 0; i < selectedRecords.size(); i++) {
                            int key = selectedRecords.keyAt(i);
                            MessageStore.Location selectedRecord = selectedRecords.get(key);
                            locationStore.deleteLocation(selectedRecord.id);
                        }

                        loadRecords();
                        actionMode.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        actionMode.finish();
                    }
                });
                builder.show();
            } else if (menuItem.getItemId() == 1) {

                // Checking each row fires onItemCheckedStateChanged, which fills selectedRecords
                // and updates the count. For example, 5 rows end with a count of "5".
                for (int i = 0; i < records.size(); i++) {
                    listView.setItemChecked(i, true);
                }
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id,
                                              boolean isChecked) {
            if (isChecked) {
                // The position is used as an index into records, the same list the adapter
                // displays.
                selectedRecords.put(position, records.get(position));
            } else {
                selectedRecords.remove(position);
            }
            countView.setText(String.valueOf(selectedRecords.size()));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is not changed.
            return false;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.location_record;
    }
}
