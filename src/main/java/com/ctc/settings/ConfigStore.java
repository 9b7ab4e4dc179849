/*
 * Keeps the app's settings and account details in one private SharedPreferences file, reached
 * through a single shared instance. Each key is the text of a string resource, looked up through
 * the stored Context, so changing a resource's text leaves values saved under the old key
 * unreachable. Address, port, txms mode, bound number, location mode and account fields go through
 * Crypto.encrypt and Crypto.decrypt with appTag. Flags, counters and frequencies are stored as
 * plain ints and booleans. Two getters repair values that were once saved as encrypted strings
 * under an int key.
 */
package com.ctc.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ctc.csmsv2bluetooth.dd.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConfigStore {

	private final SharedPreferences prefs;
	/**
	 * Kept for getResString lookups for as long as the singleton lives.
	 */
	private Context context;
	/**
	 * Used only by saveAccountInfo. Edits left pending on it by an earlier call go out with its
	 * next commit.
	 */
	private SharedPreferences.Editor editor;
	private static final String listName = "list";
	private static ConfigStore instance;
	/**
	 * Key argument for every Crypto.encrypt and Crypto.decrypt call, so changing it leaves earlier
	 * stored values undecryptable.
	 */
	private final String appTag = "YOUR_ENCRYPTION_KEY";
	private final int mode = Context.MODE_PRIVATE;

	private ConfigStore(Context context, String listName) {
		prefs = context.getSharedPreferences(listName, mode);
		this.context = context;
		this.editor = prefs.edit();
	}

	/**
	 * The Context from the first call is kept; later calls return that instance and ignore their
	 * argument.
	 */
	public static ConfigStore getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigStore(context, listName);
		}
		return instance;
	}

	/**
	 * If encryption throws, the value is stored as plain text instead, so a read may meet an
	 * unencrypted entry. commit writes synchronously and reports success.
	 */
	public boolean putEncryptedString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.putString(key, Crypto.encrypt(appTag, value));
		} catch (Exception e) {
			editor.putString(key, value);
			ThrowableExtension.printStackTrace(e);
		}
		return editor.commit();
	}

	/**
	 * Decrypts only when the stored value differs from def and is not empty. If decryption throws,
	 * ret still holds the raw stored string and that is returned.
	 */
	public String getDecryptedString(String key, String def) {
		String ret = def;
		try {
			ret = prefs.getString(key, def);
			if (!ret.equals(def) && !"".equals(ret)) {
				ret = Crypto.decrypt(appTag, ret);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return ret;
	}

	public boolean putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public boolean putStringSet(String key, Set<String> v) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(key, v);
		return editor.commit();
	}

	/**
	 * Returns a new empty LinkedHashSet when the key is absent.
	 */
	public Set<String> getStringSet(String key) {
		return prefs.getStringSet(key, new LinkedHashSet<String>());
	}

	public boolean putBoolean(String key, Boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * 设置ip，加密存储
	 */
	public void setIp(String ip) {
		putEncryptedString(getResString(R.string.key_ip), ip);
	}

	/**
	 * 设置port，加密存储
	 */
	public void setPort(String port) {
		putEncryptedString(getResString(R.string.key_port), port);
	}

	/**
	 * 设置调度员id
	 */
	public void setCommanderId(int id) {
		putInt(getResString(R.string.key_commander_id), id);
	}

	/**
	 * 设置是否定时上报
	 */
	public void setTrackReport(boolean report) {
		putBoolean(getResString(R.string.key_track_report), report);
	}

	/**
	 * 设置定时上报频率
	 */
	public void setTrackReportFrequency(int f) {
		putInt(getResString(R.string.key_track_report_frequency), f);
	}

	/**
	 * 是否连续定位上报
	 */
	public void setContinueLocationReport(boolean c) {
		putBoolean(getResString(R.string.key_continue_location_report), c);
	}

	/**
	 * 定位上报地址
	 */
	public void setReportAddress(int a) {
		putInt(getResString(R.string.key_report_address), a);
	}

	/**
	 * 定位上报频率
	 */
	public void setReportFrequency(int f) {
		putInt(getResString(R.string.key_report_frequency), f);
	}

	/**
	 * 是否继续定位
	 */
	public void setContinueLocate(boolean c) {
		putBoolean(getResString(R.string.key_continue_locate), c);
	}

	/**
	 * 定位频率
	 */
	public void setLocateFrequency(int f) {
		putInt(getResString(R.string.key_locate_frequency), f);
	}

	/**
	 * 设置txms模式，加密存储
	 */
	public void setTxms(String m) {
		putEncryptedString(getResString(R.string.key_txms), m);
	}

	/**
	 * 获取当前设置的txms模式：自动返回2，否则返回0
	 */
	public int getTxmsMode() {
		String val = getDecryptedString(getResString(R.string.key_txms), "");
		if (getResString(R.string.txms_auto).equals(val)) {
			return 2;
		} else {
			return 0;
		}
	}

	private String getResString(int ResId) {
		return context.getString(ResId);
	}

	/**
	 * 是否定时上报
	 */
	public boolean isTrackReport() {
		return getBoolean(getResString(R.string.key_track_report), false);
	}

	/**
	 * 定位上报频率
	 */
	public int getReportFrequency() {
		int freq;
		// 若该值以字符串形式存储，则解析后按整数重新保存
		try {
			freq = getInt(getResString(R.string.key_report_frequency),
					Integer.parseInt(getResString(R.string.default_report_frequnce)));
		} catch (ClassCastException e) {
			ThrowableExtension.printStackTrace(e);
			freq = Integer.parseInt(getDecryptedString(getResString(R.string.key_report_frequency), "0"));
			setReportFrequency(freq);
		}
		return freq;
	}

	/**
	 * 调度员id
	 */
	public int getCommanderId() {
		return getInt(getResString(R.string.key_commander_id), 0);
	}

	/**
	 * 定时上报频率
	 */
	public int getTrackReportFrequency() {
		return getInt(getResString(R.string.key_track_report_frequency), 0);
	}

	/**
	 * 定位上报地址
	 */
	public int getReportAddress() {
		int reportAddress;
		// 若该值以字符串形式存储，则解析后按整数重新保存
		try {
			reportAddress = getInt(getResString(R.string.key_report_address), 0);
		} catch (ClassCastException e) {
			ThrowableExtension.printStackTrace(e);
			reportAddress = Integer.parseInt(getDecryptedString(getResString(R.string.key_report_address), "0"));
			setReportAddress(reportAddress);
		}
		return reportAddress;
	}

	/**
	 * 记录最近一次的包编号
	 */
	public void setLastPacketNum(int number) {
		putInt(getResString(R.string.key_last_packet_num), number);
	}

	/**
	 * 读取最近一次的包编号
	 */
	public int getLastPacketNum() {
		return getInt(getResString(R.string.key_last_packet_num), 0);
	}

	/**
	 * 设置是否在欠费状态
	 */
	public void setArrearsFlag(boolean var) {
		putBoolean(getResString(R.string.key_arrears_flag), var);
	}

	/**
	 * 是否在欠费状态
	 */
	public boolean isArrears() {
		return getBoolean(getResString(R.string.key_arrears_flag), false);
	}

	/**
	 * 保存账户查询信息，加密存储
	 */
	public boolean saveAccountInfo(String accountType, String plansType, String smsSent, String balance, String arrears,
			String expired, String payTime, String queryTime) {
		editor.putString(getResString(R.string.key_accountType), Crypto.encrypt(appTag, accountType));
		editor.putString(getResString(R.string.key_plansType), Crypto.encrypt(appTag, plansType));
		editor.putString(getResString(R.string.key_smsSent), Crypto.encrypt(appTag, smsSent));
		editor.putString(getResString(R.string.key_balance), Crypto.encrypt(appTag, balance));
		editor.putString(getResString(R.string.key_arrears), Crypto.encrypt(appTag, arrears));
		editor.putString(getResString(R.string.key_expired), Crypto.encrypt(appTag, expired));
		editor.putString(getResString(R.string.key_payTime), Crypto.encrypt(appTag, payTime));
		editor.putString(getResString(R.string.key_queryTime), Crypto.encrypt(appTag, queryTime));
		return editor.commit();
	}

	/**
	 * 读取账户查询信息
	 */
	public Bundle getAccountInfo() {
		Bundle data = new Bundle();
		data.putString(getResString(R.string.key_accountType),
				getDecryptedString(getResString(R.string.key_accountType), ""));
		data.putString(getResString(R.string.key_plansType),
				getDecryptedString(getResString(R.string.key_plansType), ""));
		data.putString(getResString(R.string.key_smsSent), getDecryptedString(getResString(R.string.key_smsSent), ""));
		data.putString(getResString(R.string.key_balance), getDecryptedString(getResString(R.string.key_balance), ""));
		data.putString(getResString(R.string.key_arrears), getDecryptedString(getResString(R.string.key_arrears), ""));
		data.putString(getResString(R.string.key_expired), getDecryptedString(getResString(R.string.key_expired), ""));
		data.putString(getResString(R.string.key_payTime), getDecryptedString(getResString(R.string.key_payTime), ""));
		data.putString(getResString(R.string.key_queryTime),
				getDecryptedString(getResString(R.string.key_queryTime), ""));
		return data;
	}

	/**
	 * 获取设置的定位模式，默认：GPS，加密存储
	 */
	public String getLocationMode() {
		return getDecryptedString(getResString(R.string.key_location_mode),
				getResString(R.string.location_mode_gps));
	}

	/**
	 * 绑定号码
	 */
	public boolean setBindedNumber(String bindedNumber) {
		return putEncryptedString(getResString(R.string.key_bindedNumber), bindedNumber);
	}

	/**
	 * 获取设置好的绑定号码
	 */
	public String getBindedNumber() {
		return getDecryptedString(getResString(R.string.key_bindedNumber), "");
	}
}
