/*
 * Drives a device link through a DataDispatcher connection, a priority outbox of OutboxMessage
 * items drained by a sender thread, a task that repeatedly sends a checksummed BSI sentence, and a
 * timer that runs a start-up handshake. start must come first, because it builds the connection
 * that startThreads submits and that sendRaw writes to. Direct commands go straight to the link
 * through sendRaw. Queued messages wait for the waiting gate, are saved to the MessageStore, and
 * go out one at a time with a pause of retryInterval seconds. Sent text messages stay tracked as
 * Message2 records until a status update or a ten-second timeout settles them.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.message.OutboxMessage;
import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.service.CtcService;
import com.ctc.settings.ConfigStore;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceCommander {
	public int state = 0;
	// 线程
	private ExecutorService executor;
	// 连接线程
	private DataDispatcher connection = null;
	// 发送消息间隔
	private int retryInterval = 60;
	// 消送消息线程
	private OutboxSender sender;
	// 数据缓冲区
	public ArrayList<OutboxMessage> outbox = new ArrayList<OutboxMessage>();
	// 连接就绪？
	public volatile boolean ready = true;
	// 可以发消息
	public boolean waiting = false;
	// 延时等待请求线程
	private DelayTask delayTask;
	private Timer timer;
	public boolean enabled = true;
	public volatile boolean running = false;
	/**
	 * Holds the message most recently taken from the outbox by the sender thread.
	 */
	private OutboxMessage inFlight;
	private Context context;
	/**
	 * Type-2 messages that have been sent, keyed by messageNumber in send order. Access is guarded
	 * by the map's own monitor because the sender thread and status updates touch it from
	 * different threads. An entry leaves once it reaches status 3 or 4.
	 */
	private LinkedHashMap<Integer, Message2> records = new LinkedHashMap<Integer, Message2>();
	private MessageStore database;
	/**
	 * Set by setSilent. The init timer checks it on every tick, clears the outbox and cancels
	 * itself.
	 */
	public boolean aborted = false;
	/**
	 * Counts restarts of the start-up handshake; after two restarts the next timeout gives up.
	 */
	private int retries = 0;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, so pollTask repeats every thirty minutes once it has first
	 * been posted.
	 */
	private long heartbeatPeriod = 30 * 60 * 1000;
	/**
	 * Created with no Looper argument, so it uses the constructing thread's Looper. The resume,
	 * timeout and poll runnables therefore run on that thread, not on the sender thread.
	 */
	private Handler handler = new Handler();
	/**
	 * When track reporting is on and the service reports a connection, it queues an index-0
	 * position frame and stamps the locate time. It reposts itself either way, so the heartbeat
	 * keeps going while reporting is off.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (ConfigStore.getInstance(context).isTrackReport() && CtcService.checkConnected(false)) {
				sendIndex(0);
				CtcService.lastLocateTime = System.currentTimeMillis();
			}
			handler.postDelayed(this, heartbeatPeriod);
		}
	};

	/**
	 * Only creates the executor; context, database and sender stay null, so start, saving and
	 * broadcasting need the Context constructor.
	 */
	public DeviceCommander() {
		executor = Executors.newCachedThreadPool();
	}

	public DeviceCommander(Context context) {
		this.context = context;
		database = new MessageStore(context);
		executor = Executors.newCachedThreadPool();
		sender = new OutboxSender();
	}

	/**
	 * Synchronized and a no-op while running, so a second start does not spawn duplicate threads.
	 * The order matters: the connection has to exist before startThreads hands it to the executor.
	 * The BSI task is built with a three-second period.
	 */
	public synchronized void start(Handler textHandler, Handler binaryHandler,
			int delay) {
		if (!running) {
			delayTask = new DelayTask(3);

			initConnection(textHandler, binaryHandler);
			startThreads(delay);
			startInitSequence();
			AppLog.logDebug("...............................StartUp");
		}
	}

	protected void initConnection(Handler textHandler, Handler binaryHandler) {
		MessageBuffer buffer = new MessageBuffer(
				PreferenceStore.getInstance(context));
		connection = new DataDispatcher(context, buffer, textHandler, binaryHandler,
				this);
	}

	/**
	 * running is set before the sender is submitted, because OutboxSender's loop exits as soon as
	 * it sees running false. delay is in seconds.
	 */
	public void startThreads(int delay) {
		running = true;
		setRetryInterval(delay);
		executor.execute(connection);
		executor.execute(sender);
		executor.execute(delayTask);
	}

	public void setRetryInterval(int retryDelay) {
		retryInterval = retryDelay;
	}

	/**
	 * Sets aborted whatever silent is. On its next tick the init timer then clears the outbox and
	 * stops.
	 */
	public void setSilent(boolean silent) {
		aborted = true;
		connection.frameMode = silent;
	}

	public DataDispatcher getConnection() {
		return connection;

	}

	/**
	 * Clearing running first lets the sender loop end at its next 200 ms check. The connection and
	 * delay task are then stopped and dropped, and any queued messages are discarded.
	 */
	public void stopLink() {
		running = false;
		if (connection != null) {
			connection.stop();
			connection = null;
		}
		synchronized (outbox) {
			outbox.clear();
		}
		if (delayTask != null) {
			delayTask.stop();
			delayTask = null;
		}
	}

	/**
	 * Ends only the sender loop; the connection and delay task keep running.
	 */
	public void markStopped() {
		running = false;
	}

	/**
	 * While the service is in arrears, the frame is dropped and an arrears broadcast goes out
	 * instead. Types 0 and 1 jump to the head of the queue; all other types wait at the tail.
	 */
	private void enqueueFrame(byte[] data, int type) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		OutboxMessage message = new OutboxMessage();
		message.payload = data;
		message.type = type;

		synchronized (outbox) {
			if (type == 1 || type == 0) {
				outbox.add(0, message);
			} else {
				outbox.add(message);
			}
		}
		Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Same queueing rules as enqueueFrame, for a message built by the caller.
	 */
	private void enqueueMessage(OutboxMessage msg) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		synchronized (outbox) {
			if (msg.type == 1 || msg.type == 0) {
				outbox.add(0, msg);
			} else {
				outbox.add(msg);
			}
		}
		Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Bypasses the outbox and the waiting gate. Being synchronized on this object, it serializes
	 * writes coming from the init timer, the BSI task and callers. Data is silently dropped when
	 * there is no connection.
	 */
	public synchronized void sendRaw(byte[] data) {
		if (connection != null) {
			connection.dispatchLocal(data);
		}
	}

	/**
	 * The address goes out as three big-endian bytes, so 0x012345 becomes 01 23 45.
	 */
	public void sendCounter(int address) {
		byte[] parts = PacketBuilder.buildSmsFrame("",
				ByteUtils.longToBytes(address, 3));
		sendRaw(parts);
	}

	public void sendCpuQuery() {
		byte[] parts = PacketBuilder.buildSmsFrame("$QCPU", null);
		sendRaw(parts);
	}

	public void sendByte(int value) {
		byte[] parts = PacketBuilder.buildSmsFrame("",
				new byte[] { (byte) value });
		sendRaw(parts);
	}

	/**
	 * Calendar.MONTH counts from zero, hence the +1. The year is sent as years past 2000 so it
	 * fits in one byte.
	 */
	public void sendDateTime() {
		Calendar calendar = DateUtil.calendarWithoutOffset();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		byte[] query = PacketBuilder.buildSmsFrame("", ByteUtils.append(
				new byte[] {},
				new byte[] { (byte) (year - 2000), (byte) month, (byte) day,
						(byte) hour, (byte) minute, (byte) second }));
		sendRaw(query);
	}

	public void sendStatusQuery() {
		byte[] frame = PacketBuilder.buildSmsFrame("", null);
		sendRaw(frame);
	}

	public void sendReset() {
		byte[] frame = PacketBuilder.buildSmsFrame("",
				ByteUtils.longToBytes(0, 1));
		sendRaw(frame);
	}

	public void sendLevel(int level) {
		byte[] query = PacketBuilder.buildSmsFrame("",
				ByteUtils.longToBytes(level, 2));
		sendRaw(query);

	}

	/**
	 * The payload is the code byte, a two-byte big-endian length of the GB2312 bytes, and then
	 * those bytes. For "AB" that is code, 00 02, 41 42.
	 */
	public void sendStringWithCode(int code, String value) {
		byte[] codeBytes = ByteUtils.append("".getBytes(),
				new byte[] { (byte) code });
		byte[] valueBytes = null;
		try {
			valueBytes = value.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		}
		byte[] lengthBytes = ByteUtils.longToBytes(valueBytes.length, 2);

		byte[] command = PacketBuilder.buildSmsFrame("", ByteUtils
				.concatAll(codeBytes, new byte[][] { lengthBytes, valueBytes }));
		sendRaw(command);

	}

	public void sendFlag(int flagValue) {
		byte[] query = PacketBuilder.buildSmsFrame("",
				ByteUtils.append("".getBytes(), new byte[] { (byte) flagValue }));
		sendRaw(query);
	}

	public void sendMode(int mode) {
		byte[] query = PacketBuilder.buildSmsFrame("",
				ByteUtils.append("".getBytes(), new byte[] { (byte) mode }));
		sendRaw(query);
	}

	/**
	 * Does nothing on null or an empty array. Missing second and third values default to 0, and
	 * each value takes five big-endian bytes, so {1} gives 00 00 00 00 01 followed by ten zero
	 * bytes.
	 */
	public void sendLongValues(long[] values) {
		if (values == null || values.length < 1) {
			return;
		}
		long value0 = values[0];
		long value1 = values.length > 1 ? values[1] : 0;
		long value2 = values.length > 2 ? values[2] : 0;

		byte[] value0Bytes = ByteUtils.longToBytes(value0, 5);
		byte[] value1Bytes = ByteUtils.longToBytes(value1, 5);
		byte[] value2Bytes = ByteUtils.longToBytes(value2, 5);

		byte[] command = PacketBuilder.buildSmsFrame("", ByteUtils.concatAll(
				"".getBytes(), new byte[][] { value0Bytes, value1Bytes,
						value2Bytes }));
		sendRaw(command);

	}

	public void sendEmpty() {
		byte[] query = PacketBuilder.buildSmsFrame("", "".getBytes());
		sendRaw(query);
	}

	/**
	 * Goes through the outbox as type 10, so it is sent only when the gate opens.
	 */
	public void sendString(String text) {
		byte[] data = connection.buildMessage(text);
		enqueueFrame(data, 10);
	}

	/**
	 * Appended as type 9 without the arrears drop or the outbox broadcast. In arrears it opens the
	 * gate so the sender can still deliver it.
	 */
	public void enqueueReport() {
		byte[] data = connection.buildQueryAccount();
		OutboxMessage message = new OutboxMessage(data, 9);
		synchronized (outbox) {
			outbox.add(message);
		}
		if (CtcService.instance.arrears) {
			waiting = true;
		}
	}

	/**
	 * Needs a live connection, otherwise nothing is queued.
	 */
	public void enqueueRecord(String command, long referenceId, String number,
			int addressType) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		if (connection != null) {
			OutboxMessage message = connection.createRecordFor(referenceId,
					number, addressType);
			synchronized (outbox) {
				outbox.add(message);
			}

			Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
			context.sendBroadcast(intent);
		}
	}

	public void enqueueRecordWithSuffix(String command, long referenceId,
			String number, int addressType, boolean append) {
		enqueueRecord(command, referenceId,
				append ? (number + formatPosition()) : number, addressType);
	}

	/**
	 * The number comes from decoding addressType through the connection, and the record is built
	 * with address type 2. The network info with frequency is then sent directly, ahead of the
	 * queued record.
	 */
	public void enqueueCall(long referenceId, int addressType) {
		if (connection != null) {
			String number = connection.decodeText(addressType);
			OutboxMessage message = connection.createRecordFor(referenceId,
					number, 2);
			synchronized (outbox) {
				outbox.add(message);
			}
			Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
			context.sendBroadcast(intent);
			sendNetworkInfo(true);
		}
	}

	private String formatPosition() {
		DecimalFormat fmt = new DecimalFormat("");
		String s1 = fmt.format(CtcService.app.locationData.latitude);
		fmt.applyPattern("");
		String s2 = fmt.format(CtcService.app.locationData.longitude);
		String result = String.format(Locale.getDefault(), "", s1, s2);
		return result;
	}

	/**
	 * index goes out as two big-endian bytes, queued at the tail as type 3.
	 */
	public void sendIndex(int index) {
		byte[] frame = PacketBuilder.buildSmsFrame(
				"",
				ByteUtils.append(
						ByteUtils.append(
								ByteUtils.append(new byte[0], new byte[] {}),
								new byte[] {}), ByteUtils
								.longToBytes(index, 2)));
		enqueueFrame(frame, 3);
	}

	public void broadcastEmpty() {
		Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.arrears");
		context.sendBroadcast(intent);
	}

	/**
	 * The same OutboxMessage object is inserted at the head repetitions times, so it is sent that
	 * many times in a row. Speed, altitude and direction are truncated to int.
	 */
	public void enqueueRepeated(int status, int addressType, String message,
			int repetitions, GeoPoint location) {
		OutboxMessage data = connection.buildRecord(status, addressType,
				message, location.longitude, location.latitude,
				(int) location.speed, (int) location.altitude,
				(int) location.direction);
		synchronized (outbox) {
			for (int i = 0; i < repetitions; i++) {
				outbox.add(0, data);
			}
		}
		if (CtcService.instance.arrears) {
			waiting = true;
		}
		Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Queued as type 7 at the tail, with no outbox broadcast.
	 */
	public void enqueueTagged(String number, int id) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		byte[] data = connection.buildAddressedPacket(number, id);
		OutboxMessage message = new OutboxMessage(data, 7);
		message.sender = String.valueOf(number);
		synchronized (outbox) {
			outbox.add(message);
		}
	}

	/**
	 * id must be a decimal integer string, or parseInt throws NumberFormatException. It is sent as
	 * three big-endian bytes.
	 */
	public void sendPosition(String id) {
		byte[] opr = PacketBuilder
				.buildSmsFrame("$SPOS", ByteUtils.longToBytes(Integer.parseInt(id), 3));
		enqueueFrame(opr, 3);
	}

	/**
	 * addressType is kept on the message so that saveMessage can turn it into status text through
	 * describeStatus.
	 */
	public void enqueueGeoFix(int addressType, long address, double latitude,
			double longitude, float altitude, float speed, float heading) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		byte[] data = connection.buildStatusPacket(addressType, address, latitude,
				longitude, altitude, speed, heading);
		OutboxMessage message = new OutboxMessage(data, 8);
		message.latitude = latitude;
		message.longitude = longitude;
		message.sender = String.valueOf(address);
		message.addressType = addressType;
		synchronized (outbox) {
			outbox.add(message);
		}
	}

	/**
	 * Goes through enqueueMessage, so unlike enqueueGeoFix it gets the outbox broadcast.
	 */
	public void enqueueGeoFixWithId(int type, int address, double latitude,
			double longitude, float altitude, float speed, float heading) {
		if (CtcService.instance.arrears) {
			broadcastEmpty();
			return;
		}
		byte[] data = connection.buildSelectedPacket(type, address, latitude,
				longitude, altitude, speed, heading);
		OutboxMessage message = new OutboxMessage(data, 8);
		message.sender = String.valueOf(address);
		message.latitude = latitude;
		message.longitude = longitude;
		enqueueMessage(message);
	}

	public void sendBsiCommand(int flag) {
		String frame = String.format(Locale.getDefault(),
				"CCRMO,BSI,2,%s", flag);
		// sentence form: $<body>*<xor checksum as hex>\r\n
		String and = "$" + frame + "*"
				+ HexUtil.byteToHex(ByteUtils.checksum(frame.getBytes()))
				+ "\r\n";
		byte[] buffer = and.getBytes();
		sendRaw(buffer);
	}

	public void sendHandshake() {
		sendRaw(HexUtil.hexToBytes(""));
	}

	/**
	 * A fixed header, then the three-byte address, the two-byte frequency, and a checksum appended
	 * by PacketBuilder.
	 */
	public void sendPair(int address, int frequency) {
		byte[] addressBytes = ByteUtils.longToBytes(address, 3);
		byte[] frequencyBytes = ByteUtils.longToBytes(frequency, 2);
		byte[] buffer = HexUtil.hexToBytes("");
		buffer = ByteUtils.concatAll(buffer, new byte[][] { addressBytes, frequencyBytes });
		buffer = PacketBuilder.appendChecksum(buffer);
		sendRaw(buffer);

	}

	public void sendFlagState(boolean flag) {
		byte[] buffer = HexUtil.hexToBytes("");
		buffer = ByteUtils.append(buffer, new byte[] {});
		buffer = PacketBuilder.appendChecksum(buffer);
		sendRaw(buffer);
	}

	/**
	 * Same layout as sendPair without the header bytes.
	 */
	public void sendPairRaw(int address, int frequency) {
		byte[] frame = new byte[] {};
		frame = ByteUtils.append(frame, ByteUtils.longToBytes(address, 3));
		frame = ByteUtils.append(frame, ByteUtils.longToBytes(frequency, 2));
		frame = PacketBuilder.appendChecksum(frame);
		sendRaw(frame);

	}

	/**
	 * When includeFrequency is false the frequency field is sent as 0.
	 */
	public void sendNetworkInfo(boolean includeFrequency) {
		sendPairRaw(ConfigStore.getInstance(context).getCommanderId(), includeFrequency ? ConfigStore.getInstance(context).getTrackReportFrequency() : 0);
	}

	public void sendTerminator() {
		sendRaw(HexUtil.hexToBytes(""));
	}

	/**
	 * Closes the gate and reopens it after duration seconds. The pending resume is removed first
	 * so that only the latest delay applies.
	 */
	public void delaySending(int duration) {
		waiting = false;
		handler.removeCallbacks(resumeTask);
		handler.postDelayed(resumeTask, duration * 1000);
	}

	/**
	 * Codes 8 and 99 share one text, and unlisted codes fall through to the default.
	 */
	public static String describeStatus(int code) {
		switch (code) {
		case 0:
			return "";
		case 2:
			return "";
		case 6:
			return "";
		case 7:
			return "";
		case 8:
		case 99:
			return "";
		case 10:
			return "";
		case 11:
			return "";
		}
		return "";
	}

	/**
	 * Each doWork call sends a BSI sentence with flag 0 and then blocks for delay seconds. The
	 * constructor replaces the 1000 default with a count of seconds.
	 */
	public class DelayTask extends PausableLoopTask {
		private int delay = 1000;

		public DelayTask(int delay) {
			setDelay(delay);
		}

		public void setDelay(int seconds) {
			delay = seconds;
		}

		@Override
		public void doWork() {
			sendBsiCommand(0);
			try {
				Thread.sleep(delay * 1000);
			} catch (InterruptedException ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	/**
	 * The payload is followed by one byte holding the XOR checksum of the payload.
	 */
	private void sendStateFrame(int state) {
		byte[] stateBytes = state == 1 ? new byte[] {} : new byte[] {};
		byte[] parts = ByteUtils.append(new byte[] {}, stateBytes);
		byte[] chk = new byte[] { ByteUtils.checksum(parts) };
		byte[] command = ByteUtils.append(parts, chk);
		sendRaw(command);
	}

	public void sendBlankFrame() {
		sendRaw(new byte[] {});
	}

	public void sendIdleFrame() {
		sendRaw(new byte[] {});
	}

	public void sendStateOn() {
		sendStateFrame(1);
	}

	public void sendStateOff() {
		sendStateFrame(2);
	}

	/**
	 * Polls every 200 ms while running. In arrears, an empty outbox closes the gate so the queue
	 * stays shut until arrears-exempt enqueues reopen it.
	 */
	class OutboxSender implements Runnable {

		@Override
		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					ThrowableExtension.printStackTrace(ex);
				}
				if (CtcService.instance.arrears) {
					if (outbox.isEmpty()) {
						waiting = false;
					}
				}
				// The emptiness check is repeated under the lock because removeFromOutbox,
				// stopLink or the init timer may empty the list between the checks.
				if (waiting && !outbox.isEmpty()) {
					OutboxMessage message;
					synchronized (outbox) {
						if (outbox.isEmpty()) {
							continue;
						}
						message = outbox.remove(0);
					}
					inFlight = message;
					// The message is saved before it is sent so its record exists by the time a
					// status update for it arrives. The ten-second timeout settles the record if
					// no update comes.
					saveMessage(message);
					handler.postDelayed(timeoutTask, 10000);
					// stopLink may drop the link meanwhile; the message then goes nowhere, as the
					// rest of the cleared outbox does.
					DataDispatcher link = connection;
					if (link != null) {
						link.route(message.payload);
					}
					// Types 6 and 4 leave the gate open, so the next message can follow on the
					// next 200 ms tick. Other types close the gate for retryInterval seconds, plus
					// one when more are queued, so 60 with items waiting gives 61.
					if (message.type != 6 && message.type != 4) {
						waiting = false;
						int delay = retryInterval;
						if (getOutboxSize() > 0) {
							delay += 1;
						}
						handler.postDelayed(resumeTask, delay * 1000);
					}
					context.sendBroadcast(new Intent(
							"com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED"));
					context.sendBroadcast(new Intent(
							"android.intent.action.csms.refresh_list"));
				}
			}
		}
	}

	/**
	 * Runs every 200 ms after a 200 ms delay. Step 0 clears ready and sends a reset, and step 1
	 * waits for ready to be set true again before sending the next frame. Step 2 sends the
	 * configuration burst with 100 ms gaps and then opens the gate.
	 */
	public void startInitSequence() {
		ready = true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			int step = 0;
			float elapsedSeconds = 0.0f;
			int sleepMs = 100;

			@Override
			public void run() {
				if (aborted) {
					synchronized (outbox) {
						outbox.clear();
					}
					timer.cancel();
				}
				if (step == 0) {
					ready = false;
					sendReset();
					step++;
				} else if (step == 1 && ready) {
					ready = false;
					sendEmpty();

					step++;
				} else if (step == 2 && ready) {
					try {
						sendFlag(1);
						Thread.sleep(sleepMs);
						sendHandshake();
						Thread.sleep(sleepMs);
						sendCpuQuery();
						Thread.sleep(sleepMs);
						sendStatusQuery();
						Thread.sleep(sleepMs);
						sendBlankFrame();
						Thread.sleep(sleepMs);
						sendTerminator();
						Thread.sleep(sleepMs);
						sendIdleFrame();
						Thread.sleep(sleepMs);
						sendDateTime();
						Thread.sleep(sleepMs);
						sendByte(0);
						Thread.sleep(sleepMs);
						sendMode(3);
						Thread.sleep(sleepMs);
					} catch (InterruptedException ex) {
						ThrowableExtension.printStackTrace(ex);
					}

					waiting = true;
					retries = 0;

					this.cancel();
					timer.cancel();
				} else {
					// elapsedSeconds grows by 0.2 on every tick, so a stalled step restarts after
					// about five seconds. The handshake can restart twice; the next stall
					// disconnects GATT and drops the queue.
					if (elapsedSeconds >= 5) {
						if (retries < 2) {
							step = 0;
							elapsedSeconds = 0;
							ready = true;
							retries++;
						} else {
							ready = false;
							waiting = false;
							running = false;
							retries = 0;

							synchronized (outbox) {
								outbox.clear();
							}
							PreferenceStore.getInstance(context).disconnectGatt();

							this.cancel();
							timer.cancel();
						}
					}
				}
				elapsedSeconds += 0.2f;
			}
		}, 200, 200);
	}

	public int getOutboxSize() {
		return outbox.size();
	}

	/**
	 * Returns the live list, not a copy; callers that change or walk it should hold its monitor as
	 * the methods here do.
	 */
	public ArrayList<OutboxMessage> getOutbox() {
		return outbox;
	}

	public void removeFromOutbox(int i) {
		synchronized (outbox) {
			outbox.remove(i);
		}
		Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED");
		context.sendBroadcast(intent);
	}

	/**
	 * Removing the pending resume keeps the gate shut until resumeSending is called.
	 */
	public void pauseSending() {
		handler.removeCallbacks(resumeTask);
		waiting = false;
	}

	public void resumeSending() {
		handler.removeCallbacks(resumeTask);
		waiting = true;
	}

	private Runnable resumeTask = new Runnable() {
		@Override
		public void run() {
			waiting = true;
		}
	};

	/**
	 * Stores the sent message according to its type. Types 1, 0, 8 and 7 become location rows of
	 * kinds 8, 10, 6 and 7, and type 8 carries status text. Type 2 becomes a message row plus a
	 * status-1 record keyed by messageNumber, where a repeated number replaces the older record.
	 * Every other type returns -1 and stores nothing.
	 */
	public long saveMessage(OutboxMessage message) {
		long result;
		switch (message.type) {
		case 1:
			result = database.insertLocation(message.sender, "", 8,
					DateUtil.now(), message.latitude, message.longitude,
					message.content, DateUtil.now());
			break;
		case 0:
			result = database.insertLocation(message.sender, "", 10,
					DateUtil.now(), message.latitude, message.longitude,
					message.content, DateUtil.now());
			break;
		case 2: {
			long now = System.currentTimeMillis();
			result = database.insertMessage(message.sender, message.content, now,
					now, 1, 1, 2, message.addressType);
			Message2 record = new Message2();
			record.setId((int) result);
			record.setStatus(1);
			record.setDate(now);
			record.setAddressType(message.addressType);
			synchronized (records) {
				records.put(message.messageNumber, record);
			}
			break;
		}
		case 4:
			result = -1;
			break;
		case 8: {
			String info = describeStatus(message.addressType);
			result = database.insertLocation(message.sender, "", 6,
					DateUtil.now(), message.latitude, message.longitude, info,
					DateUtil.now());
			break;
		}
		case 5:
			result = -1;
			break;
		case 6:
			result = -1;
			break;
		case 7:
			result = database.insertLocation(message.sender, "", 7,
					DateUtil.now(), 0, 0, "", DateUtil.now());
			break;
		default:
			result = -1;
		}
		return result;
	}

	/**
	 * Removing through the returned iterator leaves the records map unchanged.
	 */
	public Iterator<Message2> iterateRecords() {
		// A copy, as the sender thread may store a record while the caller iterates.
		synchronized (records) {
			return new ArrayList<Message2>(records.values()).iterator();
		}
	}

	/**
	 * With id -1, the oldest record still at status 1 is marked 3 and so removed. The gate is then
	 * reopened so the queue does not wait out the rest of the retry pause.
	 */
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			updateRecordStatus(3, -1);
			if (!waiting) {
				resumeSending();
			}
		}
	};

	/**
	 * Returns the first match in send order. The caller must hold the records monitor.
	 */
	private Message2 findRecordByStatus(int status) {
		for (Message2 record : records.values()) {
			if (record.getStatus() == status) {
				return record;
			}
		}
		return null;
	}

	public void cancelTimeout() {
		handler.removeCallbacks(timeoutTask);
	}

	/**
	 * Checks only the oldest record, and returns it only when its address type is 0.
	 */
	private Message2 findPendingRecord() {
		Iterator<Message2> iterator = records.values().iterator();
		if (iterator.hasNext()) {
			Message2 record = iterator.next();
			if (record.getAddressType() == 0) {
				return record;
			}
		}
		return null;
	}

	private Message2 getRecord(int key) {
		return records.get(key);
	}

	/**
	 * An id of 0 or less picks the oldest status-1 record. Otherwise the record is looked up by
	 * key, falling back to the oldest record when that has address type 0. For example, (4, 17)
	 * with no key 17 and an address-type-0 oldest record marks that record 4 and removes it. The
	 * timeout is cancelled even when no record matches.
	 */
	public void updateRecordStatus(int status, int id) {
		int messageId;
		Message2 record;

		synchronized (records) {
			if (id <= 0) {
				record = findRecordByStatus(1);
			} else {
				record = getRecord(id);
				if (record == null) {
					record = findPendingRecord();
				}
			}
		}
		if (record != null) {
			messageId = record.getId();
			record.setStatus(status);
			
			database.updateStatus(messageId, status);
			// Statuses 3 and 4 are final, so the record stops being tracked.
			if(status == 3 || status == 4) {
				synchronized (records) {
					records.values().remove(record);
				}
			}
			Intent intent = new Intent("android.intent.action.csms.refresh_list");
			context.sendBroadcast(intent);
		}
		cancelTimeout();
	}

}
