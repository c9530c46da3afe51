// Stands in for the OpenWeatherMap client library's helper (com.kwabenaberko.openweathermaplib).
// It makes the current-weather request
//     <base>/data/2.5/weather?lat=..&lon=..&units=..&appid=..
// on a background thread and calls back on the main thread. <base> is the system property
// "openweathermap.base.url", by default "https://api.openweathermap.org".
package com.kwabenaberko.openweathermaplib.implementation;

import android.os.Handler;
import android.os.Looper;

import com.kwabenaberko.openweathermaplib.implementation.callbacks.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather;
import com.kwabenaberko.openweathermaplib.models.currentweather.Main;
import com.kwabenaberko.openweathermaplib.models.currentweather.Weather;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpenWeatherMapHelper {

    private final String apiKey;
    private String units = "standard";

    public OpenWeatherMapHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    /** "standard" (the default), "metric" or "imperial". */
    public void setUnits(String units) {
        this.units = units;
    }

    /** Fetches the current weather at the coordinates; non-200 answers and errors fail. */
    public void getCurrentWeatherByGeoCoordinates(final double latitude, final double longitude,
                                                  final CurrentWeatherCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String queryUnits = units;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CurrentWeather weather = parse(fetch(latitude, longitude, queryUnits));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(weather);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }, "openweathermap").start();
    }

    private String fetch(double latitude, double longitude, String queryUnits) throws IOException {
        String base = System.getProperty("openweathermap.base.url", "https://api.openweathermap.org");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String address = base + "/data/2.5/weather"
                + "?lat=" + BigDecimal.valueOf(latitude).toPlainString()
                + "&lon=" + BigDecimal.valueOf(longitude).toPlainString()
                + "&units=" + URLEncoder.encode(queryUnits, "UTF-8")
                + "&appid=" + URLEncoder.encode(apiKey, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + base);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads only main.temp and the id of each entry in the weather array, and drops every other
     * field of the answer, whereas the library maps the whole answer into its models.
     */
    private static CurrentWeather parse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        Main main = new Main(json.getJSONObject("main").getDouble("temp"));
        JSONArray array = json.getJSONArray("weather");
        List<Weather> weather = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            weather.add(new Weather(array.getJSONObject(i).getInt("id")));
        }
        return new CurrentWeather(main, weather);
    }
}
