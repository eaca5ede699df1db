package com.dortavo.pricecheker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Edits the server address (Config.getIP) and the settings password (Config.getSettingPassword)
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
