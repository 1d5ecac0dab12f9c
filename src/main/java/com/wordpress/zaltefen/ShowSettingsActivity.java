/*
 * Shows a settings screen built from the preferences XML resource, choosing at startup between the
 * fragment-based path and the older activity method by probing for getFragmentManager through
 * reflection. While the activity is in the foreground, a listener registered in onResume and
 * removed in onPause reacts to each changed key. It reads that one value, writes it back with a
 * commit, and logs a summary in which every other field keeps its local default. The nested
 * fragment loads the same resource through the shared static field.
 */
package com.wordpress.zaltefen;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

public class ShowSettingsActivity extends PreferenceActivity {
    final static int RQS_1 = 1;
    private final static String DEBUGTAG = "FA";
    /**
     * Static so that both the activity's own loading path and the static nested fragment, which
     * has no reference to the activity instance, can read the same resource id.
     */
    private static int prefs = R.xml.preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getMethod throws NoSuchMethodException when the running platform's Activity has no
            // getFragmentManager, which sends control to the catch branch. The returned Method is
            // discarded; only whether the lookup succeeds matters.
            getClass().getMethod("getFragmentManager");
            AddResourceApi11AndGreater();

        } catch (NoSuchMethodException e) { //Api < 11
            AddResourceApiLessThan11();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This local shadows the static resource-id field. Registering here and unregistering in
        // onPause limits callbacks to the time the screen is in the foreground.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(myPrefListner);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(myPrefListner);
    }

    /**
     * Held in a field so the same instance is passed to both register and unregister;
     * SharedPreferences holds its listeners weakly, so a listener created inline could be
     * collected.
     */
    SharedPreferences.OnSharedPreferenceChangeListener myPrefListner = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String key) {
            // Every local starts at a default, and at most one branch below matches the key, so
            // each log line shows the stored value for the changed key and defaults for the rest.
            // For example, if "asroff" changes to "5", AsrOff becomes "5" while all other fields
            // stay "0", "Default", "Start", "Hanafi" or "ISNA".
            boolean CheckBox = false;
            String Notif = "Start";
            String Fajr = "Default";
            String Sunrise = "Default";
            String Dhuhr = "Default";
            String Asr = "Default";
            String Maghrib = "Default";
            String Isha = "Default";
            String FajrOff = "0";
            String DhuhrOff = "0";
            String AsrOff = "0";
            String MaghribOff = "0";
            String IshaOff = "0";
            String Imam = "Hanafi";
            String School = "ISNA";


            SharedPreferences.Editor editor = prefs.edit();

            // Each branch reads the changed value and commits it back unchanged under the same
            // key; commit writes synchronously and returns a success flag, which is not checked.
            if (key.equals("checkboxPref")) {
                CheckBox = prefs.getBoolean("checkboxPref", false);
                editor.putBoolean("checkboxPref", CheckBox);
                editor.commit();
            }

            if (key.equals("notification")) {
                Notif = prefs.getString("notification", "Start");
                editor.putString("notification", Notif);
                editor.commit();
            }
            if (key.equals("fajrsound")) {
                Fajr = prefs.getString("fajrsound", "Default");
                editor.putString("fajrsound", Fajr);
                editor.commit();
            }
            if (key.equals("sunrisesound")) {
                Sunrise = prefs.getString("sunrisesound", "Default");
                editor.putString("sunrisesound", Sunrise);
                editor.commit();
            }
            if (key.equals("dhuhrsound")) {
                Dhuhr = prefs.getString("dhuhrsound", "Default");
                editor.putString("dhuhrsound", Dhuhr);
                editor.commit();
            }
            if (key.equals("asrsound")) {
                Asr = prefs.getString("asrsound", "Default");
                editor.putString("asrsound", Asr);
                editor.commit();
            }
            if (key.equals("maghribsound")) {
                Maghrib = prefs.getString("maghribsound", "Default");
                editor.putString("maghribsound", Maghrib);
                editor.commit();
            }
            if (key.equals("ishasound")) {
                Isha = prefs.getString("ishasound", "Default");
                editor.putString("ishasound", Isha);
                editor.commit();
            }

            if (key.equals("fajroff")) {
                FajrOff = prefs.getString("fajroff", "0");
                editor.putString("fajroff", FajrOff);
                editor.commit();
            }
            if (key.equals("dhuhroff")) {
                DhuhrOff = prefs.getString("dhuhroff", "0");
                editor.putString("dhuhroff", DhuhrOff);
                editor.commit();
            }
            if (key.equals("asroff")) {
                AsrOff = prefs.getString("asroff", "0");
                editor.putString("asroff", AsrOff);
                editor.commit();
            }
            if (key.equals("maghriboff")) {
                MaghribOff = prefs.getString("maghriboff", "0");
                editor.putString("maghriboff", MaghribOff);
                editor.commit();
            }
            if (key.equals("ishaoff")) {
                IshaOff = prefs.getString("ishaoff", "0");
                editor.putString("ishaoff", IshaOff);
                editor.commit();
            }
            if (key.equals("imam")) {
                // The fallback when "imam" is absent is "Shafi", while the local starts as
                // "Hanafi". As a result, the logged imam reads "Hanafi" whenever some other key
                // changed.
                Imam = prefs.getString("imam", "Shafi");
                editor.putString("imam", Imam);
                editor.commit();
            }
            if (key.equals("calcschool")) {
                School = prefs.getString("calcschool", "ISNA");
                editor.putString("calcschool", School);
                editor.commit();
            }

            // The two lines are logged under the "FA" tag; the concatenated text is passed to
            // String.format as its format string.
            Log.d(DEBUGTAG, String.format(" New Preferences sounds Clicked : " +
                    "24hr: " + CheckBox + " notif:  " + Notif + " fajr: "
                    + Fajr + " sunrise: " + Sunrise + " dhuhr: " + Dhuhr
                    + " asr: " + Asr + " maghrib: " + Maghrib + " isha: " + Isha));

            Log.d(DEBUGTAG, String.format(" New Preferences Offset Clicked : "
                    + "Imam : " + Imam + " School: " + School + " fajrOff: " +
                    FajrOff + " dhuhrOff: " + DhuhrOff + " asrOff: " + AsrOff
                    + " maghribOff: " + MaghribOff + " ishaOff: " + IshaOff));

        }
    };

    /**
     * Loads the resource straight into the activity, used only when the fragment API was not
     * found.
     */
    protected void AddResourceApiLessThan11() {
        addPreferencesFromResource(prefs);
    }

    @TargetApi(11)
    protected void AddResourceApi11AndGreater() {
        // Replacing the android.R.id.content container makes the fragment the activity's entire
        // visible content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PF()).commit();
    }

    @TargetApi(11)
    public static class PF extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(prefs);
        }
    }
}
