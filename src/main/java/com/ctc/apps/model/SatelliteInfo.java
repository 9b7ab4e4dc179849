package com.ctc.apps.model;

import java.io.Serializable;

/**
 * Serializable; its coordinates are floats, unlike the double fields of GeoPoint.
 */
public class SatelliteInfo implements Serializable {
    public String label = "";
    public float altitude;
    public float longitude;
    public float latitude;
}
