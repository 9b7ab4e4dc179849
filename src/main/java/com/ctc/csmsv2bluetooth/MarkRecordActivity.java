/*
 * Shows the stored location records in a list and returns the user's choice to the activity that
 * started it. A tap opens a popup to rename a record, edit its remark, or hand that single record
 * back with result code 0; the button returns the whole list with result code 1. A long press
 * starts a multi-select action mode for deleting records or selecting them all. Every change goes
 * to MessageStore and is followed by reloadRecords, which queries on a worker thread and hands the
 * rows to refreshHandler. refreshHandler then refills the shared records list that the adapter
 * reads.
 */
package com.ctc.csmsv2bluetooth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.MessageStore.Location;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;

public class MarkRecordActivity extends BaseActivity implements View.OnClickListener{

	private ListView recordList;
	private MessageStore recordStore;
	/**
	 * Holds the records list by reference, so the adapter shows whatever refreshHandler puts into
	 * it once notified.
	 */
	private ReceivedLocationRecordActivity.LocationRecordAdapter listAdapter;
	private Button markButton;
	private ProgressDialog progressDialog;

	/**
	 * Filled only by refreshHandler, and indexed directly by list position in the click and check
	 * callbacks.
	 */
	private ArrayList<Location> records = new ArrayList<Location>();
	/**
	 * Built as a field, so it is bound to the looper of the thread that creates the activity. Any
	 * message, whatever its what value, puts the queried records it carries into the list,
	 * refreshes it and dismisses the dialog.
	 */
	private Handler refreshHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			records.clear();
			records.addAll((ArrayList<Location>) msg.obj);
			listAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.action_mark);
		recordList = (ListView)findViewById(R.id.location_record_list);
		recordList.setEmptyView(findViewById(android.R.id.empty));
		// With this mode, a long press starts the action mode driven by choiceModeListener, while
		// plain taps still reach the item click listener.
		recordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		recordList.setMultiChoiceModeListener(choiceModeListener);
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Captured as final so the popup callbacks act on the record that was tapped, even
				// if the list is reloaded meanwhile.
				final Location location = records.get(position);
				PopupMenu popup = new PopupMenu(MarkRecordActivity.this, view, Gravity.END);
				popup.inflate(R.menu.location_item);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId())
						{
						case R.id.action_rename:
							// The second argument selects the edited field: 0 is the name, and any
							// other value is the remark.
							showEditDialog(location, 0);
							break;
						case R.id.action_modify_remark:
							showEditDialog(location, 1);
							break;
						case R.id.action_mark:
							Intent intent = new Intent();
							intent.putExtra("location", location);
							setResult(0, intent);
							finish();
							break;
						}
						return true;
					}
					
				});
				popup.show();
			}
			
		});
		recordStore = new MessageStore(this);
		listAdapter = new ReceivedLocationRecordActivity.LocationRecordAdapter(this, records);
		recordList.setAdapter(listAdapter);
		
		markButton = (Button)findViewById(R.id.btn_marking);
		markButton.setOnClickListener(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在查询,请稍候...");
		
		reloadRecords();
	}
	
	/**
	 * Edits one field of the given record in place, saves it and reloads. Cancelling leaves the
	 * record untouched.
	 */
	private void showEditDialog(final Location location, final int type)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.alertdialog_set, null);
		final EditText contentEdit = (EditText)view.findViewById(R.id.content);
		if(type == 0)
		{
			builder.setTitle("重命名");
			// A rename is capped at 10 characters; a remark is capped at 30 characters.
			contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
			contentEdit.setText(location.name);
		}
		else
		{
			builder.setTitle("修改备注");
			contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
			contentEdit.setText(location.content);
		}
		// Puts the cursor after the prefilled text so typing appends to it.
		contentEdit.setSelection(contentEdit.getText().length());
		builder.setView(view, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newText = contentEdit.getText().toString();
				if(type == 0)
					location.name = newText;
				else
					location.content = newText;
				// The Location object is changed before it is saved; the reload then replaces the
				// list with fresh objects from the store.
				recordStore.updateLocation(location);
				reloadRecords();
			}
			
		});
		builder.show();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.location_record;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Sends the full list as currently loaded, not only the checked items.
		intent.putExtra("locations", records);
		setResult(1, intent);
		finish();
	}
	
	/**
	 * Queries on a worker thread, and the handler message refills the shared list and tells the
	 * adapter on the main thread. Every reload must pass through here so that each show of the
	 * progress dialog is matched by the dismiss in refreshHandler.
	 */
	private void reloadRecords()
	{
		progressDialog.show();
		new Thread(){
			public void run()
			{
				// Whatever the store returns becomes msg.obj, and refreshHandler casts it to
				// ArrayList<Location>.
				refreshHandler.obtainMessage(0, recordStore.getLocationsByTypeAndDates(3, null)).sendToTarget();
			}
		}.start();
	}
	/**
	 * Maps list position to record for the items checked in the current action mode; it is emptied
	 * when that mode ends.
	 */
	SparseArray<Location> checkedItems = new SparseArray<Location>();
	
	private AbsListView.MultiChoiceModeListener choiceModeListener = new AbsListView.MultiChoiceModeListener()
	{
		TextView countView = null;
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs after both delete and cancel, since both call mode.finish(), so no stale
			// positions survive into the next selection.
			checkedItems.clear();
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			View titleView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mulit_choice_tip, null);
			((TextView)titleView.findViewById(R.id.action_mode_title)).setText("");
			mode.setCustomView(titleView);
			countView = (TextView) titleView.findViewById(R.id.action_mode_count);
			// Item ids 0 (delete) and 1 (select all) are the ids that onActionItemClicked
			// dispatches on.
			menu.add(0, 0, 0, "删除");
			menu.add(0, 1, 1, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			listAdapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			if(item.getItemId() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MarkRecordActivity.this);
				builder.setTitle(getResources().getString(R.string.attention));
				builder.setMessage(getResources().getString(R.string.sure_to_delete_it));
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checkedItems.size(); ++i) {
							int key = checkedItems.keyAt(i);
							// Reads every checked record's id before mode.finish() below clears
							// checkedItems.
							recordStore.deleteLocation(checkedItems.get(key).id);
						}
						reloadRecords();
						mode.finish();
					}
					
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						mode.finish();
					}
					
				});
				builder.show();
			}
			else if(item.getItemId() == 1)
			{
				// Each setItemChecked call in this mode goes back through
				// onItemCheckedStateChanged, which fills checkedItems and updates the count.
				for(int i = 0; i < records.size(); ++i)
					recordList.setItemChecked(i, true);
			}
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			if(checked)
				checkedItems.put(position, records.get(position));
			else
				checkedItems.remove(position);
			// countView is set in onCreateActionMode, which runs before any check change is
			// delivered.
			countView.setText(String.valueOf(checkedItems.size()));
		}
		
	};
}
