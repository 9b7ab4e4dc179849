/*
 * Decodes binary and text frames received from a device into Android Message objects and posts
 * them to Handlers. buildSentenceProcessors stores the given Handler and returns a map from
 * sentence tag to a SentenceProcessor. Each processor reads fixed byte offsets of one frame, fills
 * a Bundle whose "field" key names the frame kind, and sends it to that Handler.
 * buildCommandProcessors does the same for two-byte file-transfer codes, sending to a second
 * Handler. The short-message processor hands its payload to parseMessage, which picks a branch by
 * leading marker bytes and either returns a specific message or builds a PacketInfo under "$TXXX".
 */
package com.ctc.apps.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.crashlytics.android.Crashlytics;
import com.ctc.apps.model.SatelliteInfo;
import com.ctc.apps.model.DeviceStatus;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.message.PacketInfo;
import com.ctc.apps.service.CtcService;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 解析接收到的指令
 *
 */
public class ProtocolHandler {

	/**
	 * Single shared instance created lazily by getInstance; it holds the handler fields that every
	 * processor reads.
	 */
	private static ProtocolHandler instance;

	/**
	 * 开始
	 */
	private static final byte[] startCode = {0x0, 'A'};

	/**
	 * 检验
	 */
	private static final byte[] checkCode = {0x0, 'B'};

	/**
	 * 清除
	 */
	private static final byte[] clearCode = {0x0, 'C'};

	/**
	 * 下载
	 */
	private static final byte[] downloadCode = {0x0, 'Q'};

	/**
	 * 下载结束
	 */
	private static final byte[] downloadOverCode = {0x0, 'R'};

	/**
	 * 退出
	 */
	private static final byte[] exitCode = {0x0, 'S'};

	/**
	 * Keeps only the application context, so the singleton does not hold on to whichever component
	 * first asked for it; parseMessage uses it to open ConfigStore.
	 */
	private ProtocolHandler(Context context){
		appContext = context.getApplicationContext();
	}

	private Context appContext;

	/**
	 * Target for every sentence processor and for the extra messages parseMessage sends itself. It
	 * stays null until buildSentenceProcessors runs. Processors read this field each time they
	 * run, so a later build call redirects processors built earlier as well.
	 */
	private Handler handler = null;

	/**
	 * 处理文件数据
	 */
	private Handler fileHandler = null;

	/**
	 * Rebuilt from scratch on every build call; the map returned to the caller is the same object
	 * held here.
	 */
	private HashMap<String, SentenceProcessor> sentenceProcessors = null;
	private HashMap<String, CommandProcessor> commandProcessors = null;

	/**
	 * Handler for one kind of sentence; it receives the raw frame bytes, and the offsets used by
	 * each implementation index straight into that array.
	 */
	public interface SentenceProcessor {
		void process(byte[] data);
	}

	/**
	 * Same shape as SentenceProcessor, kept separate for the file-transfer code map built by
	 * buildCommandProcessors.
	 */
	public interface CommandProcessor {
		void process(byte[] data);
	}

