/*
 * Computes the great-circle distance in meters between two points given as latitude and longitude
 * in degrees, using the haversine formula on a sphere.
 */
package ltd.hyct.examaia.util.common;

public class LocationUtils {

    /**
     * Earth radius in kilometers, so `s` is in km until the final scaling.
     */
    private static double EARTH_RADIUS = 6378.137;

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds the km value to four decimals, which is 0.1 m resolution, before converting to
        // meters.
        s = Math.round(s * 10000) / 10000.0;
        return s * 1000;
    }

}
