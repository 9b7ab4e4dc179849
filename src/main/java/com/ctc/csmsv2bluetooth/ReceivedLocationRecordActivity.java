/*
 * Lists the latest stored location records for a set of type codes and lets the user open one or
 * delete several at once. onCreate wires the list, adapter and progress dialog. It then calls
 * applyLocationType to pick the type codes from the launching intent, and calls loadRecords to
 * query MessageStore on a background thread. The query result comes back through the handler on
 * the main thread, which refills the records list that the activity and LocationRecordAdapter both
 * read. A long press starts a multi-choice mode whose listener collects checked rows in
 * selectedItems and calls deleteLocationsByAddress for each selected row's address.
 */
package com.ctc.csmsv2bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;

public class ReceivedLocationRecordActivity extends BaseActivity {
    /**
     * The adapter is given this same list instance, so the handler's in-place refill is what makes
     * new rows visible to it.
     */
    private ArrayList<MessageStore.Location> records = new ArrayList<>();
    /**
     * Defaults to 2 when the intent has no locationType extra; only the values 2 and 4 change the
     * title and the type codes.
     */
    private int locationType = 2;
    /**
     * Type codes used for the store query and sent to the detail screen; they stay {2} if
     * locationType is neither 2 nor 4.
     */
    private int [] types = {2};
    private MessageStore recordStore;
    private LocationRecordAdapter adapter;
    private ListView listView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The marking button from the shared layout is hidden on this screen.
        findViewById(R.id.btn_marking).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.location_record_list);
        // The android.R.id.empty view is shown whenever the adapter has no rows, including before
        // the first query returns.
        listView.setEmptyView(findViewById(android.R.id.empty));
        recordStore = new MessageStore(this);
        adapter = new LocationRecordAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReceivedLocationRecordActivity.this, LocationDetailActivity.class);
                // The detail screen gets the same type codes used for this list plus the tapped
                // row's address; requestCode 0 routes its reply to onActivityResult.
                intent.putExtra("types", types);
                intent.putExtra("address", records.get(position).address);
                startActivityForResult(intent, 0);
            }
        });

        // In modal multi-choice mode a long press starts the action mode handled by
        // multiChoiceListener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询,请稍候...");

        // Order matters: types must be set before loadRecords starts its thread, because the
        // thread reads that field.
        applyLocationType();
        loadRecords();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-null result intent is forwarded to this screen's caller and the screen closes;
        // coming back with no data leaves the list open.
        if (data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void applyLocationType() {
        Intent intent = getIntent();
        if (intent != null) {
            locationType = intent.getIntExtra("locationType", 2);
        }
        // Example: an intent with locationType 4 shows the SOS title and queries types 4, 8, 5 and
        // 10.
        switch (locationType) {
            case 2:
                setTitle(R.string.action_report_location);
                ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.action_report_location));
                types = new int[]{2, 6, 1};
                break;
            case 4:
                setTitle(R.string.action_sos_records);
                ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.action_sos_records));
                types = new int[]{4, 8, 5, 10};
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps a list position to the record checked there; filled by onItemCheckedStateChanged and
     * emptied when the action mode ends.
     */
    SparseArray<MessageStore.Location> selectedItems = new SparseArray<>();

    @Override
    public int getLayoutId() {
        return R.layout.location_record;
    }

    //长按，全选 删除
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        // Count label from the action mode's custom view; it is set in onCreateActionMode before
        // any check change arrives.
        TextView countView = null;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here means the next action mode does not start with earlier selections.
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            View v = LayoutInflater.from(ReceivedLocationRecordActivity.this).inflate(R.layout.mulit_choice_tip, null);
            TextView title = (TextView) v.findViewById(R.id.action_mode_title);
            title.setText("");
            mode.setCustomView(v);
            countView = (TextView) v.findViewById(R.id.action_mode_count);
            // Item id 0 is delete and id 1 is select all; onActionItemClicked branches on these
            // ids.
            menu.add(0, 0, 0, "删除");
            MenuItem selectAll = menu.add(0, 1, 1, "全选");
            selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onPrepareActionMode (ActionMode mode, Menu menu){
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked (final ActionMode mode, MenuItem item){
            if (item.getItemId() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReceivedLocationRecordActivity.this);
                builder.setTitle(getResources().getString(R.string.attention));
                builder.setMessage(getResources().getString(R.string.sure_to_delete_it));

                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each selected position is turned into its record's address, so
                                // two rows with the same address lead to two delete calls for that
                                // address.
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    int position = selectedItems.keyAt(i);
                                    recordStore.deleteLocationsByAddress(selectedItems.get(position).address);
                                }
                                // Reload so the list matches the store, then end the action mode,
                                // which clears selectedItems through onDestroyActionMode.
                                loadRecords();
                                mode.finish();
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                mode.finish();
                            }
                        });

                builder.show();

            } else if (item.getItemId() == 1) {
                // Each setItemChecked call goes through the list's choice handling, which reports
                // to onItemCheckedStateChanged and so fills selectedItems and the count.
                for (int index = 0; index < records.size(); index++) {
                    listView.setItemChecked(index, true);
                }
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged (ActionMode mode, int position, long id,boolean checked){
            if (checked) {
                // Keyed by position, so unchecking a row removes exactly the entry its check
                // added.
                selectedItems.put(position, records.get(position));
            } else {
                selectedItems.remove(position);
            }
            // Example: checking three rows and then unchecking one shows 2.
            countView.setText(String.valueOf(selectedItems.size()));

        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so clearing and refilling the shared list cannot race with
            // the adapter drawing rows.
            records.clear();
            // msg.obj is the list returned by getLatestLocationsByType, posted by the thread in
            // loadRecords.
            records.addAll((ArrayList<MessageStore.Location>) msg.obj);
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    };

    private void loadRecords() {
        // The dialog stays up until handleMessage dismisses it after the query returns.
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                // Only the store query runs off the main thread; its result is handed to the
                // handler, which does all list and view updates.
                handler.obtainMessage(0, recordStore.getLatestLocationsByType(types)).sendToTarget();
            }
        }.start();
    }


    /**
     * Shows one MessageStore.Location per row, and the record's type code decides which labels are
     * visible and what they say.
     */
    public static class LocationRecordAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<MessageStore.Location> records = new ArrayList<>();

        public LocationRecordAdapter(Context context, ArrayList<MessageStore.Location> records) {
            this.context = context;
            // A null list leaves the empty default in place, so getCount returns 0 instead of
            // failing.
            if (records != null) {
                this.records = records;
            }
        }
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }
        /**
         * Holds the holder of the row being bound; it is reassigned from the view tag on every
         * getView call.
         */
        ViewHolder holder;
        class ViewHolder {
            TextView address;
            TextView name;
            TextView sentTime;
            TextView receiveTime;
            TextView msg;
            TextView type;
            TextView remark;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows inflate the layout once and cache their views in the tag; recycled rows
            // reuse that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.location_item, null);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.receiveTime = (TextView) convertView.findViewById(R.id.receive_time);
                holder.msg = (TextView) convertView.findViewById(R.id.msg);
                holder.remark = (TextView) convertView.findViewById(R.id.remark);
                holder.sentTime = (TextView) convertView.findViewById(R.id.sent_time);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();

            MessageStore.Location record = records.get(position);

            holder.address.setText(record.address);
            holder.receiveTime.setText(record.receiveDate);
            holder.sentTime.setText("发送时间:" + record.date);
            // Example: lng 116.4 and lat 39.9 print with six decimals as 116.400000 and 39.900000.
            holder.msg.setText(String.format("经度：%.6f ，纬度：%.6f", record.lng, record.lat));

            // When the looked-up name equals the address, the name label is hidden but keeps its
            // space; otherwise the name is shown in parentheses.
            String name = ContactsHelper.getInstance(context).lookupName(record.address);
            if (record.address.equals(name)) {
                holder.name.setVisibility(View.INVISIBLE);
            } else {
                holder.name.setText("(" + name + ")");
                holder.name.setVisibility(View.VISIBLE);
            }

            // Type 3 gets the remark prefix and every other type the content prefix; empty content
            // shows the placeholder text.
            String remarkHint = 3 == record.type ? "备注:" :"内容:";
            remarkHint += TextUtils.isEmpty(record.content) ? "无" : record.content;
            holder.remark.setText(remarkHint);

            // Rows are recycled, so a view that a case does not set keeps the visibility left by
            // the last row bound to it.
            switch(record.type) {
                case 1:
                    holder.type.setText("北斗定位");
                    holder.remark.setVisibility(View.GONE);
                    holder.sentTime.setVisibility(View.GONE);
                    holder.msg.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.type.setText("接收报位");
                    holder.remark.setVisibility(View.GONE);
                    holder.sentTime.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    holder.address.setVisibility(View.GONE);
                    holder.name.setVisibility(View.VISIBLE);
                    holder.type.setVisibility(View.GONE);
                    holder.remark.setVisibility(View.VISIBLE);
                    holder.sentTime.setVisibility(View.GONE);
                    holder.name.setText(record.name);
                    break;
                case 4:
                case 5:
                    holder.type.setText("接收");
                    holder.remark.setVisibility(View.VISIBLE);
                    holder.sentTime.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    // The destination taken from content is appended only when content is
                    // non-empty.
                    holder.type.setText("发送报位" + (TextUtils.isEmpty(record.content) ? "":"到" + record.content));
                    holder.remark.setVisibility(View.GONE);
                    holder.sentTime.setVisibility(View.GONE);
                    holder.msg.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    holder.type.setText("发送调位");
                    holder.remark.setVisibility(View.GONE);
                    holder.sentTime.setVisibility(View.GONE);
                    holder.msg.setVisibility(View.GONE);
                    break;
                case 8:
                case 10:
                    holder.type.setText("发送");
                    holder.remark.setVisibility(View.VISIBLE);
                    holder.sentTime.setVisibility(View.GONE);
                    break;
                case 9:
                    holder.type.setText("接收" + record.content);
                    holder.remark.setVisibility(View.GONE);
                    holder.sentTime.setVisibility(View.VISIBLE);
                    holder.msg.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }

}
