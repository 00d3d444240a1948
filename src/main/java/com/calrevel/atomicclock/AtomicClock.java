/*
 * Shows the current time corrected by a network-measured offset, and lets the user switch to a
 * clock-only view, change orientation and choose 12- or 24-hour format. Each resume runs init,
 * which reads the refresh rate and preferences and resets the clock text. Only while the static
 * started flag is false does init also launch the NTP sync and the date update task; pause and
 * back cancel both tasks by id and clear that flag so the next init starts them again. The sync
 * task reports back through setRefreshActive, setSynced, setOffsetText and updateLastSyncedText,
 * and updateUi puts whatever string it receives on the clock.
 */
package com.calrevel.atomicclock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EActivity(R.layout.activity_atomic_clock)
public class AtomicClock extends AppCompatActivity
{
    private static final String TAG = "AtomicClock";
    /**
     * setFormat rebuilds format and formatLast from hour24 and formatMillis, so change those
     * inputs rather than the pattern strings themselves.
     */
    public String format = "HH:mm:ss";
    public String formatLast = "dd.MM.yyyy HH:mm:ss";
    public String formatMillis = ".SSS";
    public boolean hour24 = true;
    public boolean clockOnly = false;
    /**
     * Derived from the stored slider value by calculateRefreshRate; the initial 50 is replaced on
     * every init.
     */
    public int refreshRate = 50;
    /**
     * Static, so it outlives a single activity instance and stops init from launching a second
     * pair of tasks while the first pair runs.
     */
    static boolean started = false;
    public boolean refreshActive;
    private boolean synced = false;
    @ViewById(R.id.clock)
    static TextView clock;
    /**
     * Kept across configuration changes and rebound to the new activity instance, so a sync
     * started before rotation reports to the current screen.
     */
    @Bean
    @NonConfigurationInstance
    NtpTask ntpTask;
    @Bean
    UpdateDate updateDateTask;
    @ViewById
    static ImageButton settingsButton;
    @ViewById(R.id.offset)
    static TextView viewOffsetText;
    @ViewById
    static ImageButton refresh;
    @ViewById
    static ImageButton orientation;
    @ViewById
    static TextView lastSyncedText;
    @ViewById
    static ProgressBar refreshBar;
    @Pref
    Prefs_ Prefs;

    public boolean isSynced()
    {
        return synced;
    }

