package com.prineno.stickies.activity

import android.os.Bundle
import android.preference.PreferenceActivity
import com.prineno.stickies.R

/**
 * The settings screen: the read-aloud switch, "prefs_tts" in the default preferences.
 */
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
