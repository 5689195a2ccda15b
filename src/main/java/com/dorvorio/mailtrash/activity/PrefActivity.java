/*
 * Shows the app's settings screen, built from the preferences XML resource, and keeps the
 * frequency list's summary showing the entry currently chosen. The provider sub-screen is looked
 * up and then detached from the visible root. The activity registers itself as a preference
 * listener in onResume and unregisters in onPause, so summary updates only run while the screen is
 * in the foreground. The key constants are the names under which these values are stored in the
 * default shared preferences.
 */
package com.dorvorio.mailtrash.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dorvorio.mailtrash.R;

import java.util.Arrays;
import java.util.List;

public class PrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * PREF_FREQ and PREF_PROVIDER are looked up by key in the inflated XML, so they must match the
     * keys declared there.
     */
    public static final String PREF_FREQ = "pref_freq";
    public static final String PREF_CLOSE_ON_COPY = "pref_close_on_copy";
    public static final String PREF_LOAD_IMAGE = "pref_load_images";

    //provider prefs
    public static final String PREF_PROVIDER = "pref_provider";
    /**
     * Every per-provider key starts with "pref_provider_", which onSharedPreferenceChanged matches
     * with startsWith; PREF_PROVIDER has no trailing underscore, so it does not match that branch.
     */
    public static final String PREF_PROVIDER_RANDOM = "pref_provider_random";
    public static final String PREF_PROVIDER_G_COM = "pref_provider_gCOM";
    public static final String PREF_PROVIDER_G_NET = "pref_provider_gNET";
    public static final String PREF_PROVIDER_G_ORG = "pref_provider_gORG";
    public static final String PREF_PROVIDER_G_BIZ = "pref_provider_gBIZ";
    public static final String PREF_PROVIDER_G_DE = "pref_provider_gDE";
    public static final String PREF_PROVIDER_GMB = "pref_provider_gmb";
    public static final String PREF_PROVIDER_SHARK = "pref_provider_shark";
    public static final String PREF_PROVIDER_GRRLA = "pref_provider_grrla";
    public static final String PREF_PROVIDER_SPAM4ME = "pref_provider_spam4me";
    public static final String PREF_PROVIDER_TITTBIT = "pref_provider_tittbit";
    public static final String PREF_PROVIDER_TEMAIL = "pref_provider_temail";
    public static final String PREF_PROVIDER_SSALAD = "pref_provider_ssalad";
    private ListPreference mFreqPreference;
    private PreferenceScreen mProviderPreference;

    /**
     * Holds all thirteen per-provider keys, with the random option first and in a different order
     * from the declarations above; PREF_PROVIDER itself is not included.
     */
    private List<String> providerPreferences = Arrays.asList(
            PREF_PROVIDER_RANDOM,
            PREF_PROVIDER_GMB,
            PREF_PROVIDER_SHARK,
            PREF_PROVIDER_G_COM,
            PREF_PROVIDER_G_NET,
            PREF_PROVIDER_G_BIZ,
            PREF_PROVIDER_G_ORG,
            PREF_PROVIDER_G_DE,
            PREF_PROVIDER_GRRLA,
            PREF_PROVIDER_SPAM4ME,
            PREF_PROVIDER_TITTBIT,
            PREF_PROVIDER_TEMAIL,
            PREF_PROVIDER_SSALAD);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //load prefs from xml
        addPreferencesFromResource(R.xml.preferences);
        // The reference is taken before the screen is removed below, so the field still points at
        // it after it leaves the displayed root.
        mProviderPreference = (PreferenceScreen) findPreference(PREF_PROVIDER);
        // getEntry on this ListPreference returns the human-readable label of the stored value,
        // which is what the summary shows.
        mFreqPreference = (ListPreference) findPreference(PREF_FREQ);

        // remove hidden preference screen
        getPreferenceScreen().removePreference(mProviderPreference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //set initial summary of the frequency preference
        mFreqPreference.setSummary(mFreqPreference.getEntry());
        // The summary is refreshed just above because changes made while the activity was paused
        // reach no listener.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume on the same SharedPreferences, so no callbacks
        // arrive while the activity is not visible.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only a PREF_FREQ change does anything; the image, close-on-copy and provider branches are
     * deliberate no-ops.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //when the frequency changes we update the summary displayed
        if (key.equals(PREF_FREQ)) {
            // Re-reads the entry so that the summary follows the new selection.
            mFreqPreference.setSummary(mFreqPreference.getEntry());
        } else if (key.equals(PREF_LOAD_IMAGE) || key.equals(PREF_CLOSE_ON_COPY)) {
            //no summary to update
        } else if (key.startsWith("pref_provider_")) {
            //no summary to update
        }
    }

}
