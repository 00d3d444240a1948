/*
 * Declares the preference keys, types and defaults. AndroidAnnotations generates Prefs_ from it,
 * and UNIQUE scope names the file "Prefs", the same name the settings screen sets.
 */
package com.calrevel.atomicclock;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Shared Prefs interface
 */
@SharedPref(value=SharedPref.Scope.UNIQUE)
public interface Prefs {
    boolean showMs();
    boolean landscape();
    boolean hours24();
    long diff();
    @DefaultInt(5)
    int refreshRate();
    long lastSynced();
    @DefaultBoolean(false)
    boolean background();
    @DefaultString("24")
    String updateInterval();
    @DefaultString("3")
    String notifications();
}
