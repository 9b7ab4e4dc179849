/*
 * Shows one SMS conversation as a list with two row layouts, a text input, draft handling and a
 * multi-select delete mode. The list is read from MessageStore by the address and address type
 * passed in the launching intent. onCreate binds the views, then loadConversation reads the
 * extras, marks unread messages read, moves any type-3 draft into the input and builds
 * MessageAdapter over the shared messages list. Sending and resending queue text on CtcService's
 * Bluetooth link, and broadcasts reload the list or drive a send countdown. The adapter and the
 * activity share selectedItems, keyed by message id, and onDestroy writes the input back as the
 * draft.
 */
package com.ctc.csmsv2bluetooth;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.message.PacketInfo;
import com.ctc.apps.util.ByteLimitWatcher;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.DeviceCommander;
import com.ctc.apps.util.LocationUtil;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 短信对话页面
 */
public class ConversationDetailActivity extends ConnectStatusActivity {

	private AppCompatCheckBox locationCheckBox;
	private ListView listView;
	private EditText contentInput;
	private Button deleteButton;
	private ConstraintLayout inputLayout;
	private LinearLayout deleteLayout;
	private TextView addressView;
	private MessageAdapter adapter;
	private ArrayList<Message2> messages;
	/**
	 * Holds the ids of ticked messages in selection mode. A missing key reads as false, so only
	 * ticked ids matter, and it is emptied whenever selection mode is switched.
	 */
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	private Button cancelButton;
	private TextView titleView;
	private Button sendButton;

	private Bundle arguments;
	private String contactName;
	private String address;
	/**
	 * Starts from the "addressType" extra, but restoreDraft then overwrites it with the type of
	 * each loaded message, so it ends as the last message's type when any messages were loaded.
	 */
	private int addressType = 0;
	/**
	 * True while COUNT_DOWN broadcasts are running. The input's text watcher then leaves the send
	 * button alone, so typing cannot enable it before the count reaches zero.
	 */
	private boolean countingDown = false;

	private MessageStore smsManager;
	private boolean locked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews binds every view this screen uses and has to run before
		// loadConversation, which writes into those views and then builds the adapter.
		initViews();
		arguments = getIntent().getExtras();
		loadConversation();
		sendButton.setOnClickListener(this);
		// The button starts enabled only when the input, which may now hold a restored draft, is
		// not blank.
		sendButton.setEnabled(!SendMsgActivity.isBlank(contentInput.getText().toString()));

	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		contentInput = (EditText) findViewById(R.id.sms_content);
		sendButton = (Button) findViewById(R.id.btn_send);
		titleView = (TextView) findViewById(R.id.tv_title);
		addressView = (TextView) findViewById(R.id.tv_address);

