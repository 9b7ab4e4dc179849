/*
 * Runs the settings screen. onCreate loads each switch and row from the shared ConfigStore, and
 * changes are written back to it; several changes are also sent to the device through
 * CtcService.instance.bluetoothLink. The continuous location report and the track report switch
 * each other off when turned on from their switches. Turning either on while its stored address or
 * frequency is unusable opens a config dialog instead. Ringtones for three message types are
 * stored as encrypted URI strings keyed by type 1, 2 or 3 and shown by title. A package receiver,
 * registered in onCreate and unregistered in onDestroy, keeps the voice broadcast switch in step
 * with the speech service being installed or removed.
 */
package com.ctc.csmsv2bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.util.AppLog;
import com.ctc.apps.model.Contact;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.update.ApkInstaller;
import com.ctc.apps.util.DialogHandlerInstaller;
import com.ctc.apps.util.TtsSpeaker;
import com.ctc.apps.view.ShSwitchView;
import com.ctc.settings.ConfigStore;
import com.ctc.apps.util.ByteLimitWatcher;
import com.ctc.common.settings.RingtoneAdapter;
import com.ctc.csmsv2bluetooth.dd.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	private ShSwitchView soundSwitch;
	private ShSwitchView vibrateSwitch;
	private ShSwitchView trackReportSwitch;
	private ShSwitchView continueReportSwitch;
	private ShSwitchView voicePlaySwitch;
	private ShSwitchView protocol25Switch;
	private LinearLayout silenceRingtoneLayout;
	private LinearLayout sendSmsRingtoneLayout;
	private LinearLayout receiveSmsRingtoneLayout;
	private LinearLayout sosRingtoneLayout;
	private TextView sendSmsRingtoneText;
	private TextView receiveSmsRingtoneText;
	private TextView sosRingtoneText;

	private TextView sosContentText;
	private TextView sosContentLengthText;

	private TextView trackReportParamText;
	private TextView continueReportParamText;

	private RingtoneManager ringtoneManager;
	/**
	 * True when the stored continuous report address is 0 or its frequency is 0 or less; set by
	 * refreshContinueReport and read when the switch is turned on.
	 */
	private boolean continueReportInvalid;

	/**
	 * Target field for a picked contact; set from the clicked view's tag just before the picker
	 * starts, so onActivityResult relies on that click having happened first.
	 */
	EditText contactInput;

	private ConfigStore settingsStore;

	/**
	 * Built on first use by showConfigReportDialog and reused after that.
	 */
	private AlertDialog configDialog;
	/**
	 * Same rule as continueReportInvalid, for the commander id and track frequency; set by
	 * refreshTrackReport.
	 */
	private boolean trackReportInvalid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings);

		ringtoneManager = new RingtoneManager(this);
		// Only notification ringtones are listed, so findRingtoneTitle shows the fallback title
		// for a saved URI of another type.
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		settingsStore = ConfigStore.getInstance(this);

		findViewById(R.id.ll_sound_tip).setOnClickListener(this);
		findViewById(R.id.ll_soscontent).setOnClickListener(this);
		findViewById(R.id.cl_continue_location_report).setOnClickListener(this);
		findViewById(R.id.cl_track_report).setOnClickListener(this);

		silenceRingtoneLayout = (LinearLayout) findViewById(R.id.ll_choose_ringtone);
		receiveSmsRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_receive_sms);
		receiveSmsRingtoneLayout.setOnClickListener(this);
		sendSmsRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_send_sms);
		sendSmsRingtoneLayout.setOnClickListener(this);
		sosRingtoneLayout = (LinearLayout) findViewById(R.id.ll_ringtone_send_sos);
		sosRingtoneLayout.setOnClickListener(this);

		soundSwitch = (ShSwitchView) findViewById(R.id.switch_sound);
		vibrateSwitch = (ShSwitchView) findViewById(R.id.switch_vibrate);
		trackReportSwitch = (ShSwitchView) findViewById(R.id.switch_track_report);
		continueReportSwitch = (ShSwitchView) findViewById(R.id.switch_continue_location_report);
		protocol25Switch = (ShSwitchView) findViewById(R.id.switch_use_2_5_protocol);
		receiveSmsRingtoneText = (TextView) findViewById(R.id.tv_ringtone_receive_sms);
		sendSmsRingtoneText = (TextView) findViewById(R.id.tv_ringtone_send_sms);
		sosRingtoneText = (TextView) findViewById(R.id.tv_ringtone_send_sos);

		refreshRingtoneNames();

		sosContentText = (TextView) findViewById(R.id.tv_sos_content);
		sosContentLengthText = (TextView) findViewById(R.id.tv_sos_content_length);
		refreshSosContent();

		trackReportParamText = (TextView) findViewById(R.id.tv_track_report_param);
		continueReportParamText = (TextView) findViewById(R.id.tv_continue_report_param);
		// Both refresh calls set their switch from the store and compute the invalid flags, so the
		// flags are ready before the user can touch a switch.
		refreshContinueReport();
		refreshTrackReport();
		// The store keeps a muted flag while the switch shows sound on, so the value is inverted
		// here and again in applySilence.
		boolean isMute = settingsStore.getBoolean(getString(R.string.key_msg_silence), false);
		soundSwitch.setOn(!isMute);
		if (isMute){
			silenceRingtoneLayout.setVisibility(View.GONE);
		}
		soundSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				applySilence(isOn);
			}
		});

		boolean isVibrate = settingsStore.getBoolean(getString(R.string.key_msg_vibrate), true);
		vibrateSwitch.setOn(isVibrate);
		vibrateSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				String key = getString(R.string.key_msg_vibrate);
				settingsStore.putBoolean(key, isOn);
			}
		});

		boolean isTrackReport = settingsStore.isTrackReport();
		trackReportSwitch.setOn(isTrackReport);
		trackReportSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				// An invalid track setup opens its dialog with keep true, so leaving it without
				// saving turns the switch back off. A valid one is enabled, and if the continuous
				// report was on it is switched off and the note dialog is shown.
				if (isOn) {
					if (trackReportInvalid) {
						showReportConfigDialog(true, true);
					}else {
						setTrackReport(true);
						if (continueReportSwitch.isOn()){
							continueReportSwitch.setOn(false);
							setContinueLocationReport(false);
							showConfigReportDialog();
						}
					}
				} else {
					setTrackReport(false);
				}
			}
		});

		// Same logic as the track report listener with the two reports swapped; the initial state
		// of this switch comes from refreshContinueReport.
		continueReportSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				if (isOn) {
					if (continueReportInvalid) {
						showReportConfigDialog(true, false);
					}else {
						setContinueLocationReport(true);
						if (trackReportSwitch.isOn()){
							trackReportSwitch.setOn(false);
							setTrackReport(false);
							showConfigReportDialog();
						}
					}
				} else {
					setContinueLocationReport(false);
				}
			}
		});

		voicePlaySwitch = (ShSwitchView) findViewById(R.id.switch_voice_play);
		voicePlaySwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				// The choice is stored before the check; if the speech service is missing, the
				// install dialog's dismissal turns the switch back off.
				settingsStore.putBoolean(getString(R.string.key_voice_broadcast), isOn);
				if (isOn) {
					showInstallSpeechDialog();
				}
			}
		});

		boolean useProtocol25 = settingsStore.getBoolean(getString(R.string.key_isUse2_5Protocol), false);
		protocol25Switch.setOn(useProtocol25);
		protocol25Switch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChanged(boolean isOn) {
				settingsStore.putBoolean(getString(R.string.key_isUse2_5Protocol), isOn);
			}
		});

		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(packageReceiver, buildPackageFilter());

	}

	private void showConfigReportDialog(){
		if (configDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.note).setMessage(R.string.message_config_report)
					.setPositiveButton(R.string.confirm, null);
			configDialog = builder.create();
		}
		configDialog.show();
	}

	private void refreshSosContent() {
		// An unset value shows an empty text with length 0.
		String content = settingsStore.getDecryptedString(getString(R.string.key_sosContent), "");
		sosContentText.setText(content);
		int bytesLength = 0;
		try {
			// Counted in GB2312 bytes, where a Chinese character takes 2 bytes and an ASCII one 1:
			// two Chinese characters plus "SOS" give 7. If the charset is unsupported the count
			// shown stays 0.
			bytesLength = sosContentText.getText().toString().getBytes("gb2312").length;
		} catch (UnsupportedEncodingException e) {
			AppLog.logException(e);
		}
		sosContentLengthText.setText(String.valueOf(bytesLength));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored flag is shown only while the speech service is installed; otherwise the
		// switch is forced off on every resume.
		boolean isSupported = TtsSpeaker.isServiceInstalled();
		if (isSupported) {
			boolean isOn = settingsStore.getBoolean(getString(R.string.key_voice_broadcast), false);
			voicePlaySwitch.setOn(isOn);
		} else {
			voicePlaySwitch.setOn(false);
		}
	}

	public void applySilence(boolean isOn) {
		// isOn means sound on, so the inverse is stored under the silence key.
		silenceRingtoneLayout.setVisibility(isOn ? View.VISIBLE : View.GONE);
		settingsStore.putBoolean(getString(R.string.key_msg_silence), !isOn);
	}

	public void refreshRingtoneNames() {
		// Types follow ringtoneKeyRes: 2 receiving, 1 sending, 3 SOS.
		receiveSmsRingtoneText.setText(findRingtoneTitle(getSavedRingtone(2)));
		sendSmsRingtoneText.setText(findRingtoneTitle(getSavedRingtone(1)));
		String sosRingtoneUri = getSavedRingtone(3);
		sosRingtoneText.setText(findRingtoneTitle(sosRingtoneUri));
	}

	private void showInstallSpeechDialog() {
		boolean isSupported = TtsSpeaker.isServiceInstalled();
		// Does nothing when the service is already installed.
		if (!isSupported) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.attention).setMessage(R.string.tip_install_iflytek).setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ApkInstaller.installFromAssets(SettingsActivity.this, "SpeechService.apk");
				}
			}).setNegativeButton(R.string.cancel, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs after either button, so even after choosing install the switch goes off
					// until packageReceiver sees the package added.
					voicePlaySwitch.setOn(false);
				}
			}).show();
		}
	}

	// SOS短信内容
	@SuppressLint("RestrictedApi")
	private void showSosContentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.alertdialog_set, null);
		// Padding is applied only on the left and right.
		builder.setView(view, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);
		final EditText contentInput = (EditText) view.findViewById(R.id.content);
		contentInput.setText(settingsStore.getDecryptedString(getString(R.string.key_sosContent), ""));
		contentInput.setSelection(contentInput.getText().length());
		// The text is limited to 40 bytes for this field.
		contentInput.addTextChangedListener(new ByteLimitWatcher(null, 40));
		builder.setTitle("预设SOS消息");
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = contentInput.getText().toString();
				// Stored encrypted, sent to the device with code 1, then the row is refreshed from
				// the store rather than from the field.
				settingsStore.putEncryptedString(getString(R.string.key_sosContent), content);
				CtcService.instance.bluetoothLink.sendStringWithCode(1, content);
				refreshSosContent();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_select_contacts:
				// The button carries its target EditText as its tag; request code 2 is the one
				// onActivityResult treats as a contact pick.
				contactInput = (EditText)v.getTag();
				Intent contactsIntent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
				contactsIntent.putExtra("contacts_type", 2);
				startActivityForResult(contactsIntent, 2);
				break;
			case R.id.ll_soscontent:
				showSosContentDialog();
				break;
			case R.id.ll_ringtone_send_sms:
				// The second argument is the ringtone type used for the storage key: 1 sending, 2
				// receiving, 3 SOS.
				showRingtonePicker("发送短信", 1);
				break;
			case R.id.ll_ringtone_receive_sms:
				showRingtonePicker("接收短信", 2);
				break;
			case R.id.ll_ringtone_send_sos:
				showRingtonePicker("发送报警", 3);
				break;
			case R.id.cl_continue_location_report:
			case R.id.cl_track_report:
				// keep is the row's current switch state. When it is true, any dismissal without a
				// valid save turns that switch off.
				boolean keep = id == R.id.cl_continue_location_report ? continueReportSwitch.isOn() : trackReportSwitch.isOn();
				showReportConfigDialog(keep , id == R.id.cl_track_report);
				break;
			default:
				break;
		}
	}

	/**
	 * track selects which stored pair, hints and title are used. After a valid confirm the values
	 * are saved, and with keep true the report is also enabled.
	 */
	private void showReportConfigDialog(final boolean keep, final boolean track) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.alertdialog_config_continue_report, null);
		builder.setView(view);
		final TextInputEditText addressInput = (TextInputEditText) view.findViewById(R.id.report_address);
		final TextInputEditText frequencyInput = (TextInputEditText) view.findViewById(R.id.report_frequency);
		final TextInputLayout addressLayout = (TextInputLayout)view.findViewById(R.id.textInputLayout);
		final TextInputLayout frequencyLayout = (TextInputLayout)view.findViewById(R.id.textInputLayout2);

		if (track){
			addressLayout.setHint(getString(R.string.hint_address_config_track_report));
			frequencyLayout.setHint(getString(R.string.hint_frequency_config_track_report));
			addressInput.setText(String.valueOf(settingsStore.getCommanderId()));
			addressInput.setSelection(addressInput.getText().length());
			frequencyInput.setText(String.valueOf(settingsStore.getTrackReportFrequency()));
			builder.setTitle(R.string.track_report);
		}else {
			addressLayout.setHint(getString(R.string.hint_address_config_continue_report));
			frequencyLayout.setHint(getString(R.string.hint_frequency_config_continue_report));
			addressInput.setText(String.valueOf(settingsStore.getReportAddress()));
			addressInput.setSelection(addressInput.getText().length());
			frequencyInput.setText(String.valueOf(settingsStore.getReportFrequency()));
			builder.setTitle(R.string.continue_report);
		}
		// A one-element array lets the click and dismiss listeners share a flag that the anonymous
		// classes can change.
		final boolean[] confirmed = new boolean[]{false};
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String address = addressInput.getText().toString();
				String frequency = frequencyInput.getText().toString();
				// Empty fields become "0", so they fail the checks below instead of reaching
				// parseInt empty. A value outside the int range leaves its field at 0 as well.
				if (TextUtils.isEmpty(address)) {
					address = "0";
				}
				if (TextUtils.isEmpty(frequency)) {
					frequency = "0";
				}
				int nAddress = 0;
				int nFrequency = 0;
				try {
					// Both values parse in one try, so a bad address also leaves the frequency at
					// 0, though the address check fires first.
					nAddress = Integer.parseInt(address);
					nFrequency = Integer.parseInt(frequency);
				} catch (NumberFormatException e) {
					// The field that does not fit stays 0 and fails its check below.
				}
				// Checks run in order. A zero address shows a toast with the address hint. Then
				// the frequency must be positive and at least
				// CtcService.deviceStatus.locateSeconds: with locateSeconds 30, a frequency of 20
				// shows the frequency tip and 60 is saved. Only zero is rejected for the address,
				// so a negative value passes.
				if (nAddress == 0) {
					String msg = "请输入" + addressLayout.getHint();
					Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
				} else if (nFrequency > 0 && nFrequency >= CtcService.deviceStatus.locateSeconds) {
					if (track) {
						// address already parsed above, so this parse succeeds.
						saveTrackReport(Integer.parseInt(address), nFrequency, keep);
					}else {
						saveContinueReport(Integer.parseInt(address), nFrequency, keep);
					}
					confirmed[0] = true;
					dialog.dismiss();
				} else {
					Toast.makeText(SettingsActivity.this, R.string.tip_frequency, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancel or any other dismissal without a saved value arrives here with confirmed
				// still false.
				if (keep && !confirmed[0]) {
					if (track) {
						trackReportSwitch.setOn(false, true);
					}else {
						continueReportSwitch.setOn(false, true);
					}
				}
			}
		});
		AlertDialog reportConfigDialog = builder.create();
		DialogHandlerInstaller.installHandler(reportConfigDialog);
		reportConfigDialog.show();
	}

	/**
	 * Stores both values and sends them to the device as a pair. The report is enabled when keep
	 * is set or it is already on, then the row, switch and invalid flag are reloaded from the
	 * store.
	 */
	private void saveContinueReport(int address, int frequency, boolean keepValidState) {
		settingsStore.setReportAddress(address);
		settingsStore.setReportFrequency(frequency);
		CtcService.instance.bluetoothLink.sendPair(address, frequency);
		if (keepValidState || continueReportSwitch.isOn()) {
			setContinueLocationReport(true);
		}
		refreshContinueReport();
	}

	private void setContinueLocationReport(boolean on) {
		// The device is told the new state before it is stored.
		CtcService.instance.bluetoothLink.sendFlagState(on);
		settingsStore.putBoolean(getString(R.string.key_continue_location_report), on);
	}

	private void refreshContinueReport() {
		int address = settingsStore.getReportAddress();
		int frequency = settingsStore.getReportFrequency();
		continueReportParamText.setText(String.format(getString(R.string.format_report_params),
				address, frequency));
		boolean isContinueLocationReport = settingsStore.getBoolean(
				getString(R.string.key_continue_location_report), false);
		continueReportSwitch.setOn(isContinueLocationReport);
		// For example, address 0 or frequency -5 marks the setup invalid, which makes the switch
		// open the config dialog instead of enabling the report.
		continueReportInvalid = frequency <= 0 || address == 0;
	}

	// 定位追踪
	private void saveTrackReport(int address, int frequency, boolean keepValidState) {
		// When the report is enabled, setTrackReport sends the on state. Otherwise only the
		// address is sent, with 0 as the second value.
		settingsStore.setCommanderId(address);
		settingsStore.setTrackReportFrequency(frequency);
		if (keepValidState || trackReportSwitch.isOn()) {
			setTrackReport(true);
		} else {
			CtcService.instance.bluetoothLink.sendPairRaw(address, 0);
		}
		refreshTrackReport();
	}

	private void setTrackReport(boolean on) {
		// The device is told the new state before it is stored.
		CtcService.instance.bluetoothLink.sendNetworkInfo(on);
		settingsStore.putBoolean(getString(R.string.key_track_report), on);
	}

	private void refreshTrackReport() {
		int commanderId = settingsStore.getCommanderId();
		int trackFrequency = settingsStore.getTrackReportFrequency();
		trackReportParamText.setText(String.format(getString(R.string.format_track_report_params),
				commanderId, trackFrequency));
		boolean isTrackReport = settingsStore.getBoolean(getString(R.string.key_track_report), false);
		trackReportSwitch.setOn(isTrackReport);
		// Same rule as the continuous report: a zero commander id or a frequency of 0 or less is
		// invalid.
		trackReportInvalid = trackFrequency <= 0 || commanderId == 0;
	}

	public String findRingtoneTitle(String uri) {
		// Null or empty means silent and returns the fixed fallback title without querying the
		// cursor.
		if (uri == null || "".equals(uri)) {
			return "静音";
		}
		String title = "静音";
		Cursor cursor = ringtoneManager.getCursor();
		while (cursor.moveToNext()) {
			String ringtoneTitle = cursor.getString(1);
			// Each row's URI is rebuilt as column 2, a slash, then the id in column 0 (a base URI
			// and id 12 give base/12), and compared with the saved string. No match keeps the
			// fallback title.
			String ringtoneUri = cursor.getString(2) + "/" + cursor.getString(0);
			if (uri.equals(ringtoneUri)) {
				title = ringtoneTitle;
				break;
			}
		}
		return title;
	}

	public String getSavedRingtone(int type) {
		int key = ringtoneKeyRes(type);
		// Ringtone URIs are stored encrypted; an unset type returns an empty string, which
		// findRingtoneTitle treats as silent.
		String uri = settingsStore.getDecryptedString(getString(key), "");
		return uri;
	}

	@SuppressLint("RestrictedApi")
	private void showRingtonePicker(String title, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ListView listView = new ListView(this);
		builder.setView(listView, MyApplication.dialogPadding, 0, MyApplication.dialogPadding, 0);


		// The adapter starts with the saved URI selected.
		final RingtoneAdapter adapter = new RingtoneAdapter(this, getSavedRingtone(type));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is kept on the adapter so the confirm button can read it; an empty
				// URI selects silence and plays nothing.
				adapter.selectedUri = adapter.items.get(position).uri;
				String uri = adapter.selectedUri;
				// stop the previous preview before starting another one
				Ringtone previous = (Ringtone) listView.getTag();
				if (previous != null) {
					previous.stop();
				}
				if (!TextUtils.isEmpty(uri)) {
					Ringtone r = RingtoneManager.getRingtone(SettingsActivity.this, Uri.parse(uri));
					// The list's tag holds the playing preview so the next click and the dismiss
					// listener can stop it.
					listView.setTag(r);
					r.play();
				}
				adapter.notifyDataSetChanged();
			}
		});
		builder.setTitle(title);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the selection under the type's key even when unchanged, then reloads all
				// three titles.
				settingsStore.putEncryptedString(getString(ringtoneKeyRes(type)), adapter.selectedUri);
				refreshRingtoneNames();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling still dismisses, so the dismiss listener below stops any preview.
				dialog.cancel();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Ringtone r = (Ringtone) listView.getTag();
				if (r != null) {
					r.stop();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Handles both ringtone picker results and the contact pick started from onClick.
		if (data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				String strUri = uri.toString();
				Toast.makeText(this, strUri, Toast.LENGTH_LONG).show();
				// Request codes map to keys as in ringtoneKeyRes: 1 sending, 3 SOS, and anything
				// else, including 2, receiving.
				int ringtoneKey = R.string.key_smsRingtoneOfReceiving;
				switch (requestCode) {
					case 1:
						ringtoneKey = R.string.key_smsRingtoneOfSending;
						break;
					case 3:
						ringtoneKey = R.string.key_sos_ringtone;
						break;
				}
				settingsStore.putEncryptedString(getString(ringtoneKey), strUri);
			}
			// Request code 2 is also read as a contact pick. The first returned contact's address,
			// if not empty, goes into the field saved by onClick.
			if (requestCode == 2){
				ArrayList<Contact> contactsList = (ArrayList<Contact>)data.getSerializableExtra("picked_contacts");
				String address = contactsList.get(0).address;
				if (!TextUtils.isEmpty(address)) {
					contactInput.setText(address);
					contactInput.setSelection(contactInput.length());
				}
			}
		}
	}

	BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// Package broadcasts carry a package: URI whose scheme-specific part is the package
			// name.
			String packageName = data.getSchemeSpecificPart();
			// For the speech service package, an install turns voice broadcast on and stores it,
			// and a removal turns it off and stores that.
			if ("com.iflytek.speechcloud".endsWith(packageName)) {
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					voicePlaySwitch.setOn(true);
					settingsStore.putBoolean(getString(R.string.key_voice_broadcast), true);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					voicePlaySwitch.setOn(false);
					settingsStore.putBoolean(getString(R.string.key_voice_broadcast), false);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(packageReceiver);
		Log.i("CtcService", "关闭SettingActivity");
	}

	/**
	 * 创建一个监听软件包的广播过滤器
	 */
	public IntentFilter buildPackageFilter() {
		// ACTION_PACKAGE_ADDED:安装
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: data, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		return filter;
	}

	/**
	 * Maps a ringtone type to its storage key: 1 sending, 2 receiving, 3 SOS; any other value
	 * falls back to the receiving key.
	 */
	public int ringtoneKeyRes(int type) {
		int keyRes;
		switch (type) {
			case 1:
				keyRes = R.string.key_smsRingtoneOfSending;
				break;
			case 2:
				keyRes = R.string.key_smsRingtoneOfReceiving;
				break;
			case 3:
				keyRes = R.string.key_sos_ringtone;
				break;
			default:
				keyRes = R.string.key_smsRingtoneOfReceiving;
				break;
		}
		return keyRes;
	}

	@Override
	public int getLayoutId() {
		return R.layout.settings;
	}
}
