package com.calrevel.atomicclock;

import android.os.Bundle;

public final class SettingsActivity_ extends SettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // myPrefs must be injected before super.onCreate() reads it.
        init_();
        super.onCreate(savedInstanceState);
    }

    private void init_() {
        this.myPrefs = new Prefs_(this);
    }
}
