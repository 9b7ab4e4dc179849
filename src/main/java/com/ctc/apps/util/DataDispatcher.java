/*
 * Reads bytes from a MessageBuffer transport on the thread that runs it and hands complete units
 * to processors from ProtocolHandler. In frame mode the units are fixed 28-byte binary frames
 * keyed by bytes 4-5; otherwise they are '$'-led text sentences or length-prefixed binary records.
 * route sends outgoing bytes by UDP when txmsMode is 2 and PermissionUtil2 grants permission, and
 * writes them to the same transport otherwise. connect and setPort must be called before sendUdp
 * can send anything. The build methods assemble outgoing packets, and several of them share one
 * message counter kept in a private app file through hasFile, readCounter and writeCounter.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ctc.apps.message.OutboxMessage;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The loop runs until stop clears running; pump and processBuffer share buffer and bufferCount and
 * are the only code that changes them, apart from clearBuffer.
 */
public class DataDispatcher implements Runnable{
	int defaultPort = 17895;
	InetAddress remoteAddress;
	DatagramSocket localSocket = null;
	DatagramSocket sendSocket = null;
	private MessageBuffer transport = null;
	private HashMap<String, ProtocolHandler.CommandProcessor> handlers = null;
	private HashMap<String, ProtocolHandler.SentenceProcessor> processors = null;
	boolean running = true;
	final String logTag = "DataDispatcher";
	/**
	 * Accumulates text-mode input; only the first bufferCount bytes are live, and bytes past that
	 * may be stale leftovers from earlier shifts.
	 */
	byte[] buffer = null;
	int bufferCount = 0;
	int bufferCapacity = 1024;
	/**
	 * Holds partial binary frames in frame mode; frameLength counts its live bytes.
	 */
	private byte[] frameBuffer = new byte[1048];
	private byte[] headBuffer = new byte[4];
	private byte[] tailBuffer = new byte[2];
	private int frameLength = 0;
	public boolean frameMode = false;
	private final byte[] expectedHead = new byte[] {};
	private final byte[] expectedTail = new byte[] { (byte) 0x88, (byte) 0x66 };
	Timer timer = new Timer();
	TimerTask timerTask = null;
	int timerPeriod = 500;
	int remotePort;
	private DeviceCommander callback;
	Context context;
	private String messageNumberKey = "message_number";
	/**
	 * Maps a packet's hex string to the time it was last processed, for the 60-second duplicate
	 * filter; it keeps at most 10 distinct packets.
	 */
	private LruCache<String, Long> recentCache;
	
	public DataDispatcher(Context context, MessageBuffer transport, Handler textHandler, Handler binaryHandler, DeviceCommander callback){
		this.callback = callback;
		this.context = context;
		// Only the 28 bytes that make up one binary frame are zeroed, matching the reset done
		// after a frame is dispatched.
		for(int i=0;i<28;i++){
			frameBuffer[i]=0;
		}
		this.transport = transport;
		// Binary frame processors report through binaryHandler and text sentence processors
		// through textHandler.
		handlers = ProtocolHandler.getInstance(context).buildCommandProcessors(binaryHandler);
		processors = ProtocolHandler.getInstance(context).buildSentenceProcessors(textHandler);
		
		recentCache = new LruCache<String, Long>(10);
		
		buffer = new byte[bufferCapacity];
	}

	/**
	 * Picks the same channel that buildSelectedPacket uses for its format choice, so a packet
	 * built there goes out on the matching path.
	 */
	public void route(byte[] dataToSend) {
		if(CtcService.deviceStatus.txmsMode==2){
			if(PermissionUtil2.hasPermission(context)){
				sendUdp(dataToSend);
			}else{
				dispatchLocal(dataToSend);
			}
		}else{
			dispatchLocal(dataToSend);
		}
		// Arrays.copyOfRange pads with zeros when dataToSend is shorter than five bytes, so short
		// arrays still print.
		System.out.println(""+ new String(Arrays.copyOfRange(dataToSend, 0, 5)));
	}

	/**
	 * After stop the Timer is cancelled and cannot be rescheduled, so a stopped dispatcher is not
	 * meant to be restarted.
	 */
	public void stop() {
		running = false;
		timer.cancel();
		transport.release();
	}

