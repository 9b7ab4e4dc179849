/*
 * Checks the conversion between decimal degrees and degree-minute-second text, and the round trip
 * between GPS and map coordinates. For example 39°54′25.2″ is 39 + 54/60 + 25.2/3600 = 39.907.
 * Degrees print as three digits, or as two after a minus sign, and minutes are padded with a
 * space.
 */
package com.ctc.apps.util;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateUtilTest {

	@Test
	public void degreesMinutesSecondsBothWays() {
		assertEquals(116.5, CoordinateUtil.dmsToDecimal(116, 30, 0), 1e-12);
		assertEquals(39.907, CoordinateUtil.dmsToDecimal(39, 54, 25.2), 1e-12);
		assertEquals("116°30′0.00″", CoordinateUtil.formatDms(116.5));
		assertEquals("039°54′25.20″", CoordinateUtil.formatDms(39.907));
		assertEquals("-01°30′0.00″", CoordinateUtil.formatDms(-0.5));
	}

	@Test
	public void secondsThatRoundToSixtyCarryIntoTheMinute() {
		// In binary 116.1 sits a hair under 116°6′, so its seconds round to 60.00 and must carry
		// into the minute; for 39.9999999 they carry on from 59′ into the degree.
		assertEquals("116° 6′0.00″", CoordinateUtil.formatDms(116.1));
		assertEquals("039°54′0.00″", CoordinateUtil.formatDms(39.9));
		assertEquals("040° 0′0.00″", CoordinateUtil.formatDms(39.9999999));
	}

	@Test
	public void reverseConversionUndoesTheMapOffset() {
		LatLng gps = new LatLng(39.907, 116.391);
		LatLng map = CoordinateUtil.convertFromGps(gps);
		LatLng back = CoordinateUtil.reverseConvert(map);
		assertEquals(gps.latitude, back.latitude, 1e-4);
		assertEquals(gps.longitude, back.longitude, 1e-4);
		// toLngLatArray gives the same values as reverseConvert, longitude first.
		double[] lngLat = CoordinateUtil.toLngLatArray(map.longitude, map.latitude);
		assertEquals(back.longitude, lngLat[0], 0);
		assertEquals(back.latitude, lngLat[1], 0);
	}
}
