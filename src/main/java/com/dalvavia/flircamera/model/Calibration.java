/*
 * Holds one stored calibration: the R and O integers, a date that alone decides validity, and four
 * temperatures that use Float.MIN_VALUE to mean not set.
 */
package com.dalvavia.flircamera.model;

public class Calibration {
    public static final float LOW_REF = 273.15F;
    public static final float HIGH_REF = 343.15F;

    public int R;
    public int O;

    public long date;

    /**
     * Float.MIN_VALUE is the smallest positive float, used as a not-set marker that
     * CalibrationState compares by equality.
     */
    public float LowTemp = Float.MIN_VALUE;
    public float HighTemp = Float.MIN_VALUE;

    public float ReadLow = Float.MIN_VALUE;
    public float ReadHigh = Float.MIN_VALUE;

    public boolean isValid() {
        return date > 0;
    }

    /**
     * An unparsable or null-free bad field keeps its default, 0 for date, R and O and the marker
     * for floats, so a bad date leaves isValid false; lowTemp and highTemp fill ReadLow and
     * ReadHigh, not LowTemp and HighTemp.
     */
    public static Calibration fromStrings(String dateString, String rangeString, String offsetString, String lowTemp, String highTemp) {
        Calibration calibration = new Calibration();

        try {
            calibration.date = Long.parseLong(dateString);
        } catch (NumberFormatException e) {
            // assume invalid.
        }

        try {
            calibration.R = Integer.parseInt(rangeString);
        } catch (NumberFormatException e) {
            // assume invalid.
        }

        try {
            calibration.O = Integer.parseInt(offsetString);
        } catch (NumberFormatException e) {
            // assume invalid.
        }

        try {
            calibration.ReadLow = Float.parseFloat(lowTemp);
        } catch (NumberFormatException e) {
            // assume invalid.
        }

        try {
            calibration.ReadHigh = Float.parseFloat(highTemp);
        } catch (NumberFormatException e) {
            // assume invalid.
        }

        return calibration;
    }
}
