/*
 * Shows the outbox held by CtcService's Bluetooth link and keeps the screen in step through a
 * broadcast. OutboxAdapter reads the list returned by bluetoothLink.getOutbox(). A row's delete
 * button removes that index from the link's outbox and sends NOTIFY_OUTBOX_CHANGED. This activity
 * registers for that action and answers it by fetching the outbox again and redrawing.
 * CtcService.instance is dereferenced in onCreate, so it must exist by then.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.message.OutboxMessage;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;

public class OutboxActivity extends BaseReceiverActivity {

	private OutboxAdapter adapter;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.outbox);
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new OutboxAdapter(
				CtcService.instance.bluetoothLink.getOutbox());
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(android.R.id.empty));
	}

	@Override
	protected void registerActions(IntentFilter filter) {
		// The same action that the delete button broadcasts, so any change to the outbox triggers
		// refreshOutbox.
		filter.addAction("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		refreshOutbox();
	}

	private void refreshOutbox() {
		// The outbox is fetched again instead of reusing the held reference, so a new list
		// returned by the link is picked up too.
		adapter.setItems(CtcService.instance.bluetoothLink.getOutbox());
		adapter.notifyDataSetChanged();
	}

	static class OutboxItemHolder {
		TextView nameView;
		TextView contentView;
		ImageButton deleteButton;
	}

	class OutboxAdapter extends BaseAdapter {

		private ArrayList<OutboxMessage> items;

		public OutboxAdapter(ArrayList<OutboxMessage> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			OutboxItemHolder holder;
			if (convertView == null) {
				convertView = View.inflate(OutboxActivity.this,
						R.layout.outbox_list_item, null);
				holder = new OutboxItemHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.outbox_name);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.outbox_content);
				holder.deleteButton = (ImageButton) convertView
						.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (OutboxItemHolder) convertView.getTag();
			}
			OutboxMessage message = items.get(position);
			if (message != null) {
				// Types 3, 7, 8 and 9 show only their type name and hide the sender row. All other
				// types show the sender and the content.
				if(message.type==3||message.type==7
						|| message.type==8||message.type==9){
					holder.nameView.setVisibility(View.GONE);
					holder.contentView.setText(message.getTypeName());
				}
				else{
					holder.nameView.setVisibility(View.VISIBLE);
					holder.nameView.setText(message.sender);
					holder.contentView.setText(message.content);
				}
			}
			// The listener is replaced on every bind, so a reused row deletes its current
			// position. The broadcast that follows rebinds all rows, which keeps indexes in line
			// with the shortened list.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CtcService.instance.bluetoothLink.removeFromOutbox(position);
					sendBroadcast(new Intent(
							"com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED"));
				}
			});
			return convertView;
		}

		public void setItems(ArrayList<OutboxMessage> items) {
			this.items = items;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.outbox;
	}

}
