/*
 * Adapter for picking a notification sound. The constructor reads every notification ringtone once
 * into items. getView checks a row by comparing its uri with selectedUri, a public field that can
 * be reassigned before the list redraws.
 */
package com.ctc.common.settings;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification sounds as a single-choice list, led by a silent row whose uri is "". Each
 * row's uri is the sound's base uri, "/", then its id; the row whose uri is selectedUri is checked.
 */
public class RingtoneAdapter extends BaseAdapter {

	public static class Item {
		public final String title;
		public final String uri;

		Item(String title, String uri) {
			this.title = title;
			this.uri = uri;
		}
	}

	public String selectedUri;
	public List<Item> items = new ArrayList<>();
	private final Context context;

	public RingtoneAdapter(Context context, String selectedUri) {
		this.context = context;
		this.selectedUri = selectedUri;
		// The silent row sits at position 0, so the sounds start at position 1.
		items.add(new Item("静音", ""));
		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = manager.getCursor();
		while (cursor != null && cursor.moveToNext()) {
			// Columns 0, 1 and 2 of RingtoneManager's cursor are its id, title and base uri.
			items.add(new Item(cursor.getString(1), cursor.getString(2) + "/" + cursor.getString(0)));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The platform single-choice row layout is a CheckedTextView, so inflated and recycled
		// views both cast.
		CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
				: View.inflate(context, android.R.layout.simple_list_item_single_choice, null));
		Item item = items.get(position);
		view.setText(item.title);
		// A null selectedUri checks no row, while "" checks the silent one.
		view.setChecked(item.uri.equals(selectedUri));
		return view;
	}
}
