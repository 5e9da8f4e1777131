package fbl.intercom.allsocial;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores "theme" and "alleppoTabsEnabled" in the default shared preferences that the tabs read.
 */
public class Settings extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
