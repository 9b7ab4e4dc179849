package com.ctc.apps.model;

import java.io.Serializable;

/**
 * The terminal's state as its frames report it: card, versions, status, beam levels and the
 * settings it echoes. The parser fills one instance per frame and the service copies the values
 * into its own.
 */
public class DeviceStatus implements Serializable {
	/** Communication mode: Beidou only. */
	public static final int TXMS_BEIDOU = 0;
	/** Preset text types in the settings echo: SOS text and safety report text. */
	public static final int KY_SOS = 1;
	public static final int KY_SAFE = 2;

	// $ICXX: card
	public int icAddress;
	public int icType;
	public String icEncrypted;
	public String icFeature;
	public int locateSeconds;
	public int icLevel;
	public int icLength;
	// $IDSC: number segments of the card
	public int numberSegmentCount;
	public int[] numberStarts;
	public int[] numberEnds;
	// $ZTXX
	public int bdStatus;
	public int gprsStatus;
	public int bdReady;
	// $BBXX, $CPUV
	public String versionBd;
	public String versionMcu;
	public String versionMachine;
	public String cpuVersion;
	// $ZJXX
	public String icStatus;
	public String hardwareStatus;
	public int batteryLevel;
	public String inboundStatus;
	public String suppressionStatus;
	public int hzData;
	// beam levels 0-4 ($ZJXX beams 1-6, $BDBSI beams 1-10)
	public int beam1;
	public int beam2;
	public int beam3;
	public int beam4;
	public int beam5;
	public int beam6;
	public int beam7;
	public int beam8;
	public int beam9;
	public int beam10;
	public int beam11;
	public int lockStatus;
	public int signalStatus;
	public String statusMessage;
	// $YHXX settings echo
	public int reportFrequency;
	public int reportAddress;
	public String ip;
	public int port;
	public int commanderId;
	public int txmsMode;
	public String sosContent;
	public String safeContent;
}
