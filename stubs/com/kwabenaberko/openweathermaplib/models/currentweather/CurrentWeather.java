// Stands in for the OpenWeatherMap client library's current-weather model
// (com.kwabenaberko.openweathermaplib): only the parts the app reads.
package com.kwabenaberko.openweathermaplib.models.currentweather;

import java.util.List;

public class CurrentWeather {
    private final Main main;
    private final List<Weather> weather;

    public CurrentWeather(Main main, List<Weather> weather) {
        this.main = main;
        this.weather = weather;
    }

    /** The "main" object of the answer. */
    public Main getMain() {
        return main;
    }

    /** The "weather" array of the answer, in its order. */
    public List<Weather> getWeather() {
        return weather;
    }
}