	/**
	 * Double-checked creation under the class lock; once the instance exists, the context passed
	 * on later calls is ignored.
	 */
	public static ProtocolHandler getInstance(Context context) {
		if (instance == null) {
			synchronized (ProtocolHandler.class) {
				if (instance == null) {
					instance = new ProtocolHandler(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the handler field, then builds a fresh map and a fresh DeviceStatus. The $ZTXX,
	 * $BBXX, $ICXX, $ZJXX and $YHXX processors all share that DeviceStatus. Each fills only its
	 * own fields and puts this same object in its bundle, so a message also carries whatever the
	 * other sentences set before it.
	 */
	public HashMap<String, SentenceProcessor> buildSentenceProcessors(Handler messageHandler) {
		this.handler = messageHandler;

		sentenceProcessors = new HashMap<String, SentenceProcessor>();
		// Shared accumulator that is never reset between frames, so each field keeps its last
		// decoded value until another frame overwrites it.
		final DeviceStatus deviceStatus = new DeviceStatus();
		/**
		 * 状态信息：第 10~12 字节的三个状态值
		 */
		sentenceProcessors.put("$ZTXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle details = new Bundle();
				// Bytes 10, 11 and 12 go to bdStatus, gprsStatus and bdReady, each read unsigned
				// with & 0xff, so a byte 0xFF gives 255 rather than -1.
				for (int i = 10; i < 13; i++) {
					int status = data[i] & 0xff;
					if (i == 10) {
						deviceStatus.bdStatus = status;
					}

					if (i == 11) {
						deviceStatus.gprsStatus = status;
					}

					if (i == 12) {
						deviceStatus.bdReady = status;
					}

				}
				details.putString("field", "$ZTXX");
				details.putSerializable("data", deviceStatus);
				msg.setData(details);
				handler.sendMessage(msg);
			}

		});

		/**
		 * 版本信息，逗号分隔，以 M、S、B 开头的字段
		 */
		sentenceProcessors.put("$BBXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				// Copies from byte 10 up to but not including the last byte, so the final byte of
				// the frame is never part of the text; a 30-byte frame yields 19 bytes.
				byte[] codes = new byte[data.length - 10 - 1];
				System.arraycopy(data, 10, codes, 0, codes.length);
				String mcuVersion = "";
				String machineVersion = "";
				String bdVersion = "";
				// Decoded with the platform default charset, then split on commas. Each part's
				// first letter picks the field and the rest becomes its value; parts starting with
				// any other letter are ignored. "M1.2,S3.4,B5.6" gives mcuVersion "1.2",
				// machineVersion "3.4" and bdVersion "5.6". A version missing from the frame is
				// stored as an empty string, overwriting the earlier value.
				String code = new String(codes);
				String[] split = code.split(",");
				for (String string : split) {
					if (string.startsWith("M")) {
						mcuVersion = string.substring(1, string.length());
					} else if (string.startsWith("S")) {
						machineVersion = string.substring(1, string.length());
					} else if (string.startsWith("B")) {
						bdVersion = string.substring(1, string.length());
					}
				}
				datas.putString("field", "$BBXX");
				deviceStatus.versionBd = bdVersion;
				deviceStatus.versionMcu = mcuVersion;
				deviceStatus.versionMachine = machineVersion;
				datas.putSerializable("data", deviceStatus);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * IC卡信息
		 */
		sentenceProcessors.put("$ICXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				// Bytes 7 to 9 form farepreint through ByteUtils.bytesToIntBE; a result equal to
				// 0x001FFFFF is stored further down as icAddress 0.
				byte[] farepre = Arrays.copyOfRange(data, 7, 10);
				int farepreint = ByteUtils.bytesToIntBE(farepre);
				byte[] broadcastIdBytes = new byte[3];
				broadcastIdBytes[0] = data[11];
				broadcastIdBytes[1] = data[12];
				broadcastIdBytes[2] = data[13];
				// This three-byte value is assembled by hand, high byte first: bytes 0x01, 0x02,
				// 0x03 give 65536 + 512 + 3 = 66051.
				int broadcastId = (broadcastIdBytes[0] & 0xff) * 65536 + (broadcastIdBytes[1] & 0xff) * 256
						+ (broadcastIdBytes[2] & 0xff);
				String yonghuleibiestrings = "";
				// Byte 14 selects one of eight labels; any value above 7 leaves the label empty.
				int yonghuleibies = data[14] & 0xff;
				switch (yonghuleibies) {
				case 0:
					yonghuleibiestrings = "指挥机用户机";
					break;
				case 1:
					yonghuleibiestrings = "一类用户机";
					break;
				case 2:
					yonghuleibiestrings = "二类用户机";
					break;
				case 3:
					yonghuleibiestrings = "三类用户机";
					break;
				case 4:
					yonghuleibiestrings = "指挥型用户机（进行身份认证）";
					break;
				case 5:
					yonghuleibiestrings = "一类用户机（进行身份认证）";
					break;
				case 6:
					yonghuleibiestrings = "二类用户机（进行身份认证）";
					break;
				case 7:
					yonghuleibiestrings = "三类用户机（进行身份认证）";
					break;
				}
				byte[] frequencyBytes = new byte[2];
				frequencyBytes[0] = data[15];
				frequencyBytes[1] = data[16];
				// Two bytes, high first: 0x00 0x3C gives 60. The value 9999 is stored as
				// locateSeconds 0.
				int serviceFrequency = (frequencyBytes[0] & 0xff) * 256 + (frequencyBytes[1] & 0xff);
				// Raw byte 17 is raised by one unless MyApplication.appKey equals the literal
				// below. The adjusted value is both stored as icLevel and passed to getFrameBytes.
				int datianshu = (data[17] & 0xff);
				if (!"C01T08C26Q".equals(MyApplication.appKey)) {
					datianshu += 1;
				}
				// Values 0 and 1 pick the two labels. Other values leave the label empty but still
				// go to getFrameBytes, which returns 0 unless the resulting key matches one of its
				// cases.
				int encryption = data[18] & 0xff;
				String jiamiyonghu = "";
				switch (encryption) {
				case 0:
					jiamiyonghu = "非密用户";
					break;
				case 1:
					jiamiyonghu = "加密用户";
					break;
				}
				// For example, datianshu 2 and encryption 0 give key 20, which is 408 bits, stored
				// as icLength 51.
				int totalbytes = getFrameBytes(datianshu, encryption);
				deviceStatus.icAddress = farepreint == 0x001FFFFF ? 0 : farepreint;
				deviceStatus.icType = broadcastId;
				deviceStatus.icEncrypted = jiamiyonghu;
				deviceStatus.icFeature = yonghuleibiestrings;
				deviceStatus.locateSeconds = serviceFrequency == 9999 ? 0 : serviceFrequency;
				deviceStatus.icLevel = datianshu;
				deviceStatus.icLength = totalbytes;
				datas.putSerializable("data", deviceStatus);
				datas.putString("field", "$ICXX");
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 终端设备自检信息
		 */
		sentenceProcessors.put("$ZJXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				// Bytes 10 and 11 are status flags: 0 gives the first label and any other value
				// the second.
				String icStatus = (data[10] & 0xff) == 0 ? "正常" : "出错";
				String hardwareStatus = (data[11] & 0xff) == 0 ? "正常" : "出错";
				String gzmskstring = "";
				String weijiejtstring = "";
				int batteryLevel = data[12] & 0xff;
				// Byte 13 carries two bit flags. Which bit feeds inboundStatus and which feeds
				// suppressionStatus is swapped depending on whether MyApplication.appKey equals
				// the literal. With byte 0x02 and a non-matching key, bit 1 is set, so
				// suppressionStatus takes its second label and inboundStatus its first.
				int rfforbit = data[13] & 0xff;
				int rfforbibit1 = rfforbit & 0x01;
				int rfforbibit2 = (rfforbit >> 1) & 0x01;
				if (!"C01T08C26Q".equals(MyApplication.appKey)) {
					weijiejtstring = rfforbibit2 == 0 ? "非抑制" : "抑制";
					gzmskstring = rfforbibit1 == 0 ? "不可以" : "可以";
				} else {
					gzmskstring = rfforbibit2 == 0 ? "不可以" : "可以";
					weijiejtstring = rfforbibit1 == 0 ? "非抑制" : "抑制";
				}

				int power1 = 0;
				int power2 = 0;
				int power3 = 0;
				int power4 = 0;
				int power5 = 0;
				int power6 = 0;
				// Bytes 14 to 19 are six unsigned values copied in order to beam1 through beam6.
				for (int i = 14; i < 20; i++) {
					int temp = data[i] & 0xff;
					switch (i) {
					case 14:
						power1 = temp;
						break;
					case 15:
						power2 = temp;
						break;
					case 16:
						power3 = temp;
						break;
					case 17:
						power4 = temp;
						break;
					case 18:
						power5 = temp;
						break;
					case 19:
						power6 = temp;
						break;
					}
				}

				deviceStatus.icStatus = icStatus;
				deviceStatus.hardwareStatus = hardwareStatus;
				deviceStatus.inboundStatus = gzmskstring;
				deviceStatus.suppressionStatus = weijiejtstring;
				deviceStatus.batteryLevel = batteryLevel;
				deviceStatus.beam1 = power1;
				deviceStatus.beam2 = power2;
				deviceStatus.beam3 = power3;
				deviceStatus.beam4 = power4;
				deviceStatus.beam5 = power5;
				deviceStatus.beam6 = power6;

				datas.putSerializable("data", deviceStatus);
				datas.putString("field", "$ZJXX");
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 定位信息
		 */
		sentenceProcessors.put("$DWXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				Message msg = new Message();
				Bundle datas = new Bundle();
				// Byte 10 holds six flag bits, read from bit 0 up: altitude mode label,
				// singleMode, locatorMode, interval 20 or 100, highSpeedMode, queryMode. For
				// example, 0x28 sets bits 3 and 5, giving interval 100 and queryMode 1.
				byte dwxbit1 = data[10];
				String dingweikongzhiststring = "";
				boolean sigleTXLOCMODE = false;
				int loactime = 20;
				boolean gaoyabiansudingwei = false;
				boolean dingweiqi = false;
				int txmode = 0;
				for (int i = 0; i < 6; i++) {
					int dwxbittmp = (dwxbit1 >> i) & 0x01;
					switch (i) {
					case 0:
						dingweikongzhiststring = dwxbittmp == 0 ? "普通" : "高空";
						break;
					case 1:
						sigleTXLOCMODE = dwxbittmp == 0 ? false : true;
						break;
					case 2:
						dingweiqi = dwxbittmp == 0 ? false : true;
						break;
					case 3:
						loactime = dwxbittmp == 0 ? 20 : 100;
						break;
					case 4:
						gaoyabiansudingwei = dwxbittmp == 0 ? false : true;
						break;
					case 5:
						txmode = dwxbittmp;
						break;
					}
				}
				long queryAddress = 0;
				// The three-byte address in bytes 11 to 13 is read only when queryMode is 1;
				// otherwise bid becomes "0". The power 14 - i - 1 runs 2, 1, 0 for i = 11, 12, 13,
				// so bytes 0x00 0x01 0x02 give 256 + 2 = 258.
				if (txmode == 1) {
					for (int i = 11; i < 14; i++) {
						queryAddress += (data[i] & 0xff) * (Math.pow(256, 14 - i - 1));
					}
				}
				int hour = data[14] & 0xff;
				int minute = data[15] & 0xff;
				int second = data[16] & 0xff;
				// Byte 17 is in hundredths of a second and is scaled by 10 to milliseconds.
				int millisecond = (data[17] & 0xff) * 10;
				int lonDegrees = data[18] & 0xff;
				int lonMinutes = data[19] & 0xff;
				int lonSeconds = data[20] & 0xff;
				int lonTenthSeconds = data[21] & 0xff;
				int latDegrees = data[22] & 0xff;
				int latMinutes = data[23] & 0xff;
				int latSeconds = data[24] & 0xff;
				int latTenthSeconds = data[25] & 0xff;
				// The top two bits of byte 26 are the height sign and its low six bits are the
				// high part of the height. Bytes 0x41 and 0x10 give sign 1 and magnitude 1 * 256 +
				// 16 = 272, so altitude becomes -272.
				int heightSign = (data[26] >> 6) & 0x03;
				byte weizhigao1bit = data[26];
				int weizhigao100 = (data[27] & 0xff);
				weizhigao100 += (weizhigao1bit & 0x3f) * 256;
				// Any non-zero sign byte negates the one-byte anomaly value in byte 29.
				int anomalySign = data[28] & 0xff;
				int anomaly = (data[29] & 0xff);
				if (anomalySign != 0) {
					anomaly *= -1;
				}
				if (heightSign != 0) {
					weizhigao100 *= -1;
				}

				datas.putString("field", "$DWXX");
				GeoPoint geoPoint = new GeoPoint();
				geoPoint.queryMode = txmode;
				geoPoint.highSpeedMode = gaoyabiansudingwei;
				geoPoint.locateInterval = loactime;
				geoPoint.locatorMode = dingweiqi;
				geoPoint.singleMode = sigleTXLOCMODE;
				geoPoint.altitudeMode = dingweikongzhiststring;
				geoPoint.bid = String.valueOf(queryAddress);
				geoPoint.altitude = weizhigao100;
				geoPoint.elevationAnomaly = anomaly;
				// Only the time of day is set, so the date part is the device's current date.
				Calendar instance = Calendar.getInstance(Locale.getDefault());
				instance.set(Calendar.HOUR_OF_DAY, hour);
				instance.set(Calendar.MINUTE, minute);
				instance.set(Calendar.SECOND, second);
				instance.set(Calendar.MILLISECOND, millisecond);
				geoPoint.time = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
				// Tenths of a second are folded into the seconds before conversion: 20 seconds and
				// 5 tenths become 20.5.
				geoPoint.latitude = CoordinateUtil.dmsToDecimal(latDegrees, latMinutes, latSeconds + latTenthSeconds * 0.1);
				geoPoint.longitude = CoordinateUtil.dmsToDecimal(lonDegrees, lonMinutes, lonSeconds + lonTenthSeconds * 0.1);
				datas.putSerializable("data", geoPoint);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 短报文
		 */
		sentenceProcessors.put("$TXXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Three-byte sender address from bytes 11 to 13, weighted the same way as the
				// query address in $DWXX.
				int sendadress = 0;
				for (int i = 11; i < 14; i++) {
					sendadress += (data[i] & 0xff) * (Math.pow(256, 14 - i - 1));
				}

				// A frame whose second-to-last byte is non-zero is dropped without any message.
				if (data[data.length - 2] != 0) {
					return;
				}
				// 报文长度(bit)
				int shortCnt = (data[16] & 0xff) * 256 + (data[17] & 0xff);
				// The length in bytes 16 and 17 counts bits, and integer division by 8 drops a
				// partial byte. For 0x00 0x50 (80 bits) the payload is bytes 18 to 27, and frames
				// shorter than 28 bytes are dropped.
				if (data.length < 18 + shortCnt / 8) {
					return;
				}
				byte[] shortData = Arrays.copyOfRange(data, 18, 18 + shortCnt / 8);
				// A length under 8 bits gives an empty payload, which is dropped here because
				// parseMessage reads bytes[0] without checking.
				if (shortData.length == 0) {
					return;
				}
				// parseMessage returns null for payloads it rejects; only non-null results are
				// posted.
				Message msg = parseMessage(sendadress, shortData);
				if (msg != null) {
					handler.sendMessage(msg);
				}
			}
		});

		/**
		 * 时间信息
		 */
		sentenceProcessors.put("$SJXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				Message msg = new Message();
				Bundle datas = new Bundle();
				// Two-byte year, high byte first; month is made zero-based for Calendar below.
				// Milliseconds are not set, so they keep the value from when Calendar.getInstance
				// ran.
				int yearHigh = data[10] & 0xff;
				int yearLow = data[11] & 0xff;
				int year = yearHigh * 256 + yearLow;
				int month = data[12] & 0xff;
				int day = data[13] & 0xff;
				int hour = data[14] & 0xff;
				int minute = data[15] & 0xff;
				int second = data[16] & 0xff;
				datas.putString("field", "$SJXX");
				Calendar time = Calendar.getInstance();
				time.set(Calendar.YEAR, year);
				time.set(Calendar.MONTH, month - 1);
				time.set(Calendar.DATE, day);
				time.set(Calendar.HOUR_OF_DAY, hour);
				time.set(Calendar.MINUTE, minute);
				time.set(Calendar.SECOND, second);
				// The Calendar object itself goes into the bundle under "bdTime".
				datas.putSerializable("bdTime", time);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 发送反馈信息，标志 0~8 及 0xA7 对应不同的反馈结果
		 */
		sentenceProcessors.put("$FKXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				Message msg = new Message();
				Bundle datas = new Bundle();
				String fankuistring = "";
				String fkstatus = "";
				// Byte 10 is the result flag. For most flags, bytes 11 to 14 are decoded as a
				// default-charset string and sent as "command". Flags 4 and 0xA7 instead read
				// those four bytes as seconds, sent under "wait_time". Flag 5 or an unknown flag
				// sends empty strings, and the flag itself always goes out under "flag".
				int flag = data[10] & 0xff;
				switch (flag) {
				case 0:
					fankuistring = "发送完成";
					fkstatus = new String(data, 11, 4);// 状态数据
					break;
				case 1:
					fankuistring = "发送失败";
					fkstatus = new String(data, 11, 4);
					break;
				case 2:
					fankuistring = "北斗信号未锁定";
					fkstatus = new String(data, 11, 4);
					break;
				case 3:
					fkstatus = new String(data, 11, 4);
					fankuistring = "北斗发射抑制";
					break;
				case 4:
					byte[] waitBytes = Arrays.copyOfRange(data, 11, 15);// 状态数据 显示时间
					int waitSeconds = ByteUtils.bytesToIntBE(waitBytes);
					fankuistring = "北斗发射频度未到,到下个发送时刻需要等待" + waitSeconds + "秒";
					datas.putInt("wait_time", waitSeconds);
					break;
				case 5:
					fankuistring = "北斗加解密错误";
					break;
				case 6:
					fankuistring = "北斗接收数据CRC错";
					fkstatus = new String(data, 11, 4);
					break;
				case 7:
					fankuistring = "北斗系统抑制";
					fkstatus = new String(data, 11, 4);
					break;
				case 8:
					fankuistring = "北斗无线静默";
					fkstatus = new String(data, 11, 4);
					break;
				case 0xA7:
					byte[] bufferedWaitBytes = Arrays.copyOfRange(data, 11, 15);
					int bufferedWaitSeconds = ByteUtils.bytesToIntBE(bufferedWaitBytes);
					fankuistring = "北斗发送数据存入缓存,到下个发送时刻需要等待" + bufferedWaitSeconds + "秒";
					datas.putInt("wait_time", bufferedWaitSeconds);
					break;

				}
				datas.putString("field", "$FKXX");
				// $FKXX 为结果字符串, command 为状态数据
				datas.putString("$FKXX", fankuistring);
				datas.putString("command", fkstatus);
				datas.putInt("flag", flag);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 用户信息，子类型 PDXX / BDDZ / IPDZ / TXMS / KYXX / JJXX
		 **/
		sentenceProcessors.put("$YHXX", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$YHXX");
				// Frames under 15 bytes send nothing, and the subtype is the four gb2312 bytes at
				// offset 10. If decoding fails the subtype stays empty, and the message goes out
				// with the shared DeviceStatus but no "$YHXX" subtype key. The same happens for
				// any unknown subtype.
				if (data.length < 15) {
					return;
				}
				String subType = "";

				try {
					subType = new String(data, 10, 4, "gb2312");
				} catch (UnsupportedEncodingException e) {
					ThrowableExtension.printStackTrace(e);
				}
				if (subType.equals("PDXX")) {

					// Two bytes, high first: 0x01 0x2C gives 300.
					int frequency = (data[14] & 0xff) * 256 + (data[15] & 0xff);

					deviceStatus.reportFrequency = frequency;
					datas.putString("$YHXX", "PDXX");

				} else if (subType.equals("BDDZ")) {
					int bdzj = 0;
					// Bytes 14 to 16 are weighted 65536, 256 and 1, since the power 16 - i runs 2,
					// 1, 0.
					for (int i = 14; i < 17; i++) {
						bdzj += (data[i] & 0xff) * (Math.pow(256, 16 - i));
					}

					deviceStatus.reportAddress = bdzj;
					datas.putString("$YHXX", "BDDZ");

				} else if (subType.equals("IPDZ")) {
					StringBuffer sb = new StringBuffer();
					int val = 0;
					// Bytes 14 to 17 are written in decimal and joined by dots. Bytes 18 and 19
					// are the port, and bytes 20 to 22 the commander id.
					for (int i = 14; i < 18; i++) {
						val = data[i] & 0xff;
						sb.append(val);
						if (i != 17) {
							sb.append(".");
						}
					}

					String ipstring = sb.toString();
					byte[] portBytes = Arrays.copyOfRange(data, 18, 20);
					byte[] commanderIdBytes = Arrays.copyOfRange(data, 20, 23);
					int port = ByteUtils.bytesToIntBE(portBytes);
					int commanderId = ByteUtils.bytesToIntBE(commanderIdBytes);

					deviceStatus.ip = ipstring;
					deviceStatus.port = port;
					deviceStatus.commanderId = commanderId;

					datas.putString("$YHXX", "IPDZ");

				} else if (subType.equals("TXMS")) {

					int tongxunfanshi = data[14] & 0xff;

					deviceStatus.txmsMode = tongxunfanshi;
					datas.putString("$YHXX", "TXMS");

				} else if (subType.equals("KYXX")) {

					// Byte 14 selects which DeviceStatus text field receives the gb2312 text. The
					// length in bytes 15 and 16 is checked against the bytes after offset 17. A
					// type matching neither constant updates nothing, but the message still
					// reports "KYXX" with that type.
					int miyaoleixing = data[14] & 0xff;
					byte[] lengthBytes = Arrays.copyOfRange(data, 15, 17);
					int miyaolength = ByteUtils.bytesToIntBE(lengthBytes);
					if (data.length < 17 || miyaolength < 0 || miyaolength > data.length - 17) {
						return;
					}
					String miyaostring = "";
					try {
						miyaostring = new String(data, 17, miyaolength, "gb2312");
					} catch (UnsupportedEncodingException e) {
						ThrowableExtension.printStackTrace(e);
					}

					if (miyaoleixing == DeviceStatus.KY_SOS) {
						deviceStatus.sosContent = miyaostring;
					} else if (miyaoleixing == DeviceStatus.KY_SAFE) {
						deviceStatus.safeContent = miyaostring;
					}

					datas.putString("$YHXX", "KYXX");
					datas.putInt("KYXX", miyaoleixing);

				} else if (subType.equals("JJXX")) {

					// Needs at least 30 bytes. Three 5-byte values at offsets 14, 19 and 24 go out
					// as a long array and are not stored in DeviceStatus.
					if (data.length < 30) {
						return;
					}

					byte[] contactBytes1 = Arrays.copyOfRange(data, 14, 19);
					byte[] contactBytes2 = Arrays.copyOfRange(data, 19, 24);
					byte[] contactBytes3 = Arrays.copyOfRange(data, 24, 29);
					long contact1 = ByteUtils.bytesToLongBE(contactBytes1);
					long contact2 = ByteUtils.bytesToLongBE(contactBytes2);
					long contact3 = ByteUtils.bytesToLongBE(contactBytes3);

					datas.putString("$YHXX", "JJXX");
					datas.putLongArray("JJXX", new long[] { contact1, contact2, contact3 });
				}
				// Every branch that reaches here sends the shared DeviceStatus, including JJXX,
				// which did not change it.
				datas.putSerializable("data", deviceStatus);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		sentenceProcessors.put("$GPCO", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Byte 10 is the report type, byte 11 the frequency and bytes 12 to 14 the reply
				// address. The address is sent both as the long "replyAddress" and as the int
				// "realSenderAddress".
				int reportType = data[10] & 0xff;
				int frequency = data[11] & 0xff;
				byte[] replyAddressBytes = Arrays.copyOfRange(data, 12, 15);
				int huihudizhi = ByteUtils.bytesToIntBE(replyAddressBytes);

				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$GPCO");
				datas.putInt("reportType", reportType);
				datas.putInt("frequnce", frequency);
				datas.putLong("replyAddress", huihudizhi);
                datas.putInt("realSenderAddress", huihudizhi);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		sentenceProcessors.put("$SPOS", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Carries no payload; the "field" key alone signals that the frame arrived.
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$SPOS");
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 位置信息: 发送方地址、经纬度、速度、高度、方向、时间
		 */
		sentenceProcessors.put("$GIRT", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Layout: sender at 10-12, longitude 13-16, latitude 17-20, speed 21-22, height
				// 23-24, heading 25-26. Then one byte each for year (as an offset from 2000),
				// month, day, hour, minute and second. A failure converting either coordinate
				// drops the frame.
				byte[] senderaddressbyte = Arrays.copyOfRange(data, 10, 13);
				int senderaddress = ByteUtils.bytesToIntBE(senderaddressbyte);
				double longitude, latitude;
				try {
					longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(data, 13, 17));
					latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(data, 17, 21));
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
					return;
				}

				byte[] sudubyte = Arrays.copyOfRange(data, 21, 23);
				int sudu = ByteUtils.bytesToIntBE(sudubyte);
				// The top bit of byte 23 is the sign. Shifting the sign-extended byte right by 7
				// gives 0 or -1, and the remaining 15 bits are the magnitude, so 0x80 0x0A gives
				// -10.
				int heightSign = data[23] >> 7 == 0 ? 1 : -1;
				int height = ByteUtils.bytesToIntBE(new byte[] { (byte) (data[23] & 0x7F), data[24] });
				byte[] touxiangbyte = Arrays.copyOfRange(data, 25, 27);
				int touxiang = ByteUtils.bytesToIntBE(touxiangbyte);
				int year = data[27] & 0xff;
				int month = data[28] & 0xff;
				int day = data[29] & 0xff;
				int hour = data[30] & 0xff;
				int minute = data[31] & 0xff;
				int sceond = data[32] & 0xff;
				Calendar instance = Calendar.getInstance(Locale.getDefault());
				// The year byte is an offset from 2000, and month is made zero-based for
				// Calendar.set.
				instance.set(2000 + year, month - 1, day, hour, minute, sceond);
				String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
				GeoPoint geoPoint = new GeoPoint(String.valueOf(senderaddress), longitude, latitude, heightSign * height, sudu,
						touxiang, receiveTime);

				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$GIRT");
        datas.putInt("realSenderAddress", senderaddress);
				datas.putSerializable("data", geoPoint);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * 获取主板软件版本号
		 */
		sentenceProcessors.put("$VERO", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Ten bytes from offset 10, decoded as gb2312; on failure the empty string is
				// sent.
				String value = "";
				try {
					value = new String(data, 10, 10, "gb2312");
				} catch (UnsupportedEncodingException e) {
					ThrowableExtension.printStackTrace(e);
				}
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$VERO");
				datas.putString("properValue", value);
				msg.setData(datas);
				handler.sendMessage(msg);

			}
		});

		/**
		 * 号段数据: 有效个数及每段的起止号码
		 */
		sentenceProcessors.put("$IDSC", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {
				byte number = 0;
				int start1, start2, start3;
				int end1, end2, end3;
				// A 17-byte frame carries one range and no count byte, and the unused slots are
				// zero. Otherwise byte 10 is the count and three ranges of three-byte start and
				// end values follow from offset 11. All three ranges are sent regardless of the
				// count.
				if (data.length == 17) {
					number = 1;
					byte[] start1byte = Arrays.copyOfRange(data, 10, 13);
					byte[] end1byte = Arrays.copyOfRange(data, 13, 16);
					start1 = ByteUtils.bytesToIntBE(start1byte);
					end1 = ByteUtils.bytesToIntBE(end1byte);
					start2 = end2 = start3 = end3 = 0;
				} else {
					// number is a byte, so a count byte of 0x80 or above is sent as a negative
					// int.
					number = data[10];
					byte[] start1byte = Arrays.copyOfRange(data, 11, 14);
					byte[] end1byte = Arrays.copyOfRange(data, 14, 17);
					byte[] start2byte = Arrays.copyOfRange(data, 17, 20);
					byte[] end2byte = Arrays.copyOfRange(data, 20, 23);
					byte[] start3byte = Arrays.copyOfRange(data, 23, 26);
					byte[] end3byte = Arrays.copyOfRange(data, 26, 29);
					start1 = ByteUtils.bytesToIntBE(start1byte);
					end1 = ByteUtils.bytesToIntBE(end1byte);
					start2 = ByteUtils.bytesToIntBE(start2byte);
					end2 = ByteUtils.bytesToIntBE(end2byte);
					start3 = ByteUtils.bytesToIntBE(start3byte);
					end3 = ByteUtils.bytesToIntBE(end3byte);
				}

				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$IDSC");
				datas.putInt("validCount", number);
				datas.putIntArray("numberStart", new int[] { start1, start2, start3 });
				datas.putIntArray("numberEnd", new int[] { end1, end2, end3 });
				msg.setData(datas);
				handler.sendMessage(msg);

			}
		});

		/**
		 * CPU版本
		 */
		sentenceProcessors.put("$CPUV", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Bytes from offset 10 up to the last byte (excluded), decoded in the default
				// charset.
				byte[] vercode = Arrays.copyOfRange(data, 10, data.length - 1);
				String verstring = new String(vercode);
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$CPUV");
				datas.putString("CPU_Version", verstring);
				msg.setData(datas);
				handler.sendMessage(msg);

			}
		});

		/**
		 * 设置结果
		 */
		sentenceProcessors.put("$SARP", new SentenceProcessor() {

			@Override
			public void process(byte[] data) {

				// Byte 10 is sent unchanged as "set_success".
				int control_byte4 = data[10] & 0xff;
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "$SARP");
				datas.putInt("set_success", control_byte4);
				msg.setData(datas);
				handler.sendMessage(msg);
			}
		});

		/**
		 * NMEA 语句 (GGA / GSV / RMC)
		 */
		sentenceProcessors.put("GPSXX", new SentenceProcessor() {

			// These lists belong to the processor and persist across calls, because a GSV report
			// is split over several sentences. gpsList gathers $GPGSV entries and otherslist
			// gathers $BDGSV ones until the last sentence of a group arrives.
			ArrayList<SatelliteInfo> gpsList = new ArrayList<SatelliteInfo>();

			ArrayList<SatelliteInfo> otherslist = new ArrayList<SatelliteInfo>();

			@Override
			public void process(byte[] data) {

				String lines;
				try {
					// The whole frame is decoded and routed by its prefix. Any parse or index
					// error in a branch is caught at the bottom, and the sentence is dropped
					// without a message.
					lines = new String(data, "gb2312");
					// 解析GPS信号
					if (lines.startsWith("$GPGGA") || lines.startsWith("$GNGGA") || lines.startsWith("$BDGGA")) {

						String[] gpsxinxi = lines.split(",");
						GeoPoint gpsxxay = new GeoPoint();
						// Only field 9, the altitude, is taken from a GGA sentence; all other
						// GeoPoint fields keep their defaults.
						gpsxxay.altitude = Float.parseFloat(gpsxinxi[9]);
						Message msg = new Message();
						Bundle datas = new Bundle();
						datas.putString("field", "GPSXX");
						datas.putString("type", "GPGGA");
						datas.putSerializable("posInfo", gpsxxay);
						msg.setData(datas);
						handler.sendMessage(msg);

					} else if (lines.startsWith("$GPGLL")) {
						// 地理信息不提取

					} else if (lines.startsWith("$GPGSA")) {
						// 卫星信息先不提取

					} else if (lines.startsWith("$GPGSV") || lines.startsWith("$BDGSV")) {

						/**
						 * $GPGSV,3,1,11, 05,84,153,48,44,72,231,45,12,55,213,42,25,54,109,41*76
						 * $GPGSV,3,2,11,24,49,284,40,29,42,0266,38,02,37,048,35,15,25,309,36*
						 * 75<br />
						 * $GPGSV,3,3,11,18,16,066,31,10,09,270,29,17,09,172,26,13,01,156,20*
						 * 77<br />
						 * $BDGSV,3,1,11,12,50,010,32,28,46,315,31,37,41,302,33,19,33,242,*6F<br>
						 * $BDGSV,3,2,11,14,30,006,,15,26,035,32,24,23,170,,16,22,094,*6D <br>
						 * $BDGSV,3,3,11,02,19,274,,06,05,201,28,07,04,324,,10,03,086,*6A <br>
						 */

						String satellitetype = lines.substring(1, 6);
						// satellitetype is the five characters after '$', for example "GPGSV".
						// Splitting on both ',' and '*' makes the checksum the last element, which
						// the loop below stops before. In "$GPGSV,3,1,11,..." field 1 gives 3
						// sentences in total and field 2 marks this as sentence 1.
						String[] satellite = null;
						satellite = lines.split(",|\\*");
						int totalsentencenum = Integer.parseInt(satellite[1]);
						int sentenceindex = Integer.parseInt(satellite[2]);
						int totalsatellitenum = Integer.parseInt(satellite[3]);

						// Each pass consumes four fields: id, elevation, azimuth and SNR. An empty
						// field leaves the SatelliteInfo default, as in the $BDGSV examples where
						// SNR is blank.
						for (int i = 4; i < satellite.length - 1;) {

							SatelliteInfo satelliteinfo = new SatelliteInfo();

							String satellite_id = satellite[i];
							if (!TextUtils.isEmpty(satellite_id)) {
								satelliteinfo.id = satellite_id;
							}
							i++;
							String Elevations = satellite[i];

							if (!TextUtils.isEmpty(Elevations)) {
								satelliteinfo.elevation = Float.parseFloat(Elevations);
							}
							i++;
							String Azimuths = satellite[i];
							if (!TextUtils.isEmpty(Azimuths)) {
								satelliteinfo.azimuth = Float.parseFloat(Azimuths);
							}
							i++;
							String SNRs = satellite[i];
							if (!TextUtils.isEmpty(SNRs)) {
								satelliteinfo.snr = Float.parseFloat(SNRs);
							}
							i++;
							// "GPGSV".endsWith(satellitetype) is true only when the type is
							// exactly "GPGSV", since both strings have five characters; "BDGSV"
							// goes to otherslist.
							if ("GPGSV".endsWith(satellitetype)) {
								gpsList.add(satelliteinfo);
							} else {
								otherslist.add(satelliteinfo);
							}

						}

						// When the sentence index equals the total, a copy of the accumulated list
						// is sent under "SATELLITE_SIGNAL", and the list is cleared for the next
						// group. If a group's last sentence never arrives, its satellites stay in
						// the list and are sent with the next group.
						if (totalsentencenum == sentenceindex) {
							Message msg = new Message();
							Bundle datas = new Bundle();
							datas.putString("field", "SATELLITE_SIGNAL");
							datas.putString("type", satellitetype);
							ArrayList<SatelliteInfo> satellitelist2;
							if ("GPGSV".endsWith(satellitetype)) {
								satellitelist2 = new ArrayList<SatelliteInfo>(gpsList);
								gpsList.clear();
							} else {
								satellitelist2 = new ArrayList<SatelliteInfo>(otherslist);
								otherslist.clear();
							}

							datas.putSerializable("SatelliteSvInfo", satellitelist2);
							msg.setData(datas);
							handler.sendMessage(msg);
						}
					} else if (lines.startsWith("$GPRMC") || lines.startsWith("$GNRMC") || lines.startsWith("$BDRMC")) {

						String[] gprmc = lines.split(",");
						// Requires at least 13 fields; a shorter RMC sentence sends nothing.
						if (gprmc.length >= 13) {
							GeoPoint gpsxxay = new GeoPoint();

							// Latitude is ddmm.mmmm, so "3112.5000" gives 31 + 12.5 / 60 ≈
							// 31.2083; longitude uses three degree digits. Each is set only when
							// its hemisphere field is non-empty, and the hemisphere letter does
							// not change the sign.
							if (gprmc[4].length() > 0 && gprmc[3].length() > 2) {
								double latdu = Double.parseDouble(gprmc[3].substring(0, 2));
								double latfen = Double.parseDouble(gprmc[3].substring(2));
								gpsxxay.latitude = latdu + latfen / 60;// 纬度
							}
							if (gprmc[6].length() > 0 && gprmc[5].length() > 3) {
								double londu = Double.parseDouble(gprmc[5].substring(0, 3));
								double lonfen = Double.parseDouble(gprmc[5].substring(3));
								gpsxxay.longitude = londu + lonfen / 60;// 经度
							}

							if (!TextUtils.isEmpty(gprmc[7])) {
								float knots = Float.parseFloat(gprmc[7]);
								// Knots to metres per second: 10 knots gives 10 * 1852 / 3600 ≈
								// 5.14.
								gpsxxay.speed = knots * 1.852f * 1000 / 3600f;// 速度
							}

							if (!TextUtils.isEmpty(gprmc[8])) {
								gpsxxay.direction = Float.parseFloat(gprmc[8]);
							}

							// The date field is ddmmyy and the time hhmmss, and both must be
							// present for time to be set. The result is moved forward eight hours,
							// so 23:00 rolls into the next day.
							if (gprmc[9].length() == 6 && gprmc[1].length() >= 6) {
								int year = Integer.parseInt(gprmc[9].substring(4)) + 2000;
								int month = Integer.parseInt(gprmc[9].substring(2, 4));
								int day = Integer.parseInt(gprmc[9].substring(0, 2));
								int hour = Integer.parseInt(gprmc[1].substring(0, 2));
								int minuter = Integer.parseInt(gprmc[1].substring(2, 4));
								int second = Integer.parseInt(gprmc[1].substring(4, 6));

								Calendar instance = Calendar.getInstance(Locale.getDefault());
								instance.set(year, month - 1, day, hour, minuter, second);
								instance.add(Calendar.HOUR_OF_DAY, 8);

								gpsxxay.time = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
							}

							Message msg = new Message();
							Bundle datas = new Bundle();
							datas.putString("field", "GPSXX");
							datas.putString("type", "GPRMC");
							datas.putSerializable("posInfo", gpsxxay);
							msg.setData(datas);
							handler.sendMessage(msg);
						}

					} else if (lines.startsWith("$GPVTG")) {
						// $GPVTG,0.085,T,,M,0.016,N,0.029,K,A*23
					}
				} catch (UnsupportedEncodingException e) {
					ThrowableExtension.printStackTrace(e);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}

			}
		});

		// These last two keys are not sentence tags. They name processors that read the tag from
		// the frame itself, covering the tags listed by isConfigSentence and isBdSentence.
		sentenceProcessors.put("processor_bdbox", new TerminalConfigProcessor());
		sentenceProcessors.put("processor_21", new BdSentenceProcessor());

		return sentenceProcessors;
	}

	/**
	 * A null handler returns null and leaves any existing command map and fileHandler unchanged.
	 */
	public HashMap<String, CommandProcessor> buildCommandProcessors(Handler handler) {
		if (handler == null) {
			return null;
		}
		this.fileHandler = handler;

		commandProcessors = new HashMap<String, CommandProcessor>();

		// Keys are built from the two-byte codes with the platform default charset, so a lookup
		// finds these entries only with a key built from the same bytes the same way.
		commandProcessors.put(new String(startCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				// START carries only the field name; each of the other five codes also passes the
				// raw frame under "all".
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "START");
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		commandProcessors.put(new String(checkCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "CHECK");
				datas.putByteArray("all", data);
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		commandProcessors.put(new String(clearCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "CLEAR");
				datas.putByteArray("all", data);
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		commandProcessors.put(new String(downloadCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "DOWNLOAD");
				datas.putByteArray("all", data);
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		commandProcessors.put(new String(downloadOverCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "DOWNLOADOVER");
				datas.putByteArray("all", data);
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		commandProcessors.put(new String(exitCode), new CommandProcessor() {
			@Override
			public void process(byte[] data) {
				Message msg = new Message();
				Bundle datas = new Bundle();
				datas.putString("field", "EXIT");
				datas.putByteArray("all", data);
				msg.setData(datas);
				fileHandler.sendMessage(msg);
			}
		});

		return commandProcessors;
	}

	/**
	 * Combines level and encryption into one key, level * (10 + encryption), then maps it to a bit
	 * count divided by 8 with truncation. Level 1 unencrypted gives key 10, 110 bits, 13 bytes;
	 * level 2 encrypted gives 22, 360 bits, 45 bytes. Any other combination, including level 0,
	 * returns 0.
	 */
	public int getFrameBytes(int level, int encryption) {

		int totalbit = 0;
		int totalbyte = 0;
		int levelKey = level * (10 + encryption);
		switch (levelKey) {
		case 10:
			totalbit = 110;
			break;
		case 11:
			totalbit = 140;
			break;
		case 20:
			totalbit = 408;
			break;
		case 22:
			totalbit = 360;
			break;
		case 30:
			totalbit = 628;
			break;
		case 33:
			totalbit = 580;
			break;
		case 40:
			totalbit = 848;
			break;
		case 44:
			totalbit = 1680;
			break;
		}
		totalbyte = totalbit / 8;
		return totalbyte;
	}

	/**
	 * 解析收到的信息
	 *
	 * @param senderAddress
	 * @param bytes
	 * @return
	 */
	private Message parseMessage(int senderAddress, byte[] bytes) {
		// A pooled Message. Each early return below hands it back with its own field set. Branches
		// that only set content, sender, type and time fall through to the PacketInfo at the end.
		Message message = Message.obtain();
		Bundle datas = new Bundle();
		String sender = String.valueOf(senderAddress);
    // Every bundle built on datas carries the caller's address under this key; messages from
    // parsePositionPacket use a new bundle without it.
    datas.putInt("realSenderAddress", senderAddress);
		int packetLength = bytes.length;
		// 发送内容
		String content = "";
		// 内容类型
		byte type = 0;
		// 时间
		int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
		try {
			// 0xE8 marks a receipt. Byte 11 is mapped to one of nine result texts, and any other
			// value sends an empty result.
			if (bytes[0] == (byte) 0xe8) {
				// 回执信息
				int idCard = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, 1, 4));
				int age = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, 4, 6));
				int sendNumber = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, 6, 9));
				int callNumber = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, 9, 11));
				int resultByte = bytes[11];
				String result = "";

				switch (resultByte) {
				case 0x01:
					result = "终端接收指令并执行成功";
					break;
				case 0x02:
					result = "终端接收指令但执行失败";
					break;
				case 0x03:
					result = "终端成功接收通信报文";
					break;
				case 0x04:
					result = "发送成功";
					break;
				case 0x05:
					result = "网管成功接收终端报警信息";
					break;
				case 0x06:
					result = "网管接收终端通信查询，但无最新通信报文发送";
					break;
				case 0x07:
					result = "用户欠费不受理此业务";
					break;
				case 0x08:
					result = "成功发送到最终固定用户";
					break;
				case 0x09:
					result = "发送到最终固定用户失败";
					break;
				}
				datas.putString("field", "HZXX");
				datas.putString("HZXX", result);
				message.setData(datas);
				return message;
			} else if (bytes[0] == (byte) 0xe6) {
				// 摘要信息
				if (bytes.length < 15) {
					return null;
				}
				// The digest body runs from byte 6 to the byte before last. Its first six bytes
				// are year of century, month, day, hour, minute and second; byte 7 is the sender
				// length, followed by the sender and the text in gb2312. The year takes its
				// century from the current clock.
				byte[] dangqian = Arrays.copyOfRange(bytes, 6, bytes.length - 1);
				int yearOfCentury = dangqian[0] & 0xff;
				int century = Calendar.getInstance().get(Calendar.YEAR) / 100;
				// 取得年设置
				year = yearOfCentury + 100 * century;
				month = dangqian[1] & 0xff;
				day = dangqian[2] & 0xff;
				hour = dangqian[3] & 0xff;
				minute = dangqian[4] & 0xff;
				second = dangqian[5] & 0xff;
				// The length byte is signed, so a value of 0x80 or more rejects the packet, as
				// does one longer than the bytes left after offset 8.
				int senderLength = dangqian[7];
				if (senderLength < 0 || senderLength > dangqian.length - 8) {
					return null;
				}
				// 发送的主机
				sender = new String(dangqian, 8, senderLength, "gb2312");
				// 发送的内容
				content = new String(dangqian, 8 + senderLength, dangqian.length - 8 - senderLength, "gb2312");
				// Text of the form "name:body" keeps only the body; text with no colon or with
				// more than one keeps its whole value.
				String[] data = content.split(":");
				if (data.length == 2) {
					content = data[1];
				}

				type = 6;
			} else if (bytes[0] == (byte) 0x1f) {
				// 0x1F packets carry a three-byte packet number in bytes 1 to 3. A number equal to
				// the one ConfigStore last saved is reported as HZXX "cfxx" and not parsed
				// further.
				ConfigStore configStore = ConfigStore.getInstance(appContext);
				int lastNumber = configStore.getLastPacketNum();
				int packetNumber = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 1, 4));
				if(packetNumber == lastNumber){
					datas.putString("field","HZXX");
					datas.putString("HZXX", "cfxx");
					message.setData(datas);
					return message;
				}

				datas.putInt("packetNumber", packetNumber);
				//里面的内容解码不同
				switch (bytes[4]){
				// 0xB1 layout: byte 5 is the mode, bytes 7-8 the frequency, byte 9 the destination
				// type, bytes 10-11 minutes ago and bytes 12-17 a six-byte destination. dateSent
				// is the current time minus those minutes, so 0x00 0x1E sets it 30 minutes back.
				case (byte) 0xB1: {
					//频度设置和中心转发
					byte mode = bytes[5];
					byte len = bytes[6];
					int pinshu = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 7, 9));
					byte destType = bytes[9];
					long dest = ByteUtils.bytesToLongBE(Arrays.copyOfRange(bytes, 12, 18));

					int minutesAgo = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 10, 12));
					Calendar now = Calendar.getInstance();
					now.add(Calendar.MINUTE, -minutesAgo);

					datas.putString("field", "$GPCO");
					datas.putBoolean("isCenterForward", true);
					datas.putInt("destType", destType);
					datas.putInt("frequnce", pinshu);
					datas.putLong("replyAddress", dest);
					datas.putInt("callLocationMode", mode);
					datas.putString("dateSent", DateUtil.format(DateUtil.DATE_TIME_FORMAT, now).toString());
					message.setData(datas);
					return message;
				}
				case (byte) 0xB3: {
					// In 0xB3, byte 5 is the content type, which later chooses between plain text,
					// binding results and account data. The time defaults to now minus the minutes
					// in bytes 6-7, and embedded position data may replace it.
					type = bytes[5];
					int minutesAgo = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 6, 8));
					Calendar time = Calendar.getInstance();
					time.add(Calendar.MINUTE, -minutesAgo);
					year = time.get(Calendar.YEAR);
					month = time.get(Calendar.MONTH) + 1;
					day = time.get(Calendar.DAY_OF_MONTH);
					hour = time.get(Calendar.HOUR_OF_DAY);
					minute = time.get(Calendar.MINUTE);
					second = time.get(Calendar.SECOND);

					if(bytes.length < 15){
						Crashlytics.log("解析错误: " + HexUtil.toHexString(bytes));
						return null;
					}
					//发送方的地址
					long senderAddress2 = ByteUtils.bytesToLongBE(Arrays.copyOfRange(bytes, 8, 14));
					// Byte 14 gives the content length, read unsigned. The packet must hold all of
					// it after offset 15; otherwise the packet is logged in hex and null is
					// returned.
					int length = bytes[14] & 0xff;
					byte[] conten = new byte[length];
					if(bytes.length < length + 15){
						Crashlytics.log("解析错误: " + HexUtil.toHexString(bytes));
						return null;
					}
					System.arraycopy(bytes, 15, conten, 0, length);

					// An inner A4 A7 or A4 A8 prefix is a text message with position. Byte 2 is
					// the text length, followed by the text, one skipped byte and six time bytes
					// with the year offset from 2000. Then come a 4-byte longitude, 4-byte
					// latitude, 2-byte speed, 2-byte signed height and 2-byte heading. The time is
					// moved forward eight hours.
					if(conten.length > 2 && conten[0]==(byte)0xA4 && (conten[1] == (byte)0xA7 || conten[1] == (byte)0xA8)){
						byte p = conten[1];
						int textLength = conten[2];
						int pos = 3 + textLength;
						// Rejects a negative length byte, or content too short for the text plus
						// the skipped byte and six time bytes.
						if(textLength < 0 || conten.length < pos + 7){
							Crashlytics.log("解析错误: " + HexUtil.toHexString(bytes));
							return null;
						}
						String mes = new String(Arrays.copyOfRange(conten, 3, pos), "gb2312");
						// 跳过一个字节后为时间
						pos = pos + 1;
						year = 2000 + (conten[pos] & 0x000000ff);
						month = conten[pos + 1] & 0x000000ff;
						day = conten[pos + 2] & 0x000000ff;
						hour = conten[pos + 3] & 0x000000ff;
						minute = conten[pos + 4] & 0x000000ff;
						second = conten[pos + 5] & 0x000000ff;
						pos = pos + 6;
						try {
							double longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(conten, pos, pos +=4));
							double latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(conten, pos, pos +=4));
							int speed = ByteUtils.bytesToIntBE(Arrays.copyOfRange(conten, pos, pos +=2));
							// >>> 7 on the sign-extended byte gives 0 when the top bit is clear
							// and a large positive value when it is set, so only 0 keeps the
							// height positive. The low seven bits and the next byte form the
							// magnitude.
							int heightSign = conten[pos] >>> 7;
							int height = ByteUtils.bytesToIntBE(new byte[]{(byte)(conten[pos] & 0x7f), conten[pos + 1]});
							height *= heightSign == 0 ? 1 : -1;
							pos += 2;
							int touxiang = ByteUtils.bytesToIntBE(Arrays.copyOfRange(conten, pos, pos+2));
							Calendar instance = Calendar.getInstance(Locale.getDefault());
							instance.set(year, month-1, day, hour, minute, second);
							instance.add(Calendar.HOUR_OF_DAY, 8);
							String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();

							GeoPoint geoPoint = new GeoPoint(String.valueOf(senderAddress2), longitude, latitude, height, speed, touxiang, receiveTime);

							datas.putString("field", "BJXX");
							datas.putString("content", mes);
							datas.putByte("type", p);
							datas.putSerializable("pos", geoPoint);
							message.setData(datas);
							return message;
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
							return null;
						}

					}else if(conten.length > 4 && conten[0]==(byte)0xA4 && conten[1]==(byte)0xB0){

						// Inner A4 B0 is a centre-forwarded call. Bytes 3-4 are the frequency, the
						// six-byte sender becomes the reply address, and the destination type is
						// the content type from byte 5.
						int channel = ByteUtils.bytesToIntBE(new byte[]{conten[3], conten[4]});

						datas.putString("field", "$GPCO");
						datas.putBoolean("isCenterForward", true);
						datas.putInt("destType", type);
						datas.putInt("frequnce", channel);
						datas.putLong("replyAddress", senderAddress2);
						datas.putInt("callLocationMode", 1);
						datas.putString("dateSent", DateUtil.format(DateUtil.DATE_TIME_FORMAT, time).toString());
						message.setData(datas);
						return message;
					}else if(conten.length > 23 && conten[0]==(byte)0xA4 && conten[1]==(byte)0xA5){
						System.out.println("收到位置信息");

						year = 2000 + (conten[3] & 0x000000ff);
						month = conten[4] & 0x000000ff;
						day = conten[5] & 0x000000ff;
						hour = conten[6] & 0x000000ff;
						minute = conten[7] & 0x000000ff;
						second = conten[8] & 0x000000ff;
						try {
							double longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(conten, 9, 13));
							double latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(conten, 13, 17));
							int speed = ByteUtils.bytesToIntBE(Arrays.copyOfRange(conten, 17, 19));
							int heightSign = conten[19] >>> 7;
							int height = ByteUtils.bytesToIntBE(new byte[]{(byte)(conten[19] & 0x7f), conten[20]});
							height *= heightSign == 0 ? 1 : -1;
							int touxiang = ByteUtils.bytesToIntBE(Arrays.copyOfRange(conten, 21, 23));
							Calendar instance = Calendar.getInstance(Locale.getDefault());
							instance.set(year, month-1, day, hour, minute, second);
							instance.add(Calendar.HOUR_OF_DAY, 8);
							String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();

							GeoPoint geoPoint = new GeoPoint(String.valueOf(senderAddress2), longitude, latitude, height, speed, touxiang, receiveTime);

							datas.putString("field", "$GIRT");
							datas.putSerializable("data", geoPoint);
							message.setData(datas);
							return message;
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
							return null;
						}
					}else if(conten.length > 1 && conten[0]==(byte)0x00 && conten[1]==(byte)0xFE){
						return parsePositionPacket(senderAddress2, conten);
					}

					// Any other content is gb2312 text, and the sender becomes the six-byte
					// address. Unless a type branch below returns, the packet continues to the
					// PacketInfo at the end.
					content = new String(conten, "gb2312");
					System.out.println("收到内容："+content);
					sender = String.valueOf(senderAddress2);

					// Types 8 and 9 are binding results: the first character selects the text, and
					// for 0 and 1 the part after '#' is the number. A separate BDHM message with
					// that number is sent at once. Type becomes 99, so the PacketInfo below
					// records that instead. For other first characters the content stays as
					// received, and BDHM carries an empty number.
					if(type == 8 || type == 9){
						int signType = Integer.parseInt(content.substring(0, 1));

						String queryNum = "";
						switch (signType) {
						case 0:
							queryNum =  content.split("#")[1];
							content = "激活成功，绑定的手机号为虚拟手机号："+queryNum;
							break;
						case 1:
							queryNum =  content.split("#")[1];
							if(queryNum.startsWith("88888")){
								content = "解绑成功，当前绑定的手机号为虚拟手机号："+queryNum;
							}else{
								content = "绑定成功，绑定的手机号为："+queryNum;
							}
							break;
						case 4:
							content = "绑定失败，北斗号非法。";
							break;
						case 5:
							content = "绑定失败，其他原因。";
							break;
						}

						type = 99;
						Message message2 = Message.obtain();
						Bundle datas2 = new Bundle();
						datas2.putString("field", "BDHM");
						datas2.putString("BDHM", queryNum);
						message2.setData(datas2);
						handler.sendMessage(message2);
					}

					// Type 11 is account data as seven comma-separated fields. When both flags are
					// "0" and CtcService.instance.arrears is set, a copy of the message is sent at
					// once as HZXX "czcg". The bundle is then relabelled ZHXX and returned. Any
					// non-zero flag sets isArrears to true.
					if (type == 11) {
						String[] data = content.split(",");
						String remainingnumF = data[0];
						String remainingnum = data[1];
						//已发送条数
						String denominating_money = data[2];
						//余额
						String price = data[3];
						//欠费标志
						String A_flag = data[4];
						//过期标志
						String B_flag = data[5];
						//缴费时间
						String pay_info_date = data[6];
						if (A_flag.equals("0") && B_flag.equals("0")) {
							if(CtcService.instance.arrears){
								datas.putString("field", "HZXX");
								datas.putString("HZXX", "czcg");
								datas.putBoolean("isArrears", false);
								message.setData(datas);
								handler.sendMessage(Message.obtain(message));
							}
						}else{
							datas.putBoolean("isArrears", true);
						}

						datas.putString("field", "ZHXX");
						datas.putString("accountType", remainingnumF);
						datas.putString("plansType", remainingnum);
						datas.putString("smsSent", denominating_money);
						datas.putString("balance", price);
						datas.putString("arrears", A_flag);
						datas.putString("expired", B_flag);
						datas.putString("payTime", pay_info_date);
						datas.putString("queryTime", DateUtil.now());
						message.setData(datas);
						return message;
					}

					// Any other 0xB3 type falls out of the switch and builds a $TXXX PacketInfo;
					// an unknown byte 4 does the same with empty content.
					break;
				}
				case (byte) 0xB4: {
					// 0xB4 is a send receipt, with byte 7 selecting the text. Codes 0x01 and 0x06
					// set isArrears. 0x0B replaces the packetNumber from bytes 1-3 with the
					// two-byte number at 5-6, read through bytesToIntLE.
					int packetNum = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, 5, 7));
					String result = "";
					switch (bytes[7]) {
					case 0x00:
						result = "发送成功";
						break;
					case 0x01:
						result = "您已欠费，不能再发送";
						datas.putBoolean("isArrears", true);
						break;
					case 0x02:
						result = "非法用户";
						break;
					case 0x03:
						result = "发送失败";
						break;
					case 0x04:
						result = "未激活";
						break;
					case 0x05:
						result = "您的余额不足，请及时充值";
						break;
					case 0x06:
						result = "套餐已过期，请充值后使用";
						datas.putBoolean("isArrears", true);
						break;
					case 0x0b:
						result = "received";
						datas.putInt("packetNumber", packetNum);
						break;
					}

					datas.putString("field", "HZXX");
					datas.putString("HZXX", result);
					message.setData(datas);
					return message;
				}
				case (byte) 0xB5: {
					// 0xB5 is a fixed-layout position: six-byte sender at 8 and six time bytes
					// from 14. Longitude and latitude are integers in millionths of a degree, so
					// 116500000 gives 116.5. Speed is at 28, signed height at 30 and heading at
					// 32. No eight-hour shift is applied here.
					byte stypeid = bytes[5];
					long senderNumber = ByteUtils.bytesToLongBE(Arrays.copyOfRange(bytes, 8, 14));
					year = 2000 + (bytes[14] & 0x000000ff);
					month = bytes[15] & 0x000000ff;
					day = bytes[16] & 0x000000ff;
					hour = bytes[17] & 0x000000ff;
					minute = bytes[18] & 0x000000ff;
					second = bytes[19] & 0x000000ff;
					double longitude = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 20, 24)) / 1000000.0;
					double latitude = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 24, 28)) / 1000000.0;
					int speed = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 28, 30));
					int heightSign = bytes[30] >>> 7;
					int height = ByteUtils.bytesToIntBE(new byte[]{(byte)(bytes[30] & 0x7f), bytes[31]});
					height *= heightSign == 0 ? 1 : -1;
					int touxiang = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 32, 34));
					Calendar instance = Calendar.getInstance(Locale.getDefault());
					instance.set(year, month-1, day, hour, minute, second);
					String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
					GeoPoint geoPoint = new GeoPoint(String.valueOf(senderNumber), longitude, latitude, height, speed, touxiang, receiveTime);

					datas.putString("field", "$GIRT");
					datas.putSerializable("data", geoPoint);
					message.setData(datas);
					return message;
				}
				}
			} else if (bytes[0] == (byte) 0xd1 && packetLength > 8 && bytes[6] <= 1) {
				content = new String(Arrays.copyOfRange(bytes, 7, bytes.length - 1), "gb2312");
			} else {

				// 0xA4 0xF0 is a text message carrying its own sender in bytes 2-4 and its time in
				// bytes 6-11, with the year's century taken from the current clock. The text
				// starts at byte 12.
				if (packetLength > 1 && bytes[0] == (byte) 0xA4 && bytes[1] == (byte) 0xF0) {

					content = new String(bytes, 12, bytes.length - 12, "gb2312");
					sender = String.valueOf(ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 2, 5)));
					int century = Calendar.getInstance().get(Calendar.YEAR) / 100;
					// 取得年设置
					year = (bytes[6] & 0xff) + 100 * century;
					month = bytes[7] & 0xff;
					day = bytes[8] & 0xff;
					hour = bytes[9] & 0xff;
					minute = bytes[10] & 0xff;
					second = bytes[11] & 0xff;
					type = 0;
				} else if (packetLength > 2 && bytes[1] == (byte) 0xA4 && bytes[2] == (byte) 0xA5) {
					System.out.println("收到位置信息");

					year = 2000 + (bytes[4] & 0x000000ff);
					month = bytes[5] & 0x000000ff;
					day = bytes[6] & 0x000000ff;
					hour = bytes[7] & 0x000000ff;
					minute = bytes[8] & 0x000000ff;
					second = bytes[9] & 0x000000ff;
					try {
						double longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, 10, 14));
						double latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, 14, 18));
						int speed = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 18, 20));
						int heightSign = bytes[20] >>> 7;
						int height = ByteUtils.bytesToIntBE(new byte[] { (byte) (bytes[20] & 0x7f), bytes[21] });
						height *= heightSign == 0 ? 1 : -1;
						int touxiang = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, 22, 24));
						Calendar instance = Calendar.getInstance(Locale.getDefault());
						instance.set(year, month - 1, day, hour, minute, second);
						instance.add(Calendar.HOUR_OF_DAY, 8);
						String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();

						GeoPoint geoPoint = new GeoPoint(String.valueOf(senderAddress), longitude, latitude, height, speed,
								touxiang, receiveTime);

						datas.putString("field", "$GIRT");
						datas.putSerializable("data", geoPoint);
						message.setData(datas);
						return message;
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
						return null;
					}

				} else if (packetLength > 2 && bytes[0] == (byte) 0xA4 && bytes[1] == (byte) 0x0
						&& bytes[2] == (byte) 0xFE) {
					// Drops the leading A4 so that the 00 FE marker sits at index 0, as
					// parsePositionPacket expects.
					return parsePositionPacket(senderAddress, Arrays.copyOfRange(bytes, 1, bytes.length));

				} else if (packetLength > 1 && bytes[0] == (byte) 0xA4 && bytes[1] == (byte) 0xF1) {
					// 航迹点列表
					int pointCount = (packetLength - 2) / 8;
					// Each point is a 4-byte longitude and a 4-byte latitude after the two marker
					// bytes. A 26-byte packet yields 3 points, and leftover bytes under 8 are
					// ignored. A point whose longitude fails to convert is skipped after advancing
					// past only those four bytes; one whose latitude fails is skipped after the
					// full eight.
					ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(pointCount);
					int offset = 2;
					for (int index = 0; index < pointCount; index++) {
						int positionOffset = offset + 4;
						double longitude;
						try {
							longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, offset, positionOffset));
							offset = positionOffset + 4;
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
							offset = positionOffset;
							continue;
						}
						try {
							double latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, positionOffset, offset));
							points.add(new GeoPoint(longitude, latitude));
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
					datas.putString("field", "Navi");
					datas.putSerializable("NaviPoints", points);
					datas.putString("From", sender);
					message.setData(datas);
					return message;
				} else if (packetLength > 3 && bytes[0] == (byte) 0xa4 && bytes[1] == (byte) 0xa4
						&& (bytes[2] == (byte) 0xa7 || bytes[2] == (byte) 0xa8)) {
					// A4 A4 A7/A8 is a text message with position, like the inner 0xB3 case but
					// with the length at byte 3 and the text from byte 4. The length check covers
					// the text, the skipped byte and six time bytes; an index past the end in the
					// position fields returns null through the catch.
					byte type2 = bytes[2];
					int textLength = bytes[3];
					int textEnd = textLength + 4;
					if (textLength < 0 || packetLength < textEnd + 7) {
						return null;
					}
					byte[] gbMessage = Arrays.copyOfRange(bytes, 4, textEnd);
					String mes = new String(gbMessage, "gb2312");

					// 跳过一个字节后为时间
					int l2 = textEnd + 1;
					year = 2000 + (bytes[l2] & 0xff);
					++l2;
					month = bytes[l2] & 0xff;
					++l2;
					day = bytes[l2] & 0xff;
					++l2;
					hour = bytes[l2] & 0xff;
					++l2;
					minute = bytes[l2] & 0xff;
					++l2;
					second = bytes[l2] & 0xff;
					++l2;

					try {
						double longitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, l2, l2 += 4));
						double latitude = ByteUtils.bytesToDouble(Arrays.copyOfRange(bytes, l2, l2 += 4));
						int speed = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, l2, l2 += 2));
						int heightSign = bytes[l2] >>> 7;
						int height = ByteUtils.bytesToIntBE(new byte[] { (byte) (bytes[l2] & 0x7f), bytes[l2 + 1] });
						height *= heightSign == 0 ? 1 : -1;
						l2 += 2;
						int touxiang = ByteUtils.bytesToIntBE(Arrays.copyOfRange(bytes, l2, l2 += 2));
						Calendar instance = Calendar.getInstance(Locale.getDefault());
						instance.set(year, month - 1, day, hour, minute, second);

						instance.add(Calendar.HOUR_OF_DAY, 8);

						String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
						GeoPoint geoPoint = new GeoPoint(String.valueOf(senderAddress), longitude, latitude, height, speed,
								touxiang, receiveTime);
						datas.putString("field", "BJXX");
						datas.putString("content", mes);
						datas.putByte("type", type2);
						datas.putSerializable("pos", geoPoint);
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
						return null;
					}
					message.setData(datas);
					return message;
				} else if (packetLength > 3 && bytes[0] == (byte) 0xa4 && bytes[1] == (byte) 0xa4
						&& bytes[2] == (byte) 0xB0) {

					// A4 A4 B0 sends a $GPCO call with destination type 0, the frequency from
					// bytes 4-5 and the sender as reply address.
					byte[] huihuhaoma = new byte[2];
					huihuhaoma[0] = bytes[4];
					huihuhaoma[1] = bytes[5];
					int hhhm = ByteUtils.bytesToIntBE(huihuhaoma);

					datas.putString("field", "$GPCO");
					datas.putInt("destType", 0);
					datas.putInt("frequnce", hhhm);
					datas.putLong("replyAddress", senderAddress);
					datas.putInt("callLocationMode", 1);
					message.setData(datas);
					return message;
				} else if (bytes[0] == (byte) 0xa4) {
					// Any other A4-led packet is text after that marker; everything else is
					// decoded whole as gb2312.
					content = new String(bytes, 1, bytes.length - 1, "gb2312");

				} else {
					content = new String(bytes, 0, bytes.length, "gb2312");
				}
			}

		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
			return null;
		}

		PacketInfo p = new PacketInfo();

		Calendar time = Calendar.getInstance();
		// A year of 0 means no branch supplied a time, so sendTime stays at the current clock;
		// otherwise the decoded fields replace it.
		if (year != 0) {
			time.set(Calendar.YEAR, year);
			time.set(Calendar.MONTH, month - 1);
			time.set(Calendar.DAY_OF_MONTH, day);
			time.set(Calendar.SECOND, second);
			time.set(Calendar.HOUR_OF_DAY, hour);
			time.set(Calendar.MINUTE, minute);
		}
		p.sendTime = time.getTimeInMillis();
		p.receiveTime = System.currentTimeMillis();
		p.content = content;
		p.senderAddress = sender;
		p.length = packetLength;
		p.flag = 0;
		p.senderType = type;
		datas.putString("field", "$TXXX");
		// The PacketInfo travels in message.obj, not in the bundle. The bundle carries only field
		// $TXXX, realSenderAddress and any packetNumber set earlier.
		message.obj = p;
		message.setData(datas);
		return message;
	}

	/**
	 * 解析 19 字节的位置数据包
	 */
	private Message parsePositionPacket(long senderAddress, byte[] conten) {
		// The 19 bytes are two marker bytes, six time bytes from index 2 (year offset from 2000)
		// and hundredths of a second at 8. Then come longitude and latitude as 4-byte values in
		// units of 1e-7 degree (1163970000 gives 116.397), and the height at 17-18.
		if(conten.length != 19){
			Crashlytics.log("解析错误: " + HexUtil.toHexString(conten));
			return null;
		}
		int year = 2000 + (conten[2] & 0x000000ff);
		int month = conten[3] & 0x000000ff;
		int day = conten[4] & 0x000000ff;
		int hour = conten[5] & 0x000000ff;
		int minute = conten[6] & 0x000000ff;
		int second = conten[7] & 0x000000ff;
		int millis = (conten[8] & 0x000000ff) * 10;
		double londu = ByteUtils.bytesToLongBE(Arrays.copyOfRange(conten, 9, 13))* 1e-7;
		double latdu = ByteUtils.bytesToLongBE(Arrays.copyOfRange(conten, 13, 17))* 1e-7;
		// A fix with both coordinates zero is treated as no fix.
		if(londu == 0 && latdu == 0){
			return null;
		}
		// Values above 180 for longitude, or above 90 for latitude, are made negative. The whole
		// degrees are subtracted from 360 (or 180), the fraction is added back, and the sign is
		// flipped.
		if(londu > 180){
			londu = (360 -Math.floor(londu) + (londu - Math.floor(londu)))* -1;
		}
		if(latdu > 90){
			latdu = (180 -Math.floor(latdu) + (latdu - Math.floor(latdu)))* -1;
		}
		//不合理的位置
		if(Math.abs(londu) < 30 || Math.abs(latdu) < 1 || Math.abs(latdu) > 70){
			AppLog.logDebug("丢掉位置, 经度：%f, 纬度：%f", londu, latdu);
			return null;
		}

		int heightSign = conten[17] >>> 7;
		// The top bit of byte 17 is the sign; only its low six bits join byte 18 in the magnitude.
		int height = ByteUtils.bytesToIntBE(new byte[]{(byte) (conten[17] & 0x3f), conten[18]});
		height *= heightSign == 0 ? 1 : -1;
		Calendar instance = Calendar.getInstance(Locale.getDefault());
		instance.set(year, month-1, day, hour, minute, second);
		instance.add(Calendar.MILLISECOND, millis);
		String receiveTime = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
		// Speed and heading are not in this packet and are set to 0.
		GeoPoint geoPoint = new GeoPoint(String.valueOf(senderAddress), londu, latdu, height, 0.0F, 0.0F, receiveTime);


		Bundle mBundle = new Bundle();
		mBundle.putString("field", "$GIRT");
		mBundle.putSerializable("data", geoPoint);

		Message msg = Message.obtain();
		msg.setData(mBundle);
		return msg;
	}

	/**
	 * True for the seven $BD tags. BdSentenceProcessor decodes only TXR, BSI, FKI and DWR, so
	 * frames with the other three tags send nothing once past the checksum.
	 */
	public static boolean isBdSentence(String sentenceTag) {
		return "$BDTXR".equals(sentenceTag) ||
				"$BDBSI".equals(sentenceTag) ||
				"$BDFKI".equals(sentenceTag) ||
				"$BDHZR".equals(sentenceTag) ||
				"$BDZDA".equals(sentenceTag) ||
				"$BDICI".equals(sentenceTag) ||
				"$BDDWR".equals(sentenceTag);
	}

	/**
	 * True for ten tags. TerminalConfigProcessor decodes only HZDXX, WZCOT, WZSET and ZDDWS, and
	 * the rest send nothing.
	 */
	public static boolean isConfigSentence(String sentenceTag){
		return "$HZDXX".equals(sentenceTag) ||
				"$WZCOT".equals(sentenceTag) ||
				"$WZSET".equals(sentenceTag) ||
				"$POWXX".equals(sentenceTag) ||
				"$SIMXX".equals(sentenceTag) ||
				"$FDKXX".equals(sentenceTag) ||
				"$SMSXX".equals(sentenceTag) ||
				"$POSXX".equals(sentenceTag) ||
				"$VERXX".equals(sentenceTag) ||
				"$ZDDWS".equals(sentenceTag);
	}

	/**
	 * Picks a parser by the first six bytes of the frame, decoded in the default charset. Each
	 * parser checks an exact or minimum frame length and returns null to send nothing.
	 */
	class TerminalConfigProcessor implements SentenceProcessor{

		@Override
		public void process(byte[] data) {
			String flag = new String(Arrays.copyOfRange(data, 0, 6));
			Message msg = null;
			switch (flag) {
			case "$HZDXX":
				msg = parseHzdxx(data);
				break;
			case "$WZCOT":
				msg = parseWzcot(data);
				break;
			case "$WZSET":
				msg = parseWzset(data);
				break;
			case "$ZDDWS":
				msg = parseZddws(data);
				break;
			}
			if(msg != null){
				handler.sendMessage(msg);
			}
		}

		private Message parseWzcot(byte[] data) {
			if(data.length != 18){
				return null;
			}

		    // Bytes 12-14 are the number and bytes 15-16 the frequency. autoReport is true only
		    // when ContactsHelper accepts the number and the frequency is over 60, so exactly 60
		    // counts as off.
		    byte[] numberBytes = {data[12], data[13], data[14]};
		    byte[] frequencyBytes = {data[15], data[16]};
		    int number = ByteUtils.bytesToIntBE(numberBytes);
		    int frequency = ByteUtils.bytesToIntBE(frequencyBytes);

			boolean autoReport = ContactsHelper.isValidNumber(number) && frequency > 60;

		    //发送消息
		    Message msg = new Message();
		    Bundle bundle = new Bundle();
		    bundle.putString("field", "$WZCOT");
		    bundle.putBoolean("autoReport", autoReport);
		    bundle.putInt("number", number);
		    bundle.putInt("frequency", frequency);
		    msg.setData(bundle);
		    return msg;
		}

		private Message parseHzdxx(byte[] data2) {
		    //长度判断
		    if(data2.length > 19){
		        // Needs more than 19 bytes. Byte 19 is the call mode, sent as "data"; bytes 13 and
		        // 16 become booleans that are true only for the value 1.
		        byte callLocationMode = data2[19];
		        byte continueReportingFlag = data2[13];
		        byte autoFlag = data2[16];

		        //发送消息
		        Message msg = Message.obtain();
		        Bundle bundle = new Bundle();
		        bundle.putInt("data", callLocationMode);
		        bundle.putBoolean("continue_location_report", continueReportingFlag ==1 );
		        bundle.putBoolean("auto_location_report", autoFlag == 1);
		        bundle.putString("field", "$HZDXX");
		        msg.setData(bundle);
		        return msg;
		    }
		    return null;
		}

		private Message parseWzset(byte[] data) {
			if(data.length != 18){
				return null;
			}

		    // Same offsets as $WZCOT, but sent as the configured report address and frequency
		    // without the autoReport test.
		    byte[] numberBytes = {data[12], data[13], data[14]};
		    byte[] frequencyBytes = {data[15], data[16]};
		    int number = ByteUtils.bytesToIntBE(numberBytes);
		    int frequency = ByteUtils.bytesToIntBE(frequencyBytes);

		    //发送消息
		    Message msg = Message.obtain();
		    Bundle bundle = new Bundle();
		    bundle.putInt("report_address", number);
		    bundle.putInt("report_frequency", frequency);
		    bundle.putString("field", "$WZSET");
		    msg.setData(bundle);
		    return msg;
		}

		private Message parseZddws(byte[] data){
			if(data.length != 15){
				return null;
			}
			// Accepts only a 15-byte frame, whose bytes 12-13 are the locate frequency.
			byte[] frequencyBytes = {data[12], data[13]};
		    int frequency = ByteUtils.bytesToIntBE(frequencyBytes);
		    //发送消息
		    Message msg = Message.obtain();
		    Bundle bundle = new Bundle();
		    bundle.putInt("locate_frequency", frequency);
		    bundle.putString("field", "$ZDDWS");
		    msg.setData(bundle);
		    return msg;
		}
	}

	class BdSentenceProcessor implements SentenceProcessor{

		@Override
		public void process(byte[] data) {
			// The tag is the first six bytes, and frames failing verifyChecksum are dropped before
			// decoding. The text is decoded in gb2312 when possible, otherwise in the default
			// charset.
			String sentence = new String(Arrays.copyOfRange(data, 0, 6));
			if(!verifyChecksum(data)){
				return;
			}

			Message msg = null;

			String content = null;
			try {
				content = new String(data, "gb2312");
			} catch (UnsupportedEncodingException e) {
				ThrowableExtension.printStackTrace(e);
			}

			if(content == null){
				content = new String(data);
			}

			switch (sentence) {
			case "$BDTXR":
				msg = parseTxrSentence(content);

				break;
			case "$BDBSI":
				msg = parseBsiSentence(content);

				break;
			case "$BDFKI":
				msg = parseFkiSentence(content);

				break;
			case "$BDDWR":
				msg = parseDwSentence(content);

				break;
			}
			if(msg != null){
				handler.sendMessage(msg);
			}
		}

		/**
		 * 校验 * 后面两位的校验和
		 * @param data
		 * @return
		 */
		private boolean verifyChecksum(byte[] data) {
			// The checksum covers bytes 1 to length-6, skipping the '$' at index 0 and stopping
			// before the byte at length-5. The two characters at length-4 and length-3 must equal
			// HexUtil.byteToHex of it exactly, case included. The frame is therefore expected to
			// end with '*', two checksum characters and two more bytes.
			byte checkSum = ByteUtils.checksum(Arrays.copyOfRange(data, 1, data.length - 5));
			//确定子内容
			int pos = data.length - 4;
			String checksumString = new String(Arrays.copyOfRange(data, pos, pos + 2));
			if(checksumString.equals(HexUtil.byteToHex(checkSum))){
				return true;
			}
			return false;
		}

		private Message parseTxrSentence(String data) {
			// Splits on ',' and '*'. Field 2 is parsed and passed to parseMessage as the sender
			// address. If field 3 is "0", field 5 is text re-encoded to gb2312 bytes; any other
			// value means field 5 is hex.
			String[] split = data.split("[,*]");
			int reportType = Integer.parseInt(split[2]);
			String comm = split[5];
			byte[] contenBytes;
			if("0".equals(split[3])){
				try {
					contenBytes = comm.getBytes("gb2312");
				} catch (UnsupportedEncodingException e) {
					ThrowableExtension.printStackTrace(e);
					contenBytes = HexUtil.hexToBytes(comm);
				}
			}else{
				contenBytes = HexUtil.hexToBytes(comm);
			}
			return parseMessage(reportType, contenBytes);
		}

		private Message parseBsiSentence(String data) {
			String[] split = data.split("[,*]");
			try {
				DeviceStatus status = new DeviceStatus();
				// Fields 3 to 12 are ten beam values; a non-numeric or empty field throws
				// NumberFormatException, and the method returns null.
				status.beam1 = Integer.parseInt(split[3]);
				status.beam2 = Integer.parseInt(split[4]);
				status.beam3 = Integer.parseInt(split[5]);
				status.beam4 = Integer.parseInt(split[6]);
				status.beam5 = Integer.parseInt(split[7]);
				status.beam6 = Integer.parseInt(split[8]);
				status.beam7 = Integer.parseInt(split[9]);
				status.beam8 = Integer.parseInt(split[10]);
				status.beam9 = Integer.parseInt(split[11]);
				status.beam10 = Integer.parseInt(split[12]);

				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", status);
				bundle.putString("field", "$BDBSI");
				msg.setData(bundle);
				return msg;
			} catch (NumberFormatException e) {
				ThrowableExtension.printStackTrace(e);
			}
			return null;
		}

		private Message parseFkiSentence(String data) {
			String[] split = data.split(",");
			// Field 2 "Y" is a plain success. "N" with field 3 "Y" carries a wait time from the
			// first four characters of field 5. Any other combination sends nothing.
			if("Y".equals(split[2])){
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("field", "$BDFKI");
				msg.setData(bundle);
				return msg;
			}else if("N".equals(split[2]) && "Y".equals(split[3])){
				int time = Integer.parseInt(split[5].substring(0, 4));

				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("field", "$BDFKI");
				bundle.putInt("wait_time", time);
				msg.setData(bundle);
				return msg;
			}
			return null;
		}

		private Message parseDwSentence(String data) {
		    String[] split = data.split("[,*]");
		    // Needs more than 16 fields: address at 2, hhmmss(.ss) time at 3, latitude and N/S at
		    // 4-5, longitude and E/W at 6-7. Field 8 is parsed as a float and stored in altitude.
		    if(split.length > 16){
		        int deviceAddress = Integer.parseInt(split[2]);
		        String timeStr = split[3];
		        String latitude = split[4];
		        String n = split[5];

		        String longitude = split[6];
		        String e = split[7];
		        float speed = Float.parseFloat(split[8]);

		        int hour = Integer.parseInt(timeStr.substring(0, 2));
		        int minute = Integer.parseInt(timeStr.substring(2, 4));
		        int second = Integer.parseInt(timeStr.substring(4, 6));
		        // With a decimal point, characters 6 to 8 are read as a fraction: "083015.25"
		        // gives ".25", which is 250 ms.
		        int msecond = timeStr.contains(".") ? (int) (Float.parseFloat(timeStr.substring(6, 9)) * 1000) :0;

		        double latdu = Double.parseDouble(latitude.substring(0, 2));
		        double latfen = Double.parseDouble(latitude.substring(2, latitude.length()));

		        double londu = Double.parseDouble(longitude.substring(0, 3));
		        double lonfen = Double.parseDouble(longitude.substring(3, longitude.length()));
		        int north = "N".equals(n) ? 1 : -1;
		        int east = "E".equals(e) ? 1 : -1;
		        GeoPoint point = new GeoPoint();
		        point.bid = String.valueOf(deviceAddress);
		        point.altitude = speed;
		        Calendar instance = Calendar.getInstance(Locale.getDefault());
		        // Hour is set and eight hours are added before minute and second are set, on
		        // today's date. An hour of 20 moves the time to 04 of the next day.
		        instance.set(Calendar.HOUR_OF_DAY, hour);
		        instance.add(Calendar.HOUR_OF_DAY, 8);
		        instance.set(Calendar.MINUTE, minute);
		        instance.set(Calendar.SECOND, second);
		        instance.set(Calendar.MILLISECOND, msecond);
		        point.time = DateUtil.format(DateUtil.DATE_TIME_FORMAT, instance).toString();
		        // The minutes go in as the minutes argument with zero seconds. A hemisphere other
		        // than N or E makes the value negative.
		        point.latitude = north * CoordinateUtil.dmsToDecimal(latdu, latfen, 0);
		        point.longitude = east * CoordinateUtil.dmsToDecimal(londu, lonfen, 0);

		        Message msg = Message.obtain();
		        Bundle bundle = new Bundle();
		        bundle.putString("field", "$DWXX");
		        bundle.putSerializable("data", point);
		        msg.setData(bundle);
		        return msg;
		    }
		    return null;
		}
	}
}
