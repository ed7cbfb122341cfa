/*
 * Converts temperatures between Kelvin and the other units and formats Kelvin readings for display
 * with limit markers. Kelvin is the base unit: every conversion starts from or returns Kelvin.
 */
package com.dalvavia.flircamera.model;

import com.dalvavia.flircamera.Util;

import java.security.InvalidParameterException;

public class TemperatureUnit {
	public enum Units {
		Kelvin,
		Celsius,
		Fahrenheit
	}

	/**
	 * Example: 300 K in Celsius is 26.85, which is then rounded by Util to the given number of
	 * decimals.
	 */
	public static double fromKelvin(float value, Units units, int decimals) {
		return Util.roundToNumberOfDecimals(fromKelvin(value, units), decimals);
	}

	public static float fromKelvin(float value, Units units) {
		switch (units) {
		case Celsius:
			return value - 273.15F;
		case Fahrenheit:
			// Example: 300 K gives 300 * 9 / 5 - 459.67 = 80.33 °F.
			return value * 9.0F / 5.0F - 459.67F;
		case Kelvin:
			return value;
		default:
			throw new InvalidParameterException(units + " is not supported.");
		}
	}

	public static float toKelvin(float value, Units units) {
		switch (units) {
			case Celsius:
				return value + 273.15F;
			case Fahrenheit:
				// Inverse of fromKelvin: 80.33 °F gives (80.33 + 459.67) * 5 / 9 = 300 K.
				return (value + 459.67F) * 5.0F / 9.0F;
			case Kelvin:
				return value;
			default:
				throw new InvalidParameterException(units + " is not supported.");
		}
	}

	public static String getAsString(Units units) {
		switch (units) {
		case Celsius:
			return "\u00B0C";
		case Fahrenheit:
			return "\u00B0F";
		case Kelvin:
			return "\u00B0K";
		default:
			throw new InvalidParameterException(units + " is not supported.");
		}
	}

    /**
     * temp, lowTemp and highTemp are all Kelvin. NaN shows as "-" plus the unit, and the limit
     * checks come before the decimal rule, so "< " or "> " with the rounded bound wins. 380 K in
     * Celsius is 106.85 and shows as "107°C"; 300 K shows 26.85 rounded to one decimal.
     */
    public static String getTemperatureAsString(float temp, Units units, float lowTemp, float highTemp) {
        if(Float.isNaN(temp))
            return "-" + getAsString(units);

        if(temp <= lowTemp) {
            return "< " + Math.round(Util.roundToNumberOfDecimals(TemperatureUnit.fromKelvin(lowTemp, units), 1)) + getAsString(units);
        } else if(temp >= highTemp) {
            return "> " + Math.round(Util.roundToNumberOfDecimals(TemperatureUnit.fromKelvin(highTemp, units), 1)) + getAsString(units);
        } else if(temp >= 373.15 || temp <= 173.15) { // No decimals at or beyond +/-100 degrees Celsius
            return Math.round(fromKelvin(temp, units)) + getAsString(units);
        } else {
            return Util.roundToNumberOfDecimals(fromKelvin(temp, units), 1) + getAsString(units);
        }
    }
}