		deleteLayout = (LinearLayout) findViewById(R.id.layout_delete);
		inputLayout = (ConstraintLayout) findViewById(R.id.layout_conversation_input);
		locationCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox_location);

		cancelButton = (Button) findViewById(R.id.cancel);
		deleteButton = (Button) findViewById(R.id.delete);

		// Leaving selection mode also clears selectedItems and swaps the delete bar back to the
		// input bar.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setSelectionMode(false);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked only a toast is shown; otherwise the delete happens only
				// after the user confirms.
				if (selectedItems.size() == 0) {
					Toast.makeText(ConversationDetailActivity.this, R.string.tip_select_message,
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(ConversationDetailActivity.this)
							.setTitle(R.string.attention).setMessage(R.string.sure_to_delete_it)
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteSelectedMessages();
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			}
		});

		// A tap on a row is forwarded to its checkbox, so the checkbox listener set in getView
		// records the selection. The tag is the ViewHolder stored in getView.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageAdapter.ViewHolder tag = (MessageAdapter.ViewHolder)view.getTag();
				tag.checkBox.performClick();
			}
		});
	}

	/**
	 * Also copies the title into the screen's own title view, so it must not be called before
	 * initViews has bound titleView.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
	}

	public void setAddress(CharSequence address) {
		addressView.setText(address);
	}

	public void loadConversation() {
		smsManager = new MessageStore(this);
		if (arguments != null) {
			contactName = arguments.getString("name");
			address = arguments.getString("address");
			addressType = arguments.getInt("addressType", 0);
			// For address types 99 and 6 the input is disabled, so nothing can be typed into this
			// conversation.
			if(addressType==99||addressType==6){
				contentInput.setEnabled(false);
			}
			// A null address is looked up as an empty string.
			messages = smsManager.getMessagesByAddress(address == null ? "" : address, addressType);

			if (arguments.getBoolean("reset_sms_notification", false)) {
				/* 取消通知 */
				CtcService.clearSmsNotifications();
			}
			// Each unread message (read == 0) is marked read in the store and the list screen is
			// flagged for refresh. The badge broadcast is sent once after the loop, and only if at
			// least one message changed.
			boolean shouldNotifyUpdate = false;
			for (Message2 m : messages) {
				if (m.getRead() == 0) {
					smsManager.markRead(m.getId());
					SmsFragment.needRefresh = true;
					shouldNotifyUpdate = true;
				}
			}
			if(shouldNotifyUpdate){
				notifyBadgeUpdate();
			}
			CtcService.clearSmsNotifications();
			// When the contact name is just the number, the address line stays empty; otherwise
			// the number is shown in brackets under the name.
			if (contactName.equals(address)) {
				setTitle(contactName);
				setAddress("");
			} else {
				setTitle(contactName);
				setAddress("(" + address + ")");
			}
		}
		// Runs before the adapter is built, so a draft message never appears as a row.
		restoreDraft();
		adapter = new MessageAdapter(ConversationDetailActivity.this);
		listView.setAdapter(adapter);
		// Scrolls to the newest, last message.
		listView.setSelection(messages.size() - 1);

		TextView tvByteLimit = (TextView) findViewById(R.id.limit_textview);
		final ByteLimitWatcher byteLimitWatcher = new ByteLimitWatcher(tvByteLimit);

		// A positive icLength sets the byte limit; otherwise the watcher keeps its own default.
		// For example, icLength 100 gives 100 - 14 - 1 = 85 bytes for a mobile number and 99 for
		// other addresses.
		if(CtcService.deviceStatus.icLength >0){
			// 通讯号才需要减14
			int maxBytes = CtcService.deviceStatus.icLength - (ContactsHelper.isMobileNumber(address)?14:0) - 1;
			byteLimitWatcher.setMaxBytes(maxBytes);
		}

		contentInput.addTextChangedListener(byteLimitWatcher);
		// Enables send whenever the input has text and disables it when empty, unless a countdown
		// is running.
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if ( !countingDown) {
					if (s.length() > 0) {
						sendButton.setEnabled(true);
					} else {
						sendButton.setEnabled(false);
					}
				}
			}
		});

		// Ticking location takes 21 bytes off the limit and unticking gives them back, e.g. 85
		// becomes 64 and returns to 85. This only happens when the app has a location. Without
		// one, a tick is undone with a toast; that setChecked(false) re-enters this listener with
		// isChecked false and does nothing more.
		locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (MyApplication.instance.hasLocation()) {
					int offset = 21 * (isChecked ? -1 : 1);
					int maxBytes = byteLimitWatcher.getMaxBytes() + offset;
					byteLimitWatcher.setMaxBytes(maxBytes);
				} else {
					if (isChecked) {
						locationCheckBox.setChecked(false);
						Toast.makeText(ConversationDetailActivity.this, "无位置请先定位", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	/**
	 * Every loaded message is visited. Each type-3 message goes into the input with the cursor at
	 * the end and is removed from the list, so with several such messages the last one wins.
	 */
	private void restoreDraft() {
		Iterator<Message2> iterator = messages.iterator();
		while (iterator.hasNext()) {
			Message2 m = iterator.next();
			addressType = m.getAddressType();
			if (m.getType() == 3) {
				contentInput.setText(m.getBody());
				contentInput.setSelection(contentInput.getText().length());
				iterator.remove();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the send button is handled here; other clicks are left to the superclass.
		if (v.getId() == sendButton.getId())
			sendMessage(contentInput.getText().toString());
	}

	public void sendMessage(String text) {
		// The address must be numeric because it is passed through Long.parseLong. After queuing,
		// the input is cleared and this conversation's stored draft is deleted.
		if (address != null && !TextUtils.isEmpty(text)) {
			if (!CtcService.checkSignalReady(true)) {
				return;
			}
			CtcService.instance.bluetoothLink.enqueueRecordWithSuffix(contactName,Long.parseLong(address),text,addressType,locationCheckBox.isChecked());
			contentInput.setText("");
			// Clearing the stored draft means a sent text is not restored later. onDestroy saves
			// the input again, which by then is empty.
			smsManager.updateDraft(address, "", addressType);
			SmsFragment.needRefresh = true;
		}
	}

	public void reloadMessages() {
		// Reloads the conversation from the store, without its draft, which stays in the input,
		// and scrolls to the last row.
		messages.clear();
		messages.addAll(smsManager.getMessagesByAddress(address, addressType));
		for (Iterator<Message2> iterator = messages.iterator(); iterator.hasNext();) {
			if (iterator.next().getType() == 3) {
				iterator.remove();
			}
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(messages.size() - 1);
	}

	@Override
	protected void registerActions(IntentFilter f) {
		super.registerActions(f);
		f.addAction("android.intent.action.csms.refresh_list");
		f.addAction("com.ctc.csmsv2bluetooth.intent.action.receive_sms");
		f.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		// Each COUNT_DOWN broadcast carries the remaining seconds, shown in red on a disabled
		// button. At 0, which is also the value when the extra is missing, countingDown drops back
		// to false, the label is restored and the button is re-enabled only if the input has text.
		if ("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(action)) {
			countingDown = true;
			int seconds = intent.getIntExtra("time", 0);
			sendButton.setEnabled(false);
			sendButton.setText(Html.fromHtml("<font color=red>" + seconds + "s</font>"));
			if (seconds == 0) {
				countingDown = false;
				sendButton.setText(R.string.send);
				if (contentInput.length() > 0) {
					sendButton.setEnabled(true);
				}
			}
		} else if ("android.intent.action.csms.refresh_list".equals(action) ||
				"com.ctc.csmsv2bluetooth.intent.action.receive_sms".equals(action)) {
			if (action.equals("com.ctc.csmsv2bluetooth.intent.action.receive_sms")) {
				// A message from this conversation's contact is marked read right away, as it shows
				// here. If the extra is missing, markRead gets -1.
				PacketInfo sms = (PacketInfo) intent.getSerializableExtra("bd_sms_content");
				if (sms != null && TextUtils.equals(address, sms.senderAddress) && addressType == sms.senderType) {
					int newMessageId = intent.getIntExtra("newMessageId", -1);
					smsManager.markRead(newMessageId);
					notifyBadgeUpdate();
				}
			}
			// Both refresh actions flag the list screen and reload this conversation.
			SmsFragment.needRefresh = true;
			reloadMessages();
		}
	}

	/**
	 * Sends the broadcast that asks for the unread badge to be recounted.
	 */
	private void notifyBadgeUpdate(){
		Intent intent = new Intent("action_update_badge");
		sendBroadcast(intent);
	}

	/**
	 * Renders rows from the activity's messages list and ties row checkboxes to selectedItems. The
	 * holder field keeps the holder of the most recently bound row, and setSelectionMode posts its
	 * refresh through that row's layout.
	 */
	class MessageAdapter extends BaseAdapter {
		private Context context;
		private boolean selectionMode = false;
		private ViewHolder holder;

		public MessageAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Switching mode either way empties selectedItems and swaps the delete bar and the input
		 * bar. It then posts notifyDataSetChanged, so a selection added right after this call, as
		 * the delete menu item does, is already in place when rows redraw.
		 */
		public void setSelectionMode(boolean selectionMode) {
			this.selectionMode = selectionMode;
			selectedItems.clear();
			deleteLayout.setVisibility(selectionMode ? View.VISIBLE: View.GONE);
			inputLayout.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
			holder.itemLayout.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();

				}
			});
		}

		@Override public int getCount() {
			// A null list gives zero rows.
			return messages == null ? 0 : messages.size();
		}

		@Override public Object getItem(int position) {
			return messages.get(position);
		}

		/**
		 * Row ids are positions, not message ids; selection uses message ids instead.
		 */
		@Override public long getItemId(int position) {
			return position;
		}

		@Override public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Message type 1 uses view type 0, the left layout; every other type uses 1, the right
		 * layout. With getViewTypeCount returning 2, recycled rows always come from the matching
		 * layout.
		 */
		@Override public int getItemViewType(int position) {
			return messages.get(position).getType() == 1 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Message2 message = messages.get(position);
			final int itemViewType = getItemViewType(position);
			View view = convertView;
			// 先拿到viewTag
			if (view == null) {
				int layoutId = itemViewType == 0 ? R.layout.conversation_item_left : R.layout.conversation_item_right;
				view = View.inflate(getApplicationContext(), layoutId, null);
				holder = new ViewHolder();
				holder.itemLayout = (LinearLayout) view.findViewById(R.id.conversation_item_layout);
				holder.contentView = (TextView) view.findViewById(R.id.conversation_detail_content);
				holder.dateView = (TextView) view.findViewById(R.id.conversation_detail_date);
				holder.timeView = (TextView) view.findViewById(R.id.conversation_detail_time);
				holder.statusView = (TextView) view.findViewById(R.id.conversation_detail_status);
				holder.crcView = (TextView) view.findViewById(R.id.conversation_detail_crc);
				holder.checkBox = (CheckBox) view.findViewById(R.id.conversation_detail_checkbox);
				holder.locationIcon = (ImageView) view.findViewById(R.id.location);
				holder.sendingProgress = (ProgressBar) view.findViewById(R.id.progressBar_sending);
				holder.statusIcon = (ImageView) view.findViewById(R.id.iv_status_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Toggles this message's id only in selection mode. A missing key reads as false, so
			// the first tap ticks it.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selectionMode){
						selectedItems.put(message.getId(),!selectedItems.get(message.getId()));
						notifyDataSetChanged();
					}
				}
			};
			view.setOnClickListener(onClickListener);
			holder.itemLayout.setOnClickListener(onClickListener);
			// A long press opens the menu only outside selection mode. It always returns true, so
			// the press is consumed and no click follows.
			holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					if(!selectionMode){
						showMessageMenu(itemViewType, message);
					}
					return true;
				}
			});

			String body = message.getBody();
			final LatLng latLng;
			// Location messages show an icon that opens ShowLocationActivity with the parsed
			// coordinates, contact name and full timestamp. The icon is not clickable in selection
			// mode. The displayed body always passes through toDisplayText.
			boolean hasLocation = LocationUtil.isLocationMessage(body);
			if(hasLocation) {
				 latLng = LocationUtil.parseLatLng(body);
				holder.locationIcon.setVisibility(View.VISIBLE);
				holder.locationIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent intent = new Intent(ConversationDetailActivity.this,ShowLocationActivity.class);
						intent.putExtra("latitude",latLng.latitude);
						intent.putExtra("longitude",latLng.longitude);
						intent.putExtra("name",contactName);
						intent.putExtra("datetime", DateUtil.formatDate("yyyy-MM-dd HH:mm:ss",message.getDate()));
						startActivity(intent);
					}
				});
				holder.locationIcon.setClickable(!selectionMode);
			}else{
				holder.locationIcon.setVisibility(View.GONE);
			}
			body = LocationUtil.toDisplayText(body);
			holder.contentView.setText(body);
			holder.timeView.setText(DateUtil.formatDate("HH:mm", message.getDate()));
			//设置时间
			String dateTag = DateUtil.formatDate("yyyy-MM-dd", message.getDate());
			holder.dateView.setText(dateTag);

			// The first row always shows its date. A later row shows it only when its yyyy-MM-dd
			// differs from the row above, so the second of two messages from the same day hides
			// its header.
			if(position==0){
				holder.dateView.setVisibility(View.VISIBLE);
			} else {
				String preTag = DateUtil.formatDate("yyyy-MM-dd", messages.get(position - 1).getDate());
				if (dateTag.equalsIgnoreCase(preTag)){
					holder.dateView.setVisibility(View.GONE);
				}else{
					holder.dateView.setVisibility(View.VISIBLE);
					holder.dateView.setText(dateTag);
				}
			}


			// Status is drawn only when the row's layout has a status view. Status 1 shows the
			// progress bar, 2 shows nothing, 3 shows a retry icon that asks before resending, and
			// 4 shows a delivered icon. statusView itself is hidden in all four cases, though its
			// text is set.
			if (holder.statusView != null) {
				switch (message.getStatus()) {
					case 1:
						holder.statusView.setText("发送中...");
						holder.statusView.setVisibility(View.GONE);
						holder.sendingProgress.setVisibility(View.VISIBLE);
						holder.statusIcon.setVisibility(View.GONE);
						break;
					case 2:
						holder.statusView.setText("已发送");
						holder.statusView.setVisibility(View.GONE);
						holder.sendingProgress.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.GONE);
						break;
					case 3:
						holder.statusView.setVisibility(View.GONE);
						holder.statusView.setText("发送失败，长按重发");
						holder.sendingProgress.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.VISIBLE);
						holder.statusIcon.setImageResource(R.drawable.selector_send_fail);
						holder.statusIcon.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								new DialogBuilder(context)
										.setTitle(R.string.attention).setMessage("发送失败，是否重发？")
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												resendMessage(message);
											}
										}).setNegativeButton(R.string.cancel, null).show();
							}
						});
						break;
					case 4:
						holder.statusView.setVisibility(View.GONE);
						holder.statusView.setText("成功送达");
						holder.sendingProgress.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.VISIBLE);
						holder.statusIcon.setImageResource(R.drawable.icon_success_received);
						holder.statusIcon.setOnClickListener(null);
						break;
				}
			}
			// The CRC label shows only for status -1.
			if (holder.crcView != null) {
				if ((message.getStatus() == -1)) {
					holder.crcView.setVisibility(View.VISIBLE);
				} else {
					holder.crcView.setVisibility(View.GONE);
				}
			}

			// The listener is attached before setChecked, so restoring a recycled checkbox fires
			// it for this message. It writes back the same state it read and refreshes the delete
			// button.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedItems.put(message.getId(), true);
					} else {
						selectedItems.delete(message.getId());
					}
					updateDeleteButton();
				}
			});
			holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(selectedItems.get(message.getId()));
			return view;
		}

		/**
		 * For a location message, the body is cut one character before the payload start, so copy
		 * and forward use only the text part. Menu order must match the switch cases, and the
		 * resend item (index 4) is appended only for right-layout rows with status 3.
		 */
		protected void showMessageMenu(final int itemViewType, final Message2 message) {
			String body = message.getBody();
			if(LocationUtil.isLocationMessage(body)){
				int pos = LocationUtil.payloadStart(body);
				body = body.substring(0,pos-1);
			}
			final String finalText = body;
			final ArrayList<String> items = new ArrayList<String>(
					Arrays.asList("复制内容", "转发消息", "删除消息", "信息详情"));
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if(itemViewType == 1 && message.getStatus()==3){
				items.add("重发消息");
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, items);

			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setPrimaryClip(ClipData.newPlainText("content", finalText));
									Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
									break;
								case 1:
									// 传递MESSAGE转发
									Message2 forwardMessage = new Message2(message.getAddress(), message.getName());
									forwardMessage.setBody(finalText);
									Intent intent = new Intent(context, SendMsgActivity.class);
									intent.putExtra("message", forwardMessage);
									intent.putExtra("send_type", 1);
									startActivity(intent);
									break;
								case 2:
									// Order matters: setSelectionMode clears selectedItems, so
									// this message is ticked only afterwards.
									setSelectionMode(true);
									selectedItems.put(message.getId(), true);
									break;
								case 3:
									showMessageDetail(message);
									break;
								case 4:
									resendMessage(message);
									break;
							}
						}
					});
			builder.show();
		}

		/**
		 * Fills a detail dialog from the message. The received-time row is hidden for type 2 and
		 * shown for type 1; other types keep the layout default. Received time comes from getDate
		 * and sent time from getDateSent.
		 */
		protected void showMessageDetail(Message2 message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("信息详情");
			View detailView = View.inflate(context, R.layout.alertdialog_msg_detail, null);
			builder.setView(detailView);
			TextView tvAddress = (TextView) detailView.findViewById(R.id.tv_sender_address);
			TextView tvType = (TextView) detailView.findViewById(R.id.tv_sender_type);
			TextView tvSentTime = (TextView) detailView.findViewById(R.id.tv_sent_time);
			TextView tvReceivedTime = (TextView) detailView.findViewById(R.id.tv_received_time);
			TextView tvReceivedTimeTip = (TextView) detailView.findViewById(R.id.tv_received_time_tip);

			tvAddress.setText(message.getAddress());
			tvType.setText(DeviceCommander.describeStatus(message.getAddressType()));
			if (message.getType() == 2) {
				tvReceivedTime.setVisibility(View.GONE);
				tvReceivedTimeTip.setVisibility(View.GONE);
			} else if (message.getType() == 1) {
				tvReceivedTime.setVisibility(View.VISIBLE);
				tvReceivedTimeTip.setVisibility(View.VISIBLE);
			}
			tvReceivedTime.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm", message.getDate()));
			tvSentTime.setText(DateUtil.formatDate("yyyy-MM-dd HH:mm", message.getDateSent()));
			builder.show();
		}

		/**
		 * Refuses with a toast while CtcService.countdownSeconds is above zero, or returns when
		 * the signal check fails. Otherwise it deletes the stored message before queuing it again.
		 * A location body is reduced to display text, and its location flag is passed on. The
		 * address, type and name come from the activity, not from the message.
		 */
		private void resendMessage(Message2 message) {
			boolean deviceBusy = CtcService.countdownSeconds .intValue() > 0 ;
			if(deviceBusy){
				Toast.makeText(context,"频度未到",Toast.LENGTH_SHORT).show();
				return;
			}
			if (!CtcService.checkSignalReady(true)) {
				return;
			}
			smsManager.deleteMessage(message.getId());
			boolean hasLocation = LocationUtil.isLocationMessage(message.getBody());
			if(hasLocation){
				String str = LocationUtil.toDisplayText(message.getBody());
				message.setBody(str);
			}
			CtcService.instance.bluetoothLink.enqueueRecordWithSuffix(contactName,Long.parseLong(address),message.getBody(),addressType,hasLocation);
			SmsFragment.needRefresh = true;
		}

		class ViewHolder {
			LinearLayout itemLayout;
			CheckBox checkBox;
			TextView contentView;
			TextView dateView;
			TextView timeView;
			TextView statusView;
			TextView crcView;
			ImageView locationIcon;
			ProgressBar sendingProgress;
			ImageView statusIcon;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode; only outside it does the screen close.
		if(adapter.selectionMode){
			adapter.setSelectionMode(false);
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Saves whatever is in the input as this conversation's draft, then broadcasts a refresh so
	 * other screens reload.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		String content = contentInput.getText().toString();
		smsManager.updateDraft(address,content,addressType);
		sendBroadcast(new Intent("android.intent.action.csms.refresh_list"));
	}
	@Override public void finish() {
		super.finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.conversation_detail;
	}

	public void updateDeleteButton() {
		deleteButton.setEnabled(selectedItems.size() != 0);
	}

	/**
	 * Each ticked message is removed from the list and the store, and its id is dropped from
	 * selectedItems. If nothing is left the screen finishes; in both cases the list screen is
	 * flagged for refresh.
	 */
	private void deleteSelectedMessages() {
		Iterator<Message2> iterator = messages.iterator();
		while (iterator.hasNext()) {
			Message2 next = iterator.next();
			if (selectedItems.get(next.getId())) {
				iterator.remove();
				smsManager.deleteMessage(next.getId());
				selectedItems.delete(next.getId());
			}
		}
		adapter.notifyDataSetChanged();
		updateDeleteButton();
		if(messages.size()==0){
			SmsFragment.needRefresh = true;
			finish();
		}else{
			SmsFragment.needRefresh = true;
		}
	}

}
