/*
 * Converts coordinates between GPS and Baidu map coordinates through the Baidu SDK converter, and
 * handles degree values as decimals or as degrees, minutes and seconds. The reverse direction is
 * estimated by converting once forward and mirroring the offset.
 */
package com.ctc.apps.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.Locale;

public class CoordinateUtil {

    /**
     * 经纬度偏移转换-百度专用坐标版本
     *
     * @param sourceLatLng CoordinateConverter.CoordType.GPS converted LatLng to BAIDU
     *                     <p/>
     * @return BAIDU converted LatLng
     */
    public static LatLng convertFromGps(LatLng sourceLatLng) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }

    /**
     * Assumes the offset at the given point is close to the offset at the true point: result = p −
     * (convert(p) − p); e.g. lng 116.400 converting to 116.406 gives 116.394.
     */
    public static LatLng reverseConvert(LatLng latLng) {
        double lng = latLng.longitude;
        double lat = latLng.latitude;
        LatLng latLng2 = CoordinateUtil.convertFromGps(latLng);
        double convertedLng = latLng2.longitude;
        double convertedLat = latLng2.latitude;

        double newLng = 2 * lng - convertedLng;
        double newLat = 2 * lat - convertedLat;

        LatLng fakeLngLat = new LatLng(newLat,newLng);


        return fakeLngLat;
    }

    /**
     * x is longitude and y latitude in Baidu coordinates; the result is the estimated GPS [lng,
     * lat].
     */
    public static double[] toLngLatArray(double x,double y){
        double[] ret = new double[2];
        LatLng  original = new LatLng(y,x);

        original = CoordinateUtil.reverseConvert(original);
        double lng = original.longitude;
        double lat = original.latitude;
        ret[0] = lng;
        ret[1] = lat;
        return ret;
    }

    public static String formatDms(double decimal) {

        // floor assumes a non-negative value; e.g. 116.5 gives d 116 and m2 30.0, formatted as
        // "116°30′0.00″".
        int d = (int) Math.floor(decimal);

        double m2 = (decimal - d) * 60;
        int m = (int) Math.floor(m2);
        // Seconds are rounded to the shown hundredths first, so 59.999 carries into the minute.
        double s2 = Math.round((m2 - m) * 6000) / 100.0;
        if (s2 >= 60) {
            s2 -= 60;
            m++;
        }
        if (m >= 60) {
            m -= 60;
            d++;
        }
        // Degrees are zero-padded to three digits and minutes space-padded to two; the default
        // locale may print a comma in the seconds.
        String s = String.format(Locale.getDefault(), "%03d°%2d′%.2f″", d, m, s2);
        return s;
    }

    public static double dmsToDecimal(double degrees, double minutes, double seconds) {
        double v = degrees;
        // E.g. 116°30′36″ gives 116 + 0.5 + 0.01 = 116.51.
        v += minutes / 60.0 + seconds / 3600.0;
        return v;
    }
}
