/*
 * Feeds frames from a TerminalStandIn through the link and checks what the protocol handler leaves
 * in the service's static state. $ICXX frames set card level, message length and locate interval.
 * Beam sentences and status frames set beams and battery. Bad or split input is checked too, as
 * are the receive requests the app sends back. setUp links a fresh terminal before each test. The
 * track test instead calls the $TXXX processor directly, with a handler that records the messages
 * it is sent.
 */
package com.ctc.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.model.DeviceStatus;
import com.ctc.apps.service.CtcService;
import com.ctc.host.TerminalStandIn;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The terminal's frames as the link reads them: card, status, beams and the byte stream. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerTest {
	private TerminalStandIn terminal;

	@Before
	public void setUp() {
		Host.prepare();
		terminal = Host.linkTerminal();
	}

	@Test
	public void cardLevelAndEncryptionGiveTheMessageLength() {
		int[][] cases = { // level byte, encrypted, frequency -> level, bytes, locate seconds
				{0, 0, 60, 1, 13, 60}, {2, 1, 30, 3, 72, 30}, {4, 0, 9999, 5, 0, 0}};
		for (int[] c : cases) {
			// The frequency is written big-endian into two bytes, followed by the level and
			// encryption bytes.
			terminal.push(terminal.binary("$ICXX", new byte[] {0, 0, 0, 0, 1, (byte) (c[2] >> 8), (byte) c[2],
					(byte) c[0], (byte) c[1], 0, 0}));
			Host.runFor(200);
			DeviceStatus status = CtcService.deviceStatus;
			assertEquals(c[3], status.icLevel);
			assertEquals(c[4], status.icLength);
			assertEquals(c[5], status.locateSeconds);
			// The service's locate interval follows the card's frequency too, not only the status
			// field.
			assertEquals(c[5], CtcService.locateInterval);
		}
	}

	@Test
	public void statusBeamsAndTheFirstLockRequest() {
		// Linking the terminal already brings one receive request.
		assertEquals(1, receiveRequests());
		terminal.push(TerminalStandIn.sentence("BDBSI,01,00,1,1,1,1,1,1,2,2,2,2"));
		terminal.beams = new int[10];
		terminal.pushStatus();
		Host.runFor(300);
		DeviceStatus status = CtcService.deviceStatus;
		// After the sentence and an all-zero status, beams 1 to 6 read 0 while 7 to 10 keep the
		// sentence's 2; battery 80 comes with the status.
		assertEquals(0, status.beam1);
		assertEquals(0, status.beam6);
		assertEquals(2, status.beam7);
		assertEquals(2, status.beam10);
		assertEquals(80, status.batteryLevel);

		terminal.push(TerminalStandIn.sentence("BDBSI,01,00,0,0,0,0,0,0,0,0,0,0"));
		terminal.pushStatus();
		Host.runFor(300);
		// With no beam above zero, no further request is sent.
		assertEquals(1, receiveRequests());
		terminal.beams = new int[] {0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
		// With the last locate time cleared and beam 2 at level 3, the next status brings a second
		// request.
		CtcService.lastLocateTime = 0;
		terminal.pushStatus();
		Host.runFor(300);
		assertEquals(3, CtcService.maxSignalLevel());
		assertEquals(2, receiveRequests());
	}

	@Test
	public void sentenceWithAWrongChecksumIsDropped() {
		byte[] wrong = TerminalStandIn.sentence("BDBSI,01,00,1,1,1,1,1,1,1,1,1,1");
		// Flipping the lowest bit of a byte near the end makes the checksum fail.
		wrong[wrong.length - 3] ^= 1;
		terminal.push(wrong);
		Host.runFor(300);
		// Beam 1 keeps 4 and beam 7 keeps 0, the values from before, so nothing in the sentence
		// was applied.
		assertEquals(4, CtcService.deviceStatus.beam1);
		assertEquals(0, CtcService.deviceStatus.beam7);
	}

	@Test
	public void framesSplitAndJoinedInTheStreamAreEachRead() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] noise = {0x11, 0x22};
		byte[] beams = TerminalStandIn.sentence("BDBSI,01,00,2,2,2,2,2,2,2,2,2,1");
		byte[] cpu = terminal.binary("$CPUV", "V9".getBytes());
		stream.write(noise, 0, noise.length);
		stream.write(beams, 0, beams.length);
		stream.write(cpu, 0, cpu.length);
		// Two noise bytes, a sentence and a binary frame come in one push, and both frames must be
		// found past the noise.
		terminal.push(stream.toByteArray());
		Host.runFor(300);
		assertEquals(1, CtcService.deviceStatus.beam10);
		assertEquals("V9", CtcService.deviceStatus.cpuVersion);
		// Beam 1 no longer holds the earlier 4, so the sentence's values took its place.
		assertFalse(CtcService.deviceStatus.beam1 == 4);
	}

	@Test
	public void trackPointListKeepsEveryPoint() {
		List<Message> read = new ArrayList<>();
		// Overriding sendMessageAtTime captures each message instead of queuing it, so read holds
		// them in the order sent.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return read.add(msg);
			}
		};
		// A4 F1 and two points of four base-100 digits each, in a message from 212887.
		byte[] content = {(byte) 0xA4, (byte) 0xF1, 116, 39, 12, 34, 39, 90, 74, 56, 117, 0, 0, 0, 40, 0, 0, 0};
		// Eight header bytes, then the content, then one last byte left at zero.
		byte[] payload = new byte[9 + content.length];
		// The last header byte is the content length times eight, 144 for these 18 bytes.
		System.arraycopy(new byte[] {0x60, 0x03, 0x3F, (byte) 0x97, 8, 0, 0, (byte) (content.length * 8)}, 0, payload, 0, 8);
		System.arraycopy(content, 0, payload, 8, content.length);
		ProtocolHandler.getInstance(RuntimeEnvironment.getApplication()).buildSentenceProcessors(handler)
				.get("$TXXX").process(terminal.binary("$TXXX", payload));
		assertEquals("Navi", read.get(0).getData().getString("field"));
		List<?> points = (List<?>) read.get(0).getData().getSerializable("NaviPoints");
		assertEquals(2, points.size());
		// The second point is read with longitude 117.0, so the list keeps both points rather than
		// only the first.
		assertEquals(117.0, ((GeoPoint) points.get(1)).longitude, 1e-6);
	}

	/** Frames the app sent to the receive-request address 212887. */
	private int receiveRequests() {
		int count = 0;
		for (byte[] frame : terminal.frames()) {
			// A receive request is a binary frame, not starting with '$', nine bytes long, with
			// the address bytes at offsets 5 to 7.
			if (frame[0] != '$' && frame.length == 9
					&& Arrays.equals(Arrays.copyOfRange(frame, 5, 8), new byte[] {0x03, 0x3F, (byte) 0x97})) {
				count++;
			}
		}
		return count;
	}
}