    @UiThread
    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }

    @UiThread
    public void updateLastSyncedText()
    {
        // lastSynced is only written after a successful sync, so before the first one the label
        // stays hidden.
        if (Prefs.lastSynced().exists()) {
            final Date sync = new Date(Prefs.lastSynced().get());
            final SimpleDateFormat sdf = new SimpleDateFormat(formatLast);
            lastSyncedText.setText(getString(R.string.lastSync) + " " + sdf.format(sync));
            // Visibility is only forced on outside clock-only mode, so a refreshed label does not
            // reappear over the bare clock.
            if (!clockOnly) {
                lastSyncedText.setVisibility(View.VISIBLE);
            }
        } else {
            lastSyncedText.setVisibility(View.INVISIBLE);
        }
    }

    @UiThread
    public void setRefreshActive(boolean visible)
    {
       // The spinner takes the refresh button's place while a sync runs. setViewState afterwards
       // hides the controls again if clock-only mode is on.
       if(visible){
           refreshActive = true;
           refresh.setVisibility(View.INVISIBLE);
           refreshBar.setVisibility(View.VISIBLE);
       }
       else{
           refreshActive = false;
           refresh.setVisibility(View.VISIBLE);
           refreshBar.setVisibility(View.INVISIBLE);
       }
       setViewState();
    }

    @Click
    void settingsButton()
    {
        final Intent intent = new Intent(this, SettingsActivity_.class);
        startActivity(intent);
    }

    /**
     * changes orientation of the smartphone according to the button
     * sets landscape pref accordingly
     */
    @Click
    void orientation()
    {
        // Stops the running date update before the orientation request; onPause also clears
        // started, so the following init starts it again.
        BackgroundExecutor.cancelAll("updateDate", true);
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { //landscape
            Log.d(TAG,"Changing orientation to portrait on click");
            // Stored so that initPrefs applies the same orientation on the next init.
            Prefs.edit().landscape().put(false).apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            Log.d(TAG,"Changing orientation to landscape on click");
            Prefs.edit().landscape().put(true).apply();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * checks if date is clicked, clockOnly is toggled
     * if true: hides ui elements so the date is only visible element
     */
    @Click
    void clock()
    {
        if(clockOnly)
        {
            clockOnly = false;
            setViewState();
        }
        else
        {
            clockOnly = true;
            setViewState();
        }
    }

    /**
     * sets all ui elements according to clockOnly
     */
    private void setViewState(){
        // Reads clockOnly, refreshActive and whether a sync time exists, so call it again after
        // any of them changes.
        Log.d(TAG, "setting viewstate");
        if(clockOnly)
        {
            settingsButton.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            viewOffsetText.setVisibility(View.INVISIBLE);
            orientation.setVisibility(View.INVISIBLE);
            lastSyncedText.setVisibility(View.INVISIBLE);
        }
        else
        {
            settingsButton.setVisibility(View.VISIBLE);
            // While a sync runs the spinner sits in the refresh button's place, so the button
            // stays hidden.
            if(!refreshActive) {
                refresh.setVisibility(View.VISIBLE);
            }
            orientation.setVisibility(View.VISIBLE);
            viewOffsetText.setVisibility(View.VISIBLE);
            if (Prefs.lastSynced().exists())
            {
                lastSyncedText.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * initialises the preferences with the prefs_ helper
     */
    private void initPrefs(){
        Log.d(TAG, "init prefs start");
        // Each of the three preferences is applied when stored, and otherwise written with a
        // default so later reads find it.
        if (Prefs.showMs().exists()) {
            setMillis(Prefs.showMs().get());
        } else {
            Prefs.edit().showMs().put(false).apply();
        }
        if (Prefs.landscape().exists()) {
            Log.d(TAG, "pref landscape exists");
            // Orientation is only requested when the current request differs from the stored
            // choice; NOSENSOR counts as matching neither, so it is always replaced.
            int now = getRequestedOrientation();
            if(Prefs.landscape().get()){
                if(now == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || now == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
                    Log.d(TAG, "Changing orientation to landscape in init");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            else{
                if(now == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || now == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
                    Log.d(TAG, "Changing orientation to portrait in init");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } else {
            Prefs.edit().landscape().put(false).apply();
        }
        if(Prefs.hours24().exists()){
            if(Prefs.hours24().get()) {
                setFormat(true);
            }
            else{
                setFormat(false);
            }
        }else{
            // On first run 24-hour mode is stored, and the format fields keep their initial
            // 24-hour patterns.
            Prefs.edit().hours24().put(true).apply();
        }
    }

    /**
     * sets format to use for the date conversion
     * hour24 = true: 24 hours
     * else 12 hours
     * @param hour24
     */
    private void setFormat(boolean hour24){
        // Example: hour24 false with millis on gives "hh:mm:ss.SSS", a line break, then "a", which
        // puts the AM/PM marker on a second line.
        this.hour24 = hour24;
        if (hour24) {
            format = "HH:mm:ss" + formatMillis;
            formatLast = "dd.MM.yyyy HH:mm:ss";
        } else {
            format = "hh:mm:ss" + formatMillis + System.getProperty("line.separator") + "a";
            formatLast = "yyyy-MM-dd hh:mm:ss a";
        }
        // The last-sync label is redrawn so it uses the new formatLast.
        updateLastSyncedText();
    }

    @UiThread
    void resetClock()
    {
        clock.setText(R.string.syncing);
    }

    /**
     * sets refreshrate according to user seebar input
     */
    void calculateRefreshRate(){
        int prefRate = Prefs.refreshRate().get();
        // Higher slider values give smaller results: pref 5 gives (11-5)*10 = 60, pref 10 gives 10
        // and pref 1 gives 100.
        refreshRate = (11-prefRate)*10;
        Log.d(TAG, refreshRate + " prefs: " + prefRate);
    }


    @AfterViews
    protected void init(){
        // Runs once after the views are bound and again from every onResume, so it must tolerate
        // repeated calls.
        Log.d(TAG, "initialising with init");
        calculateRefreshRate();
        resetClock();
        initPrefs();
        setViewState();

        //network stuff
        if(!started) {
            // Both tasks are started together and only once per started cycle; the NTP task writes
            // diff, which getDiff exposes.
            ntpTask.getFromNtp();         //task getting the current ntp time from a ntp server
            Log.d(TAG, "Not started, starting updateTask");
            updateDateTask.updateDate();         //updating date when started for the first time
            started = true;
        }


        //banner
        AdView mAdView = findViewById(R.id.adView);
        // The listed ids mark devices that receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("399E6B5A2998B496642469125665130D")
                .addTestDevice("2DCE93F404EE0FB636B5718954809324")
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * changes milliseconds value and shared pref according to the switch in the settings activity
     * @param millis
     */
    public void setMillis(boolean millis){
        // Stores the choice and rebuilds the pattern with the current hour mode, e.g. millis off
        // with hour24 true gives "HH:mm:ss".
        if (millis) {
            formatMillis = ".SSS";
            Prefs.edit().showMs().put(true).apply();
        } else {
            formatMillis = "";
            Prefs.edit().showMs().put(false).apply();
        }
        setFormat(hour24);
    }

    /**
     * refresh button pressed
     */
    @Click
    void refresh(){
        // Runs under the ntpTask background id, the same id that onPause and onBackPressed cancel.
        ntpTask.getFromNtp();
    }

    @UiThread
    public void setOffsetText(long offset){
        String sign;
        // Example: offset -3723004 becomes sign "-", with 1 h, 2 min, 3 s and 4 ms, shown as
        // "-01:02:03.004".
        if(offset >= 0){
            sign = "+";
        }
        else{
            offset *= -1;
            sign = "-";
        }
        long second = (offset / 1000) % 60;
        long minute = (offset / (1000 * 60)) % 60;
        // Hours wrap at 24, so whole days of offset are not shown.
        long hour = (offset /  (1000 * 60 * 60)) % 24;
        long ms = offset % 1000;
        String time = String.format("%02d:%02d:%02d.%03d", hour, minute, second, ms);
        String offText = getString(R.string.offset);
        String txt = offText + ": " + sign + time;
        viewOffsetText.setText(txt);
    }

    public long getDiff(){
        // Returns 0 until a sync has stored a value.
        return Prefs.diff().get();
    }

    /**
     * Called when back button is pressed
     * exits the app
     */
    @Override
    public void onBackPressed() {
        // Cancels both tasks with interruption and clears started before ending the process.
        BackgroundExecutor.cancelAll("updateDate", true);
        BackgroundExecutor.cancelAll("ntpTask", true);
        started = false;
        finish();
        System.exit(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both tasks while the screen is not visible; clearing started lets the next init
        // relaunch them.
        BackgroundExecutor.cancelAll("updateDate", true);
        BackgroundExecutor.cancelAll("ntpTask", true);
        started = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rerunning init applies preferences the settings screen changed in the same "Prefs" file.
        init();
    }

    @UiThread
    public void updateUi(String date){
        clock.setText(date);
    }

}
