package com.ctc.apps.model;

import java.io.Serializable;

/**
 * Serializable; one satellite of a GSV sentence: its id, elevation, azimuth and signal-to-noise
 * ratio, the last three as floats.
 */
public class SatelliteInfo implements Serializable {
    public String id = "";
    public float elevation;
    public float azimuth;
    public float snr;
}
