// Stands in for the OpenWeatherMap client library's current-weather callback
// (com.kwabenaberko.openweathermaplib). Both methods run on the main thread.
package com.kwabenaberko.openweathermaplib.implementation.callbacks;

import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather;

public interface CurrentWeatherCallback {
    void onSuccess(CurrentWeather currentWeather);

    void onFailure(Throwable throwable);
}
