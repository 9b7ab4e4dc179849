package com.ctc.apps.util;

/**
 * A terminal firmware image and the address, checksum and CRC16 fields of its transfer frames.
 */
public class ChipCodec {
	private final byte[] image;

	public ChipCodec(byte[] image) {
		this.image = image;
	}

	public byte[] loadFirmware() {
		return image;
	}

	public int firmwareSize() {
		return image.length;
	}

	public byte[] addressBytes(int address) {
		return new byte[] { (byte) (address >> 24), (byte) (address >> 16), (byte) (address >> 8), (byte) address };
	}

	/**
	 * The byte sum of the image as four big-endian bytes.
	 */
	public byte[] firmwareChecksum() {
		int sum = 0;
		for (byte b : image) {
			sum += b & 0xFF;
		}
		return addressBytes(sum);
	}

	/**
	 * CRC-16/MODBUS of the data, high byte first.
	 */
	public byte[] crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return new byte[] { (byte) (crc >> 8), (byte) crc };
	}
}
