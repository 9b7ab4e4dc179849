/*
 * Lists the tracks held in MessageStore. Tapping one opens a menu that either returns it to the
 * caller (result code 4, extra "track") or exports it as a GPX file to external storage. A long
 * press starts a modal multi-select mode with delete and select-all actions. The tracks list is
 * loaded once in onCreate and shared by the adapter, the choice listener and the menu handlers.
 * reloadTracks refills that same list in place, so the adapter never needs a new list.
 * selectedTracks maps checked positions to tracks while the mode is active and is emptied when the
 * mode ends.
 */
package com.ctc.csmsv2bluetooth;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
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
import com.ctc.apps.data.Track;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.GpxFile;
import com.ctc.csmsv2bluetooth.dd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class TrackRecordActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private MessageStore trackStore;
    private ArrayList<Track> tracks;
    private TrackAdapter adapter;
    /**
     * Keys are list positions, not track ids, so they only match tracks as it was when the rows
     * were checked.
     */
    private SparseArray<Track> selectedTracks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_track_records);

        listView = findViewById(R.id.track_record_list);
        // Shown in place of the list whenever the adapter reports zero rows.
        listView.setEmptyView(findViewById(android.R.id.empty));
        trackStore = new MessageStore(this);
        tracks = trackStore.getAllTracks();

        adapter = new TrackAdapter();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A long press enters the action mode handled by choiceListener; a plain tap still goes to
        // onItemClick.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(choiceListener);
    }

    private final AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

        // Assigned in onCreateActionMode, which runs before any check-state callback writes the
        // count.
        TextView countView = null;

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode by any route drops the selection and redraws the rows.
            TrackRecordActivity.this.selectedTracks.clear();
            TrackRecordActivity.this.adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            View rootView =
                    LayoutInflater.from(TrackRecordActivity.this).inflate(R.layout.mulit_choice_tip, null);
            TextView headTitle = rootView.findViewById(R.id.action_mode_title);
            headTitle.setText("");
            mode.setCustomView(rootView);
            countView = rootView.findViewById(R.id.action_mode_count);

            // Item ids 0 (delete) and 1 (select all) are the values onActionItemClicked tests.
            menu.add(0, 0, 0, "删除").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 1, 1, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            adapter.notifyDataSetChanged();

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TrackRecordActivity.this);
                builder.setTitle(getResources().getString(R.string.attention));
                builder.setMessage(getResources().getString(R.string.sure_to_delete_it));
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Walks the SparseArray by index, turns each index into its position key,
                        // and deletes that stored track by its id. The list is then reloaded and
                        // the mode is ended, which clears the selection.
                        for (int i = 0; i < selectedTracks.size(); i++) {
                            int key = selectedTracks.keyAt(i);
                            trackStore.deleteTrack((selectedTracks.get(key)).getId());
                        }

                        reloadTracks();
                        mode.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling also ends the action mode, so the selection is dropped rather
                        // than kept.
                        dialog.cancel();
                        mode.finish();
                    }
                });
                builder.show();

            } else if (item.getItemId() == 1) {
                // Each setItemChecked call triggers onItemCheckedStateChanged, which fills
                // selectedTracks; with 3 tracks the count reads 3.
                for (int i = 0; i < tracks.size(); i++) {
                    listView.setItemChecked(i, true);
                }

            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(
                ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                // Re-checking a position overwrites the same key, so the count stays the same;
                // unchecking removes it.
                selectedTracks.put(position, tracks.get(position));
            } else {
                selectedTracks.remove(position);
            }
            countView.setText(String.valueOf(selectedTracks.size()));
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

        // A single tap opens a per-row menu anchored to the end of the tapped row.
        PopupMenu popup = new PopupMenu(this, view, Gravity.END);
        popup.inflate(R.menu.track_item);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_show_track) {
                Intent data = new Intent();
                data.putExtra("track", tracks.get(position));
                // Result code 4 with the chosen Track lets the caller show it; the screen closes
                // right away.
                setResult(4, data);
                finish();

            } else {
                // Every menu item other than show-track exports.
                exportTrack(tracks.get(position));
            }
            return true;
        });
        popup.show();

    }

    private void exportTrack(Track track) {

        // The track must have at least one location, because the first one supplies the address
        // used in the file name.
        String address = track.getLocations().get(0).address;
        String dateStr = DateUtil.formatDate("yyyyMMddHHmmss", track.getDatetime());
        String fileName =
                String.format(getString(R.string.format_track_file_name), address, dateStr);
        // The file is written at the root of external storage; the dialog later shows only the
        // file name.
        String filePath = Environment.getExternalStorageDirectory() + File.separator + fileName;
        boolean result = GpxFile.writeGpx(filePath, track);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (result) {
            builder.setTitle(R.string.export_success)
                    .setMessage(String.format(getString(R.string.format_file_path), fileName));
            // Scanning the new file makes it visible to other apps without waiting for a rescan.
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null);

        } else {
            builder.setMessage(R.string.export_failed);
        }

        builder.setPositiveButton(R.string.confirm, null);
        builder.show();
    }

    private void reloadTracks() {
        // The list is refilled in place because the adapter and the listeners all read this same
        // object.
        tracks.clear();
        tracks.addAll(trackStore.getAllTracks());
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_track_record;
    }

    private class TrackAdapter extends BaseAdapter {
        /**
         * Reassigned from the row's tag on every getView call, so it only holds the row being
         * bound.
         */
        private ViewHolder holder;

        @Override
        public Object getItem(int position) {
            return getTrack(position);
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        public Track getTrack(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching the position keys used in selectedTracks.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; its holder is saved as
            // the tag for reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(TrackRecordActivity.this, R.layout.item_track_record, null);
                holder.numberView = convertView.findViewById(R.id.tv_bd_number);
                holder.timeView = convertView.findViewById(R.id.tv_datetime);
                holder.infoView = convertView.findViewById(R.id.tv_info);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();
            Track track = tracks.get(position);
            int size = track.getLocations().size();
            holder.numberView.setText(String.valueOf(track.getTerminal()));
            holder.timeView.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", track.getDatetime()));

            // Shows the number of points, for example "共12个位置点" for a track with 12 locations.
            holder.infoView.setText(String.format(Locale.getDefault(), "共%d个位置点", size));

            return convertView;
        }

        class ViewHolder {
            TextView numberView;
            TextView timeView;
            TextView infoView;
        }
    }
}
