/*
 * Shared keys for the "pref" preference file, its push and font values, intent extras, and one
 * activity result code.
 */
package kr.co.mk.mbntv;

public abstract class Properties {

    public static final String PREF_FILE = "pref";

    public static final String PREF_PUSH_TOKEN = "push_token";
    /**
     * ActivityIntro reads both push keys as booleans: it sets the WMS one after a successful
     * registration and removes the IDC one after unregistering.
     */
    public static final String PREF_PUSH_IDC = "push_alim";
    public static final String PREF_PUSH_WMS = "push_alim_wms";
    public static final String PREF_WEBFONT_LEVEL = "level_web_font";

    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_POSTDATA = "extra_postdata";
    public static final String EXTRA_LINK = "extra_link";
    public static final String EXTRA_TITLE = "extra_title";

    public static final int ACTIVITY_RESULT_FAVORITE = 200;
}
