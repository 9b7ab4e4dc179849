/*
 * Lists stored command records for the dates picked in a filter dialog, and lets the user
 * multi-select and delete them. onCreate binds the list to RecordAdapter, which reads the shared
 * records list, and then opens the date dialog. Confirming a non-empty date choice stores
 * selectedDates and calls reloadRecords, which refills records from MessageStore. The multi-choice
 * listener tracks checked rows in checkedItems, keyed by list position. Delete removes each
 * checked command by id and reloads with the same dates. DateFilterAdapter keeps one check flag
 * per date and reports changes so the dialog's select-all box stays in step.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OprationRecordActivity extends BaseActivity {

	private MessageStore recordManager;

	/**
	 * Shared by RecordAdapter and the multi-choice listener, with list positions used as indexes.
	 * Only reloadRecords refills it, always by clearing first.
	 */
	private ArrayList<MessageStore.Command> records = new ArrayList<MessageStore.Command>();

	/**
	 * Maps a list position to the command shown there when it was checked, so deletion does not
	 * need to look up records again.
	 */
	SparseArray<MessageStore.Command> checkedItems=new SparseArray<MessageStore.Command>();
	private ListView recordList;
	private RecordAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.action_op);

		recordList = (ListView) findViewById(R.id.location_record_list);
		// 如果记录为空，则显示一条空提示
		recordList.setEmptyView(findViewById(android.R.id.empty));
		// The layout from getLayoutId has a marking button, and it is hidden on this screen.
		findViewById(R.id.btn_marking).setVisibility(View.GONE);

		recordManager = new MessageStore(this);
		adapter = new RecordAdapter();
		recordList.setAdapter(adapter);
		// Modal multi-choice starts an action mode on long press, and multiChoiceListener drives
		// that mode.
		recordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		recordList.setMultiChoiceModeListener(multiChoiceListener);
		// records stay empty until the dialog is confirmed, so cancelling it leaves only the empty
		// view.
		showDateFilterDialog();
	}

	private AbsListView.MultiChoiceModeListener multiChoiceListener=new AbsListView.MultiChoiceModeListener() {
		
		// Set in onCreateActionMode. onItemCheckedStateChanged writes to it, so the action mode
		// must be created before any check change arrives.
		TextView countView=null;
		
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			// Item ids 0 and 1 are the ones added in onCreateActionMode: 0 asks to delete and 1
			// checks every row.
			if(item.getItemId()==0){
				 AlertDialog.Builder builder =new AlertDialog.Builder(OprationRecordActivity.this);
				 builder.setTitle(getResources().getString(R.string.attention));
				 builder.setMessage(getResources().getString(R.string.sure_to_delete_it));
				 builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// i walks the array's index while keyAt gives the stored position. For
						// checked rows 2 and 5, i = 1 gives position 5, and get(5) returns that
						// row's command.
						for (int i = 0; i < checkedItems.size(); i++) {
							int position=checkedItems.keyAt(i);
							recordManager.deleteCommand(checkedItems.get(position).id);
						}
						// The reload uses the same selectedDates. mode.finish then runs
						// onDestroyActionMode, which clears checkedItems.
						reloadRecords();
						mode.finish();
					}
				});
				 builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
					    mode.finish();
					}
				});
				 builder.show();
			}
			else if(item.getItemId()==1){
				// Each setItemChecked call fires onItemCheckedStateChanged, so checkedItems fills
				// with every record and the counter follows.
				for(int i=0;i<records.size();i++){
					recordList.setItemChecked(i, true);
				}
			}
			return true;
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
				boolean checked) {
			if(checked){
				// put on an existing key replaces it, so checking the same row again does not
				// raise the count.
				checkedItems.put(position, records.get(position));
			}
			else {
				checkedItems.remove(position);
			}
			countView.setText(String.valueOf(checkedItems.size()));
		}
		
		
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false means the menu built in onCreateActionMode is left as it is.
			return false;
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			View v=LayoutInflater.from(getApplicationContext()).inflate(R.layout.mulit_choice_tip, null);
			((TextView)v.findViewById(R.id.action_mode_title)).setText("");
			mode.setCustomView(v);
			countView=(TextView)v.findViewById(R.id.action_mode_count);
			menu.add(0, 0, 0, "删除");
			menu.add(0, 1, 1, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			adapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing here means the next action mode starts from zero. This also covers the
			// finish after a delete or cancel.
			checkedItems.clear();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Relies on selectedDates already being set. It is called only after the dialog accepts a
	 * non-empty choice, or after a delete that can happen only once records are shown.
	 */
	private void reloadRecords() {
		records.clear();
		records.addAll(recordManager.getCommands(selectedDates));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Assigned only by the date dialog's confirm button.
	 */
	ArrayList<Date> selectedDates;

	public void showDateFilterDialog() {
		DialogBuilder dialog = new DialogBuilder(this, true);
		dialog.setTitle("选择查询日期");
		ArrayList<Date> dates = new ArrayList<Date>();
		Calendar c=Calendar.getInstance();
		// Builds ten dates from today backwards. Each step moves the same Calendar back one day,
		// so index 0 is today and index 9 is nine days earlier.
		for(int i=0;i<10;i++){
			dates.add(c.getTime());
			c.add(Calendar.DATE, -1);
		}
		View view=View.inflate(this, R.layout.layout_datepick, null);
		dialog.setView(view);
		final CheckBox checkAll=(CheckBox)view.findViewById(R.id.check_all);
		GridView gvDates=(GridView)view.findViewById(R.id.gv_dates);
		final DateFilterAdapter dateAdapter=new DateFilterAdapter(this, dates);
		// Toggling the select-all box overwrites every per-date flag and then redraws the grid.
		final CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				dateAdapter.setAllChecked(isChecked);
				dateAdapter.notifyDataSetChanged();
			}
		};
		checkAll.setOnCheckedChangeListener(checkListener);
		dateAdapter.setListener(new DateFilterAdapter.OnAllCheckedListener() {
			
			@Override
			public void onAllCheckedChanged(boolean checked) {
				// checkListener is detached while the box is synced. Otherwise setChecked(false)
				// would run setAllChecked(false): unchecking one of ten checked dates would clear
				// all ten.
				checkAll.setOnCheckedChangeListener(null);
				if(dateAdapter.isAllChecked()){
					checkAll.setChecked(true);
				}
				else{
					checkAll.setChecked(false);
				}
				checkAll.setOnCheckedChangeListener(checkListener);
			}
		});
		gvDates.setAdapter(dateAdapter);
		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						selectedDates=dateAdapter.getSelectedDates();
						// dismiss is called only when at least one date is chosen.
						if(selectedDates.isEmpty()){
							Toast.makeText(OprationRecordActivity.this, "请选择查询日期", Toast.LENGTH_SHORT).show();
						}
						else{
							reloadRecords();
							dialog.dismiss();
						}
					}
				});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		dialog.show();
	}

	public static class DateFilterAdapter extends BaseAdapter {
		private List<Date> dates;
		private ArrayList<Boolean> checkStates=new ArrayList<Boolean>();
		private Context context;

		public DateFilterAdapter(Context context, List<Date> dates) {
			this.dates = dates;
			this.context = context;
			// Today starts checked and the rest start unchecked, one flag per date. For ten dates
			// this gives one true followed by nine false.
			checkStates.add(true);
			for(int i=0;i<dates.size()-1;i++){
				checkStates.add(false);
			}
		}

		@Override
		public int getCount() {
			return dates == null ? 0 : dates.size();
		}

		@Override
		public Object getItem(int position) {
			return dates == null ? null : dates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private OnAllCheckedListener listener;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.gv_dates_item, null);
			}
			CheckBox tv= (CheckBox) convertView.findViewById(android.R.id.text1);
			tv.setText(DateUtil.formatDate("MM月dd", dates.get(position)));
			// A reused box still holds the listener of the position it showed before.
			tv.setOnCheckedChangeListener(null);
			tv.setChecked(checkStates.get(position));
			tv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
					// position is captured per bind, so the flag set is the one for the date this
					// box now shows. The listener must be set first, and the dialog does this
					// before setAdapter.
					checkStates.set(position, isCheck);
					listener.onAllCheckedChanged(isCheck);
				}
			});
			return convertView;
		}
		
		public void setListener(OnAllCheckedListener l){
			listener=l;
		}
		
		/**
		 * Only changes flags, so the caller must call notifyDataSetChanged to redraw the boxes.
		 */
		public void setAllChecked(boolean checked){
			for(int i=0;i<checkStates.size();i++){
				checkStates.set(i,checked);
			}
		}
		
		public boolean isAllChecked(){
			for(int i=0;i<checkStates.size();i++){
				if(!checkStates.get(i)){
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Keeps the order of dates, so the result runs newest first.
		 */
		public ArrayList<Date> getSelectedDates(){
			ArrayList<Date> selected=new ArrayList<Date>();
			for(int i=0;i<checkStates.size();i++){
				if(checkStates.get(i)){
					selected.add(dates.get(i));
				}
			}
			return selected;
		}
		
		interface OnAllCheckedListener{
			void onAllCheckedChanged(boolean checked);
		}
	}

	class RecordAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecordHolder holder;
			if (convertView == null) {
				holder = new RecordHolder();
				convertView = View.inflate(OprationRecordActivity.this,
						R.layout.inbox_item, null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.receive_time);
				holder.messageView = (TextView) convertView.findViewById(R.id.msg);
				convertView.setTag(holder);
			}
			// The holder is read from the tag on both paths, whether the row is new or reused.
			holder = (RecordHolder) convertView.getTag();
			MessageStore.Command command = records.get(position);
			holder.nameView.setText(command.dest);
			holder.timeView.setText(command.date);
			holder.messageView.setText(typeLabel(command.commandType));
			return convertView;
		}
		
		/**
		 * Any type other than 7 gets the default label, which is the same as the label for type 1.
		 * For example, type 7 gets the second label and type 3 falls back to the default.
		 */
		private String typeLabel(int commandType){
			String label="报位";
			switch(commandType){
			case 1:
				label="报位";
			break;
			case 7:
				label="调位";		
				break;
			}
			return label;
		}

		class RecordHolder {
			TextView nameView;
			TextView timeView;
			TextView messageView;
		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.location_record;
	}
}
