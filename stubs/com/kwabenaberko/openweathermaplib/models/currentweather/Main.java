// Stands in for the OpenWeatherMap client library's "main" model
// (com.kwabenaberko.openweathermaplib): only the temperature the app reads.
package com.kwabenaberko.openweathermaplib.models.currentweather;

public class Main {
    private final double temp;

    public Main(double temp) {
        this.temp = temp;
    }

    /** Temperature in the units requested. */
    public double getTemp() {
        return temp;
    }
}
