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
     * Approximates the inverse of convertFromGps by reflecting the forward offset: result =
     * 2·input − convert(input). Example: if lng 116.400 converts to 116.406, the result is
     * 116.394.
     */
    public static LatLng reverseConvert(LatLng latLng) {
        double l = latLng.longitude;
        double j = latLng.latitude;
        LatLng latLng2 = CoordinateUtil.convertFromGps(latLng);
        double l2 = latLng2.longitude;
        double j2 = latLng2.latitude;

        double nl = 2 * l - l2;
        double nj = 2 * j - j2;

        LatLng fakeLngLat = new LatLng(nj,nl);


        return fakeLngLat;
    }

    /**
     * x is longitude and y is latitude. Returns {lng, lat} after reverseConvert.
     */
    public static double[] toLngLatArray(double x,double y){
        double[] ret = new double[2];
        LatLng  original = new LatLng(y,x);

        original = CoordinateUtil.reverseConvert(original);
        double l = original.longitude;
        double j = original.latitude;
        ret[0] = l;
        ret[1] = j;
        return ret;
    }

    /**
     * Splits decimal degrees into degrees, minutes and seconds. Example: 116.5 gives
     * "116°30′0.00″". Negative input floors downward, so −0.5 gives d=−1, m=30.
     */
    public static String formatDms(double dmsValue) {

        int d = (int) Math.floor(dmsValue);

        double m2 = (dmsValue - d) * 60;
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
        String s = String.format(Locale.getDefault(), "%03d°%2d′%.2f″", d, m, s2);
        return s;
    }

    /**
     * Adds minutes/60 and seconds/3600 to the degrees. Example: (116, 30, 0) gives 116.5.
     */
    public static double dmsToDecimal(double min1, double min2, double min3) {
        double v = min1;
        v += min2 / 60.0 + min3 / 3600.0;
        return v;
    }
}
