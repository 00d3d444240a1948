package com.calrevel.atomicclock;

public final class UpdateService_ extends UpdateService {

    @Override
    public void onCreate() {
        // Prefs is injected once, before onHandleIntent() reads it.
        init_();
        super.onCreate();
    }

    private void init_() {
        this.Prefs = new Prefs_(this);
    }
}