	/**
	 * Synchronized so that a reader thread and any other caller cannot interleave updates to the
	 * shared buffers and counters.
	 */
	public synchronized void pump() {
		byte[] receivedBuffer = new byte[1024];
		int receivedCount = transport.read(receivedBuffer);
		// The overflow check runs in both modes; for example bufferCount 900 plus 200 new bytes
		// exceeds 1024, so the text buffer is emptied and the 200 bytes are stored from index 0.
		if(bufferCount+receivedCount>bufferCapacity){
			clearBuffer();
			AppLog.logError("数据超长错误！清除之前缓存数据");
		}
		if(frameMode){
			// A read that would overrun frameBuffer throws away the partial frame and starts over
			// at index 0.
			if(frameLength + receivedCount > frameBuffer.length){
				frameLength = 0;
			}
			if(frameLength == 0){
				System.arraycopy(receivedBuffer, 0, frameBuffer, 0, receivedCount);
				frameLength = receivedCount;
			}else if(frameLength>0){
				System.arraycopy(receivedBuffer, 0, frameBuffer, frameLength,
						receivedCount);
				frameLength = frameLength + receivedCount;
			}
			// Once at least 28 bytes are held, the head (bytes 0-3) and tail (bytes 26-27) are
			// captured and frameLength resets. For example, reads of 10 and then 20 bytes give
			// frameLength 30, and the next read overwrites from index 0.
			if(frameLength>27){
			    System.arraycopy(frameBuffer, 0,     headBuffer, 0, 4);
				System.arraycopy(frameBuffer, 26, tailBuffer, 0, 2);
				
				frameLength = 0;
			}
			// 校验包头包尾
			if ( Arrays.equals(headBuffer, expectedHead)
					&& Arrays.equals(tailBuffer, expectedTail)) {
				// Bytes 4-5 of the 28-byte frame, read as a two-character string, select the
				// command processor.
				byte[] temp = new byte[28];
				byte[] bb = new byte[2];
				// Fresh zeroed head and tail arrays stop a later read of fewer than 28 bytes from
				// matching again on the previous frame's captured values.
				headBuffer = new byte[4];
				tailBuffer = new byte[2];
				
				System.arraycopy(frameBuffer, 0, temp, 0, 28);
				System.arraycopy(temp, 4, bb, 0, 2);
				
				String s = new String(bb);
				ProtocolHandler.CommandProcessor p = handlers.get(s);
				if (p != null) {
					Log.d(logTag, "Process Packet :" + new String(bb));
					p.process(temp);
				}else{
					Log.d(logTag, "NULL");
				}
				for(int i=0;i<28;i++){
					frameBuffer[i]=0;
				}
				// Text-mode state is also reset here, so switching frameMode off afterwards starts
				// with an empty sentence buffer.
				bufferCount = 0;
			}
		}else{
			// Safe from overrun because of the capacity check above: bufferCount plus
			// receivedCount is at most 1024 here.
			System.arraycopy(receivedBuffer, 0, buffer, bufferCount, receivedCount);
			bufferCount += receivedCount;
			processBuffer();
		}
	}

