/*
 * Wraps one private SharedPreferences file that holds two boolean flags, one for first launch and
 * one for an invalid version. Each setter writes through the single editor created in the
 * constructor and commits synchronously. Each getter reads the stored value, which defaults to
 * true when it was never written.
 */
package fbl.intercom.allsocial;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_INVALID_VERSION = "IS_INVALID_VERSION";
    private static final String PREF_NAME = "pageManager-welcome";
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    Context _context;
    SharedPreferences.Editor editor;
    SharedPreferences pref;

    public PrefManager(Context context) {
        this._context = context;
        this.pref = this._context.getSharedPreferences(PREF_NAME, this.PRIVATE_MODE);
        this.editor = this.pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        this.editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        this.editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Reads true until setFirstTimeLaunch(false) has been committed.
        return this.pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setIsInvalidVersion(boolean isInvalidVersion) {
        this.editor.putBoolean(IS_INVALID_VERSION, isInvalidVersion);
        this.editor.commit();
    }

    public boolean isInvalidVersion() {
        // Defaults to true, so before any call to setIsInvalidVersion the version reads as
        // invalid.
        return this.pref.getBoolean(IS_INVALID_VERSION, true);
    }
}
