// Stands in for the OpenWeatherMap client library's "weather" model
// (com.kwabenaberko.openweathermaplib): only the condition id the app reads.
package com.kwabenaberko.openweathermaplib.models.currentweather;

public class Weather {
    private final int id;

    public Weather(int id) {
        this.id = id;
    }

    /** Condition id, e.g. 800 for a clear sky. */
    public int getId() {
        return id;
    }
}
