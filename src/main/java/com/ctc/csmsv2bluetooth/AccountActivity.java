/*
 * Displays account details stored by ConfigStore and lets the user query, bind or unbind over the
 * service's Bluetooth link. Each command first passes CtcService.checkSignalReady. Replies arrive
 * as the broadcasts added in registerActions, which refresh the query countdown, the account table
 * or the bound number. Binding uses a DialogBuilder with wired positive handling, so a rejected
 * number leaves the dialog open. The contact-picker button fills the same input through
 * onActivityResult.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.model.Contact;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.ConfigStore;

import java.util.ArrayList;

public class AccountActivity extends ConnectStatusActivity {

	private Button queryButton, bindButton, unbindButton;
	private TableLayout accountInfoLayout;

	private TextView accountTypeText;
	private TextView plansTypeText;
	private TextView smsSentText;
	private TextView balanceText;
	private TextView arrearsText;
	private TextView expiredText;
	private TextView payTimeText;
	private TextView queryTimeText;
	private TextView boundNumberText;

	private ProgressBar progressBar;

	EditText phoneInput;
	private Animation infoAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.account);
		setMenuRefreshEnabled(false);

		initViews();
		setTitle(R.string.account_info);

		// The last saved account info is shown immediately, before any query has run.
		Bundle accountInfo = ConfigStore.getInstance(this).getAccountInfo();
		showAccountInfo(accountInfo);
	}

	@Override
	public int getLayoutId() {
		return R.layout.account_info;
	}

	private void initViews() {
		accountInfoLayout = (TableLayout) findViewById(R.id.layout_account_info);

		accountTypeText = (TextView) findViewById(R.id.tv_account_type);
		plansTypeText = (TextView) findViewById(R.id.tv_plans_type);
		smsSentText = (TextView) findViewById(R.id.tv_sms_sent);
		balanceText = (TextView) findViewById(R.id.tv_left);
		arrearsText = (TextView) findViewById(R.id.tv_arrears);
		expiredText = (TextView) findViewById(R.id.tv_expired);
		payTimeText = (TextView) findViewById(R.id.tv_pay_time);
		queryTimeText = (TextView) findViewById(R.id.tv_queryTime);
		boundNumberText = (TextView) findViewById(R.id.tv_number_binded);

		queryButton = (Button) findViewById(R.id.btn_query);
		bindButton = (Button) findViewById(R.id.btn_bind);
		unbindButton = (Button) findViewById(R.id.btn_unbind);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// A stored number starting with 88888, the same prefix the unbind command sends, disables
		// the unbind button; the same check repeats when a bind_number broadcast arrives.
		String bindedNumber = ConfigStore.getInstance(this).getBindedNumber();
		boundNumberText.setText(bindedNumber);
		unbindButton.setEnabled(!bindedNumber.startsWith("88888"));

		queryButton.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		unbindButton.setOnClickListener(this);

		infoAnimation = AnimationUtils.loadAnimation(this, R.anim.account_info);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btn_query:
			// checkSignalReady(true) gates every command; when it returns false, nothing is sent
			// and no progress bar is shown.
			if (!CtcService.checkSignalReady(true))
				return;

			progressBar.setVisibility(View.VISIBLE);
			// This is a 60 s timeout. If the progress bar is still visible, it is hidden and the
			// user is told no result arrived; an account_info broadcast hides the bar first, so
			// this does nothing.
			progressBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progressBar.isShown()) {
						progressBar.setVisibility(View.GONE);
						Toast.makeText(AccountActivity.this, "未收到查询结果，请重新查询", Toast.LENGTH_SHORT).show();
					}
				}
			}, 60000L);

			CtcService.instance.bluetoothLink.enqueueReport();
			Toast.makeText(this, "发送查询指令", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_bind:
			showBindDialog();
			break;
		case R.id.btn_unbind:
			if (!CtcService.checkSignalReady(true))
				return;
			CtcService.instance.bluetoothLink.sendString("88888" + CtcService.deviceStatus.icAddress);
			Toast.makeText(this, "发送解绑指令", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void showBindDialog() {
		// Passing true wires the positive button manually, so the early returns in the confirm
		// handler keep the dialog open instead of closing it.
		final DialogBuilder dialog = new DialogBuilder(this, true);
		dialog.setTitle("绑定手机号");

		View contactLayout = View.inflate(this, R.layout.layout_edittext_image, null);
		phoneInput = (EditText) contactLayout.findViewById(R.id.contact_address);
		phoneInput.setHint("手机号");
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Input is capped at 11 characters; the real format check is isMobileNumber on confirm.
		phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });

		int position = phoneInput.getText().length();
		phoneInput.setSelection(position);

		final ImageButton selectButton = (ImageButton) contactLayout.findViewById(R.id.btn_select_contacts);
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
				// The picker is started with contacts_type 2 and request code 2; the picked number
				// comes back in onActivityResult.
				intent.putExtra("contacts_type", 2);
				startActivityForResult(intent, 2);
			}
		});

		dialog.setView(contactLayout);

		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		dialog.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Checks run in order: number format, then a duplicate of the stored bound number,
				// then signal. Only when all three pass is the raw number sent and the dialog
				// dismissed.
				String phoneNumber = phoneInput.getText().toString();
				if (!ContactsHelper.isMobileNumber(phoneNumber)) {
					Toast.makeText(AccountActivity.this, "请填写正确的号码", Toast.LENGTH_LONG).show();
					return;
				}
				if (ConfigStore.getInstance(AccountActivity.this).getBindedNumber().equals(phoneNumber)) {
					Toast.makeText(AccountActivity.this, "不能重复绑定", Toast.LENGTH_SHORT).show();
					return;
				}

				if (!CtcService.checkSignalReady(true))
					return;

				CtcService.instance.bluetoothLink.sendString(phoneNumber);
				dialogInterface.dismiss();

				Toast.makeText(AccountActivity.this, "发送绑定指令", Toast.LENGTH_SHORT).show();
			}
		});

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result is ignored; otherwise only the first picked contact's address is used, and
		// the cursor is moved to its end.
		if (data == null) {
			return;
		}
		ArrayList<Contact> contacts = (ArrayList) data.getSerializableExtra("picked_contacts");
		String selectedNumber = contacts.get(0).address;
		if (!TextUtils.isEmpty(selectedNumber)) {
			phoneInput.setText(selectedNumber);
			phoneInput.setSelection(phoneInput.length());
		}
	}

	@Override
	protected void registerActions(IntentFilter intentFilter) {
		super.registerActions(intentFilter);
		intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
		intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.account_info");
		intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.bind_number");
	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if ("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(action)) {
			int time = intent.getIntExtra("time", 0);
			// A positive time disables the query button and shows the seconds in red, e.g. time 30
			// gives 查询(30s); zero or a missing extra restores the plain label and re-enables the
			// button.
			if (time > 0) {
				queryButton.setEnabled(false);
				Spanned span = Html.fromHtml("查询(<font color=red>" + time + "s</font>)");
				queryButton.setText(span);
			} else {
				queryButton.setText("查询");
				queryButton.setEnabled(true);
			}
		} else if ("com.ctc.csmsv2bluetooth.intent.action.account_info".equals(action)) {
			// A fresh result fills the table, hides the progress bar (which also disarms the 60 s
			// timeout) and animates the table in.
			Bundle extras = intent.getExtras();
			showAccountInfo(extras);
			progressBar.setVisibility(View.GONE);
			accountInfoLayout.setVisibility(View.VISIBLE);
			accountInfoLayout.startAnimation(infoAnimation);
		} else if ("com.ctc.csmsv2bluetooth.intent.action.bind_number".equals(action)) {
			String bindedNumber = ConfigStore.getInstance(this).getBindedNumber();
			boundNumberText.setText(bindedNumber);
			unbindButton.setEnabled(!bindedNumber.startsWith("88888"));
		}
	}

	public void showAccountInfo(Bundle bundle) {
		String queryTime = bundle.getString("queryTime");
		// An empty or missing queryTime is treated as no result: only 无 is shown, and the other
		// fields keep whatever they already held.
		if (TextUtils.isEmpty(queryTime)) {
			queryTimeText.setText("无");
		} else {
			queryTimeText.setText(queryTime);

			String accountType = bundle.getString("accountType");
			String plansType = bundle.getString("plansType");
			String smsSent = bundle.getString("smsSent");
			String balance = bundle.getString("balance");
			String arrears = bundle.getString("arrears");
			String expired = bundle.getString("expired");
			String payTime = bundle.getString("payTime");

			// Codes 1 and 99 get readable labels; any other account type is shown as received.
			if (accountType.equals("1")) {
				accountType = "已激活用户";
			} else if (accountType.equals("99")) {
				accountType = "新用户";
			}

			String planName;
			// plansType must parse as an integer. Known plan codes map to names and any other code
			// shows the default plan name; e.g. 25 gives B2套餐.
			switch (Integer.parseInt(plansType)) {
			case 10:
				planName = "A1套餐";
				break;
			case 11:
				planName = "A1-2套餐";
				break;
			case 12:
				planName = "A1-3套餐";
				break;
			case 15:
				planName = "B1套餐";
				break;
			case 20:
				planName = "A2套餐";
				break;
			case 25:
				planName = "B2套餐";
				break;
			case 30:
				planName = "A3套餐";
				break;
			case 35:
				planName = "B3套餐";
				break;
			case 40:
				planName = "A4套餐";
				break;
			case 45:
				planName = "B4套餐";
				break;
			case 99:
				planName = "免费测试";
				break;
			case 101:
				planName = "650年套餐";
				break;
			case 102:
				planName = "850年套餐";
				break;
			case 103:
				planName = "1050年套餐";
				break;
			default:
				planName = "星盒套餐";
				break;
			}

			accountTypeText.setText(accountType);
			balanceText.setText(balance + "元");
			smsSentText.setText(smsSent + "条");
			// Only the exact string 0 reads as no (否); any other value reads as yes (是).
			arrearsText.setText(arrears.equals("0") ? "否" : "是");
			expiredText.setText(expired.equals("0") ? "否" : "是");
			plansTypeText.setText(planName);
			payTimeText.setText(payTime);
		}
	}
}
