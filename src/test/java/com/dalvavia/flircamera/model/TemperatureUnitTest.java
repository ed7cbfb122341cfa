/*
 * Checks the Kelvin conversions of TemperatureUnit and its reading formatter, including rounding
 * to a given number of decimals and the texts for NaN and out-of-range values.
 */
package com.dalvavia.flircamera.model;

import static org.junit.Assert.assertEquals;

import com.dalvavia.flircamera.model.TemperatureUnit.Units;

import org.junit.Test;

public class TemperatureUnitTest {

    @Test
    public void convertsBetweenKelvinAndEachUnit() {
        // 300 K minus 273.15 gives 26.85 °C, and 26.85 × 9/5 + 32 gives 80.33 °F.
        assertEquals(26.85f, TemperatureUnit.fromKelvin(300f, Units.Celsius), 0.001f);
        assertEquals(80.33f, TemperatureUnit.fromKelvin(300f, Units.Fahrenheit), 0.001f);
        assertEquals(300f, TemperatureUnit.toKelvin(80.33f, Units.Fahrenheit), 0.001f);
        assertEquals(263.15f, TemperatureUnit.toKelvin(-10f, Units.Celsius), 0.001f);
        assertEquals(300f, TemperatureUnit.toKelvin(300f, Units.Kelvin), 0f);
        // The three-argument form rounds, so 26.85 to one decimal becomes 26.9.
        assertEquals(26.9, TemperatureUnit.fromKelvin(300f, Units.Celsius, 1), 0.0001);
    }

    @Test
    public void formatsReadingsWithLimitsAndDecimals() {
        // The limits are 233.15 K and 423.15 K, that is -40 °C and 150 °C. NaN prints only a dash
        // and the unit.
        assertEquals("-\u00B0C", TemperatureUnit.getTemperatureAsString(Float.NaN, Units.Celsius, 233.15f, 423.15f));
        assertEquals("< -40\u00B0C", TemperatureUnit.getTemperatureAsString(200f, Units.Celsius, 233.15f, 423.15f));
        assertEquals("> 150\u00B0C", TemperatureUnit.getTemperatureAsString(500f, Units.Celsius, 233.15f, 423.15f));
        // 380 K is 106.85 °C and prints rounded with no decimals, while the 300 K reading below
        // keeps one decimal.
        assertEquals("107\u00B0C", TemperatureUnit.getTemperatureAsString(380f, Units.Celsius, 233.15f, 423.15f));
        assertEquals("26.9\u00B0C", TemperatureUnit.getTemperatureAsString(300f, Units.Celsius, 233.15f, 423.15f));
        assertEquals("80.3\u00B0F", TemperatureUnit.getTemperatureAsString(300f, Units.Fahrenheit, 233.15f, 423.15f));
    }
}
