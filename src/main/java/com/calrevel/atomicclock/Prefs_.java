/*
 * Gives typed access to the private "Prefs" SharedPreferences file. Each reader method pairs a key
 * with a default, and edit returns an editor whose field methods use the same keys. Writes reach
 * storage only when a chain ends in apply, as every caller here does, so readers and editors must
 * keep identical key strings.
 */
package com.calrevel.atomicclock;

public final class Prefs_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{


    public Prefs_(android.content.Context context) {
        // The file name matches SettingsActivity's setSharedPreferencesName, so both screens read
        // and write the same values.
        super(context.getSharedPreferences("Prefs", android.content.Context.MODE_PRIVATE));
    }

    public com.calrevel.atomicclock.Prefs_.PrefsEditor_ edit() {
        // A new editor is made for each call; nothing is written until apply is called on it.
        return new com.calrevel.atomicclock.Prefs_.PrefsEditor_(getSharedPreferences());
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField showMs() {
        return booleanField("showMs", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField landscape() {
        return booleanField("landscape", false);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField hours24() {
        // A missing key reads as false here, but initPrefs checks exists first and stores true, so
        // new installs start in 24-hour mode.
        return booleanField("hours24", false);
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField diff() {
        // Reads 0 before the first successful sync stores an offset.
        return longField("diff", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField refreshRate() {
        // The default 5 gives a refresh rate of 60 in calculateRefreshRate.
        return intField("refreshRate", 5);
    }

    public org.androidannotations.api.sharedpreferences.LongPrefField lastSynced() {
        // The 0 default is never shown, because callers check exists before formatting it.
        return longField("lastSynced", 0);
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField background() {
        return booleanField("background", false);
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField updateInterval() {
        // Returned as text; SettingsActivity parses it with Integer.parseInt, so a non-numeric
        // value would throw there.
        return stringField("updateInterval", "24");
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField notifications() {
        return stringField("notifications", "3");
    }

    /**
     * Every field method returns an editor field typed to this class, so puts chain and end with
     * one apply.
     */
    public static final class PrefsEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<com.calrevel.atomicclock.Prefs_.PrefsEditor_>
    {


        PrefsEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> showMs() {
            return booleanField("showMs");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> landscape() {
            return booleanField("landscape");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> hours24() {
            return booleanField("hours24");
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> diff() {
            return longField("diff");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> refreshRate() {
            return intField("refreshRate");
        }

        public org.androidannotations.api.sharedpreferences.LongPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> lastSynced() {
            return longField("lastSynced");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> background() {
            return booleanField("background");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> updateInterval() {
            return stringField("updateInterval");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<com.calrevel.atomicclock.Prefs_.PrefsEditor_> notifications() {
            return stringField("notifications");
        }

    }

}