    /**
     * Returns the index of the first '$' among the live bytes, or -1 if there is none.
     */
    private int indexOfDollar(){
        for (int i = 0; i < bufferCount; i++) {
            if(buffer[i] == (byte) 0x24){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the length of the first line including its CR LF, or -1. For example, for "$AB\r\n"
     * CR is at index 3, so it returns 5. The loop stops one byte early so that i+1 stays in range.
     */
    private int indexOfLineEnd(){
        for (int i = 0; i < bufferCount-1; i++) {
            if(buffer[i] == (byte) 0x0d && buffer[i+1] == (byte)0x0a){
                return i+2;
            }
        }
        return -1;
    }


	/**
	 * Zero-fills the whole array, not just the live bytes, so no stale data is left behind.
	 */
	public void clearBuffer(){
		bufferCount = 0;
		Arrays.fill(buffer, (byte) 0);
	}

	/**
	 * Sockets are created only once and kept across calls; only the remote address is replaced. If
	 * name lookup throws, the previous address and sockets are kept, and on a first call no socket
	 * exists.
	 */
	public void connect(String ipAddress) {
		try {
			remoteAddress = InetAddress.getByName(ipAddress);
			if(sendSocket == null)
				sendSocket = new DatagramSocket();
			if(localSocket==null)
				localSocket=new DatagramSocket();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void setPort(int port) {
		remotePort = port;
	}

	/**
	 * Sends nothing if connect has not created sendSocket; send and escape failures are only
	 * printed.
	 */
	public void sendUdp(byte[] content){
		try {
			byte[] data = PacketBuilder.escapeFrame(content);
			DatagramPacket packet =new DatagramPacket(data, data.length, remoteAddress, remotePort);
			if(sendSocket != null) 
				sendSocket.send(packet);	
		} catch (SocketException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (UnknownHostException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Layout: the device's three-byte icAddress, the three-byte phone number, then the data.
	 */
	public byte[] buildPacket(long phoneNumber, byte[] data){
		byte[] packet = {};
		packet = ByteUtils.append(packet, ByteUtils.longToBytes(CtcService.deviceStatus.icAddress, 3));
		packet = ByteUtils.append(packet, ByteUtils.longToBytes(phoneNumber, 3));
		packet = ByteUtils.append(packet, data);
		return packet;
	}

	/**
	 * A location frame prefixed with SUB_CODE_A5 and a checksum, addressed by buildPacket, then
	 * framed by buildFrame with type 0x02, which also advances the shared counter.
	 */
	public byte[] buildConfigPacket(int packetNumber, int address, double latitude, double longitude, int heading, int speed,
			int altitude) {
		byte[] location = PacketBuilder.buildLocationFrame(packetNumber, latitude, longitude, heading, speed, altitude);
		byte[] response = PacketBuilder.appendChecksum(ByteUtils.append(PacketBuilder.SUB_CODE_A5, location));
		return buildFrame((byte)0x02, buildPacket(address, response));
	}
	
	public byte[] buildTimePacket(int packetNumber, int address, double latitude, double longitude, float speed, float heading,
                                  float altitude) {
		byte[] location = {};
		location = ByteUtils.append(location, new byte[] {});

		// The calendar is switched to GMT so the date and time fields below are in UTC.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// yyMMdd	
		byte[] headerTime = {(byte)(cal.get(Calendar.YEAR)-2000), (byte)(cal.get(Calendar.MONTH)+1),
				(byte)cal.get(Calendar.DATE)};
		
		// hhmmss
		byte[] dataTime = {(byte)cal.get(Calendar.HOUR_OF_DAY), (byte)cal.get(Calendar.MINUTE),
				(byte)cal.get(Calendar.SECOND)};
		
		// Coordinates are scaled to millionths of a degree and truncated; for example 31.2345678
		// becomes 31234567.
		byte[] latitudes = ByteUtils.intToBytes((int) (latitude * 1000000));
		byte[] longitudes = ByteUtils.intToBytes((int) (longitude * 1000000));

		location = ByteUtils.append(location, headerTime);
		location = ByteUtils.append(location, dataTime);
		location = ByteUtils.append(location, latitudes);
		location = ByteUtils.append(location, longitudes);

		// Speed is truncated, so 12.9 is sent as 12.
		location = ByteUtils.append(location, ByteUtils.longToBytes((int) (speed), 2));

		// The magnitude goes into two bytes and a negative heading sets the top bit of the first
		// byte as a sign flag. For example, -90.5 becomes 90 with that bit set, and -0.5 becomes 0
		// with the bit still set.
		byte[] headings = ByteUtils.longToBytes((int) (Math.abs(heading)), 2);
		if (heading < 0) {
			headings[0] = (byte) (headings[0] | 128);
		}
                
		location = ByteUtils.append(location, headings);

		location = ByteUtils.append(location, ByteUtils.longToBytes((long) (altitude), 2));

		// The checksum covers only the location bytes, not the id header that buildIdPacket adds.
		byte[] checkSum = {ByteUtils.checksum(location)};

		location = ByteUtils.append(location, checkSum);

		return buildIdPacket(address, ByteUtils.append(new byte[] {}, location));
	}

	/**
	 * Frame: 0xff 0xff, a one-byte packet number, the type, a one-byte data length, the data, then
	 * an XOR checksum over all of those bytes. The counter is persisted before the frame is built.
	 */
	private byte[] buildFrame(byte type, byte[] data) {
		byte[] header = {(byte) 0xff, (byte) 0xff};
		// With no counter file the first frame gets number 1; a failed read returns -1, so the
		// next number becomes 0.
		int packetNumber = (hasFile(messageNumberKey))? readCounter(messageNumberKey): 0;
		packetNumber++;
		writeCounter(messageNumberKey, packetNumber);
		byte[] packet = {};

		packet = ByteUtils.append(packet, header);
		// The number and the length are cast to one byte, so a counter of 300 is sent as 44.
		packet = ByteUtils.append(packet, new byte[] {(byte)packetNumber});
		packet = ByteUtils.append(packet, new byte[] {type});
		packet = ByteUtils.append(packet, new byte[] {(byte)data.length});
		packet = ByteUtils.append(packet, data);

		byte checksum = ByteUtils.xorChecksum(packet, packet.length);

		packet = ByteUtils.append(packet, new byte[]{checksum});

		return packet;
	}

	/**
	 * Drops the leading bytes.length live bytes by shifting the whole array left. For example,
	 * with 50 live bytes and 20 discarded, bytes 20-1023 move to 0-1003 and bufferCount becomes
	 * 30. The caller must pass no more than bufferCount bytes.
	 */
	private void discardBytes(byte[] bytes) {
		bufferCount -= bytes.length;
		System.arraycopy(buffer, bytes.length, buffer, 0, bufferCapacity-bytes.length);
	}
	
	/**
	 * Debug logging depends on MainActivity.active and a test of the first five bytes; the write
	 * to the transport happens either way.
	 */
	public void dispatchLocal(byte[] dataToSend) {
		String p = new String(Arrays.copyOfRange(dataToSend, 0, 5));
		// 调试状态下打印发送的数据
		if(MainActivity.active){
			if(!p.startsWith("")) {
				AppLog.logBytes(p + ":", dataToSend);
			}
		}
		transport.write(dataToSend);
	}

	/**
	 * Uses the fixed three-byte id 2093101, then a two-byte length in bits, a zero byte and an
	 * addressed frame of type 8, all wrapped by buildSmsFrame.
	 */
	public byte[] buildMessage(String message) {
		
		byte[] packet = {};
		packet = ByteUtils.append(packet, ByteUtils.longToBytes(2093101L, 3));

		byte[] messageBytes = {};
		// The counter is incremented here but written back only after the frame is built.
		int messageNumber = (hasFile(messageNumberKey))? readCounter(messageNumberKey): 0;
		messageNumber ++;
				
		messageBytes = PacketBuilder.buildAddressedFrame(messageNumber, (byte) 8,
				message, messageBytes);
				
		// The length field counts bits, so a 20-byte frame gives 160.
		byte[] packetLength = ByteUtils.longToBytes(messageBytes.length * 8, 2);
		byte[] metaData = {};
		metaData = ByteUtils.append(metaData, packetLength);
		metaData = ByteUtils.append(metaData, new byte[] { 0 });
		
		packet = ByteUtils.append(packet, metaData);
		packet = ByteUtils.append(packet, messageBytes);
		writeCounter(messageNumberKey, messageNumber);

		return PacketBuilder.buildSmsFrame("", packet);
	}
	
	/**
	 * Layout: a three-byte number, the data length in bits as two bytes (25 bytes gives 200), a
	 * zero byte, then the data, all wrapped by buildSmsFrame.
	 */
	private byte[] buildIdPacket(long number, byte[] data) {
		byte[] packet = {};
		packet = ByteUtils.append(packet, ByteUtils.longToBytes(number, 3));
		packet = ByteUtils.append(packet, ByteUtils.longToBytes(data.length * 8, 2));
		packet = ByteUtils.append(packet, new byte[] { 0 });
		packet = ByteUtils.append(packet, data);

		return PacketBuilder.buildSmsFrame("", packet);
	}


	/**
	 * 构造短消息/Mail实例 
	 * @param contactId 联系人ID
	 * @param content 内容
	 * @param recordType 消息类型
	 */
	private OutboxMessage createRecord(long contactId,
                                       String content, int recordType) {
		// The 0x46 header and the three-byte id follow the same layout as buildWrappedPacket.
		OutboxMessage message = new OutboxMessage(String.valueOf(contactId), content, 2);
		message.addressType = recordType;
		byte[] header = {(byte) 0x46};
		ContactsHelper dbHelper = ContactsHelper.getInstance(context);
		// 获取联系人类型
		int contactType = dbHelper.getContactType(contactId);
		byte[] packet;
		// Type-2 contacts are sent under the fixed id 2093101 instead of their own id.
		if(contactType == 2){
			// 此类联系人使用固定号码2093101
			packet = ByteUtils.append(header, ByteUtils.longToBytes(2093101L, 3));
		}else{
			packet = ByteUtils.append(header, ByteUtils.longToBytes(contactId, 3));
		}	

		byte[] data;
		try {
			data = content.getBytes("gb2312");
		} catch (UnsupportedEncodingException e1) {
			ThrowableExtension.printStackTrace(e1);
			data = null;
		}
		
		byte[] body;
		// Type 0 takes no message number and leaves the counter unchanged. Its bit length covers
		// the text plus one byte, so 10 text bytes give 88, and the bytes 0 and -92 come before
		// the text.
		if (contactType == 0) {
			body = ByteUtils.append(packet, ByteUtils.longToBytes((data.length + 1) * 8, 2));
			body = ByteUtils.concatAll(body, new byte[][] { { 0, -92 }, data });
		} else {
			// Type 1 uses a plain numbered frame; any other type uses an addressed frame carrying
			// recordType and the contact id. Either way the number is saved on the message and
			// persisted.
			int messageNumber = (hasFile(messageNumberKey))? readCounter(messageNumberKey): 0;
			messageNumber ++;
			byte[] frame;
			if (contactType == 1) {
				frame = PacketBuilder.buildFrame(messageNumber, data);
			} else {
				frame = PacketBuilder.buildAddressedFrame(messageNumber, (byte) recordType, String.valueOf(contactId), data);
			}
			body = ByteUtils.append(packet, ByteUtils.longToBytes(frame.length * 8, 2));
			body = ByteUtils.concatAll(body, new byte[][] { { 0 }, frame });
			message.messageNumber = messageNumber;
			writeCounter(messageNumberKey, messageNumber);
		}
		message.payload = PacketBuilder.buildSmsFrame("", body);

		return message;
	}
	
	/**
	 * Same layout as createRecord's: 0x46, a three-byte creator id (2093101 for type-2 contacts),
	 * the content length in bits, a zero byte, then the content.
	 */
	private byte[] buildWrappedPacket(long phoneNumber, byte[] content) {
		byte[] packet = {};
		
		// 保留发送人号码
		byte[] creatorId = {(byte) 0x46};
		int creatorType = ContactsHelper.getInstance(context).getContactType(phoneNumber);
		if(creatorType == 2){
			creatorId = ByteUtils.append(creatorId, ByteUtils.longToBytes(2093101L, 3));
		}else{
			creatorId = ByteUtils.append(creatorId, ByteUtils.longToBytes(phoneNumber, 3));
		}
		
		byte[] messageBytes = {};

		byte[] packetLength = ByteUtils.longToBytes(content.length * 8, 2);
		messageBytes = ByteUtils.append(messageBytes, creatorId);
		messageBytes = ByteUtils.append(messageBytes, packetLength);
		messageBytes = ByteUtils.append(messageBytes, new byte[] { 0 });
		messageBytes = ByteUtils.append(messageBytes, content);
		packet = ByteUtils.append(packet, messageBytes);

		return PacketBuilder.buildSmsFrame("", packet);
	}

	/**
	 * 获取短消息实例
	 */
	public OutboxMessage buildRecord(int messageType,long phoneNumber, String message, double latitude, double longitude, int heading,
			int speed, int altitude) {
		
		// Builds a record whose payload carries a one-byte text length, the GB2312 text and a
		// location frame with packet number 0x01, then a checksum, all wrapped by buildIdPacket
		// under the recipient's number.
		OutboxMessage record = new OutboxMessage(
				messageType == 0 ? "" : "",String.valueOf(phoneNumber),
						message,  messageType);
		byte[] packet = {};
		
		if(messageType == 1){
			packet = ByteUtils.append(packet, new byte[]{});
		}else{
			packet = ByteUtils.append(packet, new byte[]{});
		}
		
		// If GB2312 encoding fails, data stays empty, so the length byte is 0 and no text is sent.
		byte[] data = {};
		try {
			data = message.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		}
		// Only one byte is kept, so text longer than 255 bytes wraps; for example 300 bytes gives
		// 44.
		byte[] packetLength = {(byte) data.length};
		
		packet = ByteUtils.append(packet, packetLength);
		packet = ByteUtils.append(packet, data);

		byte[] location = PacketBuilder.buildLocationFrame(0x01,latitude, longitude, heading, speed, altitude);

		packet = PacketBuilder.appendChecksum(ByteUtils.append(packet, location));

		record.payload = buildIdPacket(phoneNumber, ByteUtils.append(new byte[]{}, packet));
	
		record.latitude = latitude;
		record.longitude = longitude;
		
		return record;
	}
	

	/**
	 * Reads, increments and persists the shared counter, returning the new value; a missing file
	 * yields 1.
	 */
	public int nextMessageNumber(){
		int messageNumber = (hasFile(messageNumberKey))? readCounter(messageNumberKey): 0;
		messageNumber ++;
		writeCounter(messageNumberKey, messageNumber);
		
		return messageNumber;
	}
	
	/**
	 * 构造queryaccount查询包
	 */
	public byte[] buildQueryAccount() {
		// "queryaccount" is encoded with the platform default charset as an addressed frame of
		// type 0x0B.
		byte[] data = PacketBuilder.buildAddressedFrame(nextMessageNumber(), (byte)0x0B, "", "queryaccount".getBytes());	
		long phoneNumber = 18888888888l;
		// The fixed number still goes through the contact-type lookup in buildWrappedPacket.
		byte[] packet = buildWrappedPacket(phoneNumber, data);

		return packet;
	}
	
	/**
	 * Header: a two-byte counter value, four fixed bytes including packetId, and a six-byte phone
	 * number. These are followed by local-time date and time, the same scaled position, speed,
	 * signed heading and altitude as buildTimePacket, but with no checksum.
	 */
	public byte[] buildStatusPacket(int packetId, long phoneNumber, double latitude,
			double longitude, float speed, float heading, float altitude) {
		byte[] packet = {};
		packet = ByteUtils.append(packet, new byte[]{});
		int messageNumber = (hasFile(messageNumberKey))? readCounter(messageNumberKey): 0;
		messageNumber ++;
		writeCounter(messageNumberKey, messageNumber);
		byte[] header = {};
		header = ByteUtils.append(header, ByteUtils.longToBytes(messageNumber, 2));
		header = ByteUtils.append(header, new byte[]{(byte) 0xC3, (byte)packetId, (byte)0x00, (byte)0x56});
		header = ByteUtils.append(header, ByteUtils.longToBytes(phoneNumber, 6));
        
        packet = ByteUtils.append(packet, header);

        // Calendar.getInstance uses the default time zone, so these fields are local time, unlike
        // the GMT fields in buildTimePacket.
        Calendar cal = Calendar.getInstance();
		byte[] headerTime = {(byte)(cal.get(Calendar.YEAR)-2000), (byte)(cal.get(Calendar.MONTH)+1),
				(byte)cal.get(Calendar.DATE)};
		byte[] dataTime = {(byte)cal.get(Calendar.HOUR_OF_DAY), (byte)cal.get(Calendar.MINUTE),
				(byte)cal.get(Calendar.SECOND)};
		
		byte[] latitudes = ByteUtils.longToBytes((int) (latitude * 1000000), 4);
		byte[] longitudes = ByteUtils.longToBytes((int) (longitude * 1000000), 4);

		byte[] locations = {};
		locations = ByteUtils.append(locations, headerTime);
		locations = ByteUtils.append(locations, dataTime);
		locations = ByteUtils.append(locations, latitudes);
		locations = ByteUtils.append(locations, longitudes);
		locations = ByteUtils.append(locations, ByteUtils.longToBytes((int) (speed), 2));
	
		byte[] headings = ByteUtils.longToBytes((int) (Math.abs(heading)), 2);
		
		if (heading < 0) {
			headings[0] = (byte) (headings[0] | 128);
		}
		     
		locations = ByteUtils.append(locations, headings);
		locations = ByteUtils.append(locations, ByteUtils.longToBytes((long) (altitude), 2));
		packet = ByteUtils.append(packet, locations);
		packet = buildWrappedPacket(18888888888l, packet);
		
		return packet;
	}
	
    /**
     * The choice matches route's: with txmsMode 2 and permission, the config format is used with
     * packet number fixed at 1 and the packetNumber argument is not used.
     */
    public byte[] buildSelectedPacket(int packetNumber, int address, double latitude, double longitude,
                                      float speed, float heading, float altitude){
    	if(CtcService.deviceStatus.txmsMode == 2){
    		if(PermissionUtil2.hasPermission(context)){
    			return buildConfigPacket(1,address, latitude, longitude, (int)speed, (int)heading, (int)altitude);
    		}else{
    			return buildTimePacket(packetNumber, address, latitude, longitude, speed, heading, altitude);
    		}
    	}else{
        	return buildTimePacket(packetNumber, address, latitude, longitude, speed, heading, altitude);
    	}
    }

	public OutboxMessage createRecordFor(final long recipientId, final String messageText, int messageType) {
		return createRecord(recipientId, messageText , messageType);
	}

	/**
	 * 将号码转换为CTC协议包
	 * @param to 号码
	 * @param type 类型
	 */
	public byte[] buildAddressedPacket(String to, int type) {
		// Numbers accepted by isValidNumber go to buildNumericPacket. Otherwise the body holds the
		// next counter value, the two-byte type and the six-byte value of to. Long.parseLong
		// throws NumberFormatException if to is not a decimal long.
		if(ContactsHelper.isValidNumber(to)){
			return buildNumericPacket(to, type);
		}else{
			int messageNumber = nextMessageNumber();
			byte[] body = {};
			body = ByteUtils.append(body, ByteUtils.longToBytes(messageNumber, 2));			
			body = ByteUtils.append(body, new byte[]{});
			body = ByteUtils.append(body, ByteUtils.longToBytes(type, 2));
			body = ByteUtils.append(body, new byte[]{});
			body = ByteUtils.append(body, ByteUtils.longToBytes(Long.parseLong(to), 6));
			return buildWrappedPacket(18888888888l, body);
		}
		
	}

	/**
	 * 根据号码和类型生成协议包
	 * @param to 号码
	 * @param type 类型
	 */
	public byte[] buildNumericPacket(String to, int type) {
		// The body is the two-byte type plus a checksum over those two bytes, addressed by to.
		// Long.valueOf throws NumberFormatException for input that is not numeric.
		byte[] body = {};
		body = ByteUtils.append(body, ByteUtils.longToBytes(type, 2));
		body = ByteUtils.append(body, new byte[] { ByteUtils.checksum(body)});
		body = ByteUtils.append(new byte[] {}, body);
		return buildIdPacket(Long.valueOf(to).longValue(), body);
	}
	
	public String decodeText(int maxLength) {
		byte[] data = {};
		
		try {
			return new String(data, "gb2312");
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		return "";
	}

	/**
	 * Scans the app's private file list, ignoring case.
	 */
	public boolean hasFile(String fileName) {
		String[] fileNames = context.fileList();
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].equalsIgnoreCase(fileName))
				return true;
		}
		return false;
	}
	
	/**
	 * The file is overwritten in private mode with the counter as three bytes; open or write
	 * failures are only printed.
	 */
	public void writeCounter(String fileName, int counter){
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(ByteUtils.longToBytes(counter, 3));
			fos.close();
		} catch (FileNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if(fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
		}
	}
	
	public int readCounter(String fileName) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);		
			// available() sizes the buffer to the whole small file, which is then converted by
			// ByteUtils.bytesToIntBE.
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
		
			return ByteUtils.bytesToIntBE(buffer);
		} catch (FileNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
		}
		
		// Returned for a missing or unreadable file; callers add one to it, so numbering restarts
		// at 0.
		return -1;
	}

	
	@Override
	public void run() {
		// Each pump blocks or returns according to transport.read, and the loop ends only after
		// stop clears running.
		while (running)	
			pump();
		
	}
	
	/**
	 * Handles the complete unit at the start of the buffer and then calls itself on what is left.
	 * It returns early whenever data is incomplete, leaving the bytes for the next pump.
	 */
	protected void processBuffer(){		
		// Everything before the first '$' is dropped, or the whole buffer if there is none, which
		// then leaves fewer than 7 bytes and returns.
		if(buffer[0] != (byte) 0x24){
            int firstDollar = indexOfDollar();
            if(firstDollar == -1){
                firstDollar = bufferCount;
            }
			//去除错误数据
			byte[] subPackage = Arrays.copyOfRange(buffer, 0, firstDollar);
			if(MainActivity.active) {
				AppLog.logDebug("丢弃的数据包：%s\n%s", HexUtil.toHexString(subPackage), new String(subPackage));            
			}
			Crashlytics.log("" + HexUtil.toHexString(subPackage));
			discardBytes(subPackage);
		}
		
		// At least 7 bytes are needed before the six-character category and the length bytes can
		// be read.
		if(bufferCount < 7){
			return;
		}
		
		byte[] subPackage = {};
		
		String category = new String(Arrays.copyOfRange(buffer, 0, 6));
		ProtocolHandler.SentenceProcessor processor;
		// Listed sentences run to their CR LF and all go to the "GPSXX" processor.
		if(	category.equalsIgnoreCase("") || 
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("$GNGGA") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("$GNGSA") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("") ||
			category.equalsIgnoreCase("")
			){
			
			int lineEnd = indexOfLineEnd();
			if(lineEnd == -1){
				// 断包，数据还未到完整数据
				return;
			}
			subPackage = Arrays.copyOfRange(buffer, 0, lineEnd);
			processor = processors.get("GPSXX");			
		}else if (ProtocolHandler.isConfigSentence(category)){
			// Config records carry their total length in bytes 6-7; a value of zero or above
			// capacity is treated as corrupt.
			int packetSize = ByteUtils.bytesToIntBE(new byte[]{buffer[6],buffer[7]});
			if(packetSize <= 0 || packetSize > bufferCapacity){
				// Turning the leading '$' into '#' makes the next pass drop these bytes up to the
				// next '$', so a corrupt record does not block the buffer.
				buffer[0] = (byte) 0x23;
				return;
			}
			// The whole record, length bytes included, must be buffered before it is cut out.
			if(bufferCount < packetSize)
				//断包，数据未接收到完整长度
				return;
			subPackage = Arrays.copyOfRange(buffer, 0, packetSize);
			processor = processors.get("processor_bdbox");
			
		} else if(ProtocolHandler.isBdSentence(category)){
			// These sentences also end at CR LF and go to the "processor_21" processor.
			int lineEnd = indexOfLineEnd();
			if(lineEnd == -1){
			//断包， 数据未接收到完整长度
				return;
			}
			
			subPackage = Arrays.copyOfRange(buffer, 0, lineEnd);
			processor = processors.get("processor_21");	
		}else if(buffer[5] <= 'Z' && buffer[5] >= 'A'){ // 第6个字符为大写字母时视为不能识别的协议
			buffer[0] = (byte) 0x23;// 将帧头改为#
			String message = "不能识别的协议："+category;
			Crashlytics.log(message);
			AppLog.logBytes(message, subPackage);
			return;
		} else {
			// Other records carry their length in bytes 5-6. For example, if neither
			// ProtocolHandler test matches, "$ABCD" followed by 0x00 0x20 is a 32-byte record
			// keyed "$ABCD", and it waits until 32 bytes are buffered.
			int packetSize = ByteUtils.bytesToIntBE(new byte[]{buffer[5],buffer[6]});
			if(packetSize <= 0 || packetSize > bufferCapacity){
				buffer[0] = (byte) 0x23;
				return;
			}
			if(bufferCount < packetSize)
				//断包，数据未接收到完整长度
				return;
			subPackage = Arrays.copyOfRange(buffer, 0, packetSize);

			category = new String(Arrays.copyOfRange(subPackage, 0, 5));
			processor = processors.get(category);
		}

		// The status callback runs before the processor lookup is checked, so it fires even when
		// the category has no processor.
		updateStatus(category);
		if (processor == null) {
			// With no processor the bytes are not discarded here; the '#' mark makes the next pass
			// drop them.
			buffer[0] = (byte) 0x23;
			return;
		}
		String packetHex = HexUtil.toHexString(subPackage);
		// 相同的数据包60秒内只处理一次
		boolean valid = true;
		// A throttled packet with the same hex bytes within 60 seconds is skipped. For example,
		// packets at 0 s and 61 s are processed but one at 30 s is not. Skips do not refresh the
		// stored time.
		if(isThrottled(category)){
			long now = System.currentTimeMillis();
			Long time = recentCache.get(packetHex);
			if(time == null){
				recentCache.put(packetHex, now);
			}else{
				if(now - time > 60*1000){
					recentCache.put(packetHex, now);
					valid = true;
				}else{
					valid = false;
				}
				
			}
		}
		if(valid)
			processor.process(subPackage);
		// Skipped duplicates are still discarded and logged, so they never stall the buffer.
		discardBytes(subPackage);
		AppLog.logBytes(category + ": ", subPackage);
		try {
			AppLog.logDebug("", new String(subPackage, "gb2312"));
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		}
		// Recursion handles several units received in one read; each call either consumes a unit
		// or returns.
		if(bufferCount > 0){
			processBuffer();
		}		
	}
	private boolean isThrottled(String category) {
		return category.equals("") || category.equals("");
	}

	/**
	 * The off check runs first, so a category that passes it never reaches the on check.
	 */
	private void updateStatus(String category) {
		if (category.equals("") || category.equals("")) {
			callback.sendStateOff();
		} else if (isThrottled(category)) {
			callback.sendStateOn();
		}
	}	
}
