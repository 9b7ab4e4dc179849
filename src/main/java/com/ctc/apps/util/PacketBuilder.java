package com.ctc.apps.util;

import com.ctc.apps.service.CtcService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PacketBuilder {

    public static final byte[] SUB_CODE_B0 = { (byte) 0xa4, (byte) 0xb0 };
    public static final byte[] SUB_CODE_B1 = { (byte) 0xa4, (byte) 0xb1 };
    public static final byte[] SUB_CODE_B2 = { (byte) 0xa4, (byte) 0xb2 };
    public static final byte[] SUB_CODE_A1 = { (byte) 0xa4, (byte) 0xa1 };
    public static final byte[] SUB_CODE_A5 = { (byte) 0xa4, (byte) 0xa5 };
    public static final byte[] SUB_CODE_A7 = { (byte) 0xa4, (byte) 0xa7 };
    public static final byte[] SUB_CODE_A8 = { (byte) 0xa4, (byte) 0xa8 };

    private static final byte TRANS_CODE = 0x00;

    /**
     * 构建中文短消息
     * 
     * @param command
     * @param payload
     * @return
     */
    public static byte[] buildSmsFrame(String command, byte[] payload) {
        // The command is encoded as GB2312. If the encoding fails, the frame carries no command and
        // only the header fields.
        byte[] body = new byte[0];
        byte[] commandBytes = {};
        try {
            commandBytes = command.getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        body = ByteUtils.append(body, commandBytes);

        // 构建帧数据头
        int len = 11 + ((payload == null) ? 0 : payload.length);
        // Layout: command, 2-byte length, 3-byte user id, payload, checksum. The length is 11 plus
        // the payload length: 4 payload bytes give 15.
        byte[] header = ByteUtils.append(body, ByteUtils.longToBytes(len, 2));
        header = ByteUtils.append(header, ByteUtils.longToBytes(CtcService.deviceStatus.icAddress, 3));

        if (payload != null)
            header = ByteUtils.append(header, payload);

        return appendChecksum(header);
    }

    /**
     * 计算校验和，并追加到数据末尾
     * 
     * @param body
     * @return
     */
    public static byte[] appendChecksum(byte[] body) {
        // Output is one byte longer than the input. A 10-byte body gives 11 bytes, with the
        // checksum of the 10 in the last slot.
        byte[] data = Arrays.copyOf(body, body.length + 1);
        byte checksum = ByteUtils.checksum(body);
        data[body.length] = checksum;
        return data;
    }

    /**
     * 构建帧数据
     * 
     * @param clientId
     * @param body
     * @return
     */
    public static byte[] buildFrame(int clientId, byte[] body) {
        // Layout: 0xd1, 3-byte client id written by longToBytesReversed, 00 00 01, body, checksum.
        byte[] data = new byte[] { (byte) 0xd1 };
        data = ByteUtils.append(data, ByteUtils.longToBytesReversed(clientId, 3));
        byte[] trans = new byte[] { TRANS_CODE, 0, 1 };
        data = ByteUtils.append(data, trans);
        data = ByteUtils.append(data, body); // append body
        // The checksum covers the lead byte, client id, transfer bytes and body. It is computed
        // before being appended.
        byte checksum = ByteUtils.checksum(data);
        data = ByteUtils.append(data, new byte[] { checksum }); // append checksum
        return data;
    }

    /**
     * 构建带目标地址的数据包
     * 
     * @param messageNumber
     * @param type
     * @param id
     * @param body
     * @return
     */
    public static byte[] buildAddressedFrame(int messageNumber, byte type, String id, byte[] body) {
        // Layout: 0x0f, 2-byte messageNumber, c2, type, 00, 56, 6-byte id, 1-byte body length, body.
        // id must parse as a long or parseLong throws.
        byte[] data = new byte[] { 0x0f };
        data = ByteUtils.append(data, ByteUtils.longToBytes(messageNumber, 2));
        data = ByteUtils.append(data, new byte[] { (byte) 0xc2, type, 0x00, 0x56 });
        data = ByteUtils.append(data, ByteUtils.longToBytes(Long.parseLong(id), 6));
        // Only the low 8 bits of the length are kept, so the body must be at most 255 bytes. 300
        // bytes would be written as 44.
        data = ByteUtils.append(data, new byte[] { (byte) body.length });

        data = ByteUtils.append(data, body); // append body
        return data;
    }

    /**
     * 构建位置数据：模式(1字节) + 年(减2000)、月、日、时、分、秒(各1字节) + 纬度 + 经度
     * + 速度(2字节) + 高度(2字节，BIT15为符号位) + 航向(2字节)
     * 
     * @param mode
     * @param latitude
     * @param longitude
     * @param speed
     * @param altitude
     * @param direction
     * @return
     */
    public static byte[] buildLocationFrame(int mode, double latitude, double longitude, int speed,
            int altitude, int direction) {
        byte[] data = new byte[0];
        data = ByteUtils.append(data, new byte[] { (byte) mode });
        Calendar cal = DateUtil.calendarWithoutOffset();
        // The year is stored as an offset from 2000. The month gets +1 because Calendar.MONTH
        // starts at 0.
        data = ByteUtils.append(data, new byte[] { (byte) (cal.get(Calendar.YEAR) - 2000),
                (byte) (cal.get(Calendar.MONTH) + 1), (byte) (cal.get(Calendar.DAY_OF_MONTH)),
                (byte) (cal.get(Calendar.HOUR_OF_DAY)), (byte) (cal.get(Calendar.MINUTE)),
                (byte) (cal.get(Calendar.SECOND)) });
        data = ByteUtils.append(data, ByteUtils.doubleToBytes(latitude));
        data = ByteUtils.append(data, ByteUtils.doubleToBytes(longitude));
        data = ByteUtils.append(data, ByteUtils.longToBytes(speed, 2));
        // altBytes[0] holds bits 15 to 8. For -120 the magnitude 0x0078 gets bit 15 set, giving 80
        // 78.
        byte[] altBytes = ByteUtils.longToBytes(Math.abs(altitude), 2);
        // BIT 15:正负高度值标志（0为正，1为负）
        // BIT 14~0：高度绝对值
        if (altitude < 0) {
            altBytes[0] = (byte) (altBytes[0] | (0x80));
        } else {
            // Clearing bit 15 keeps a magnitude of 32768 or more from reading as negative. The
            // cost is a truncated value.
            altBytes[0] = (byte) (altBytes[0] & (0x7f));
        }
        data = ByteUtils.append(data, altBytes);
        data = ByteUtils.append(data, ByteUtils.longToBytes(direction, 2));
        return data;
    }

    /**
     * 数据转义：0x1E、0x1A、0x5C 分别替换为 0x5C 加一个字节
     * 
     * @param data
     * @return
     */
    public static byte[] escapeFrame(byte[] data) {
        // Null input returns null. 5C is escaped too, so a literal 5C can never be read as an
        // escape prefix. The output is at most twice the input length.
        byte[] result = null;
        if (data != null) {
            List<Byte> list = new ArrayList<Byte>();
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                if (b == 0x1E) {
                    list.add((byte) 0x5C);
                    list.add((byte) 0x45);
                } else if (b == 0x1A) {
                    list.add((byte) 0x5C);
                    list.add((byte) 0x5A);
                } else if (b == 0x5C) {
                    list.add((byte) 0x5C);
                    list.add((byte) 0x5C);
                } else {
                    list.add(b);
                }
            }
            result = new byte[list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i);
            }
        }
        return result;
    }

}
