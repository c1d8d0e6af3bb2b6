/*
 * Typed accessors over the app's private preferences file, named after the package. It holds the
 * three values SmartUtils fills from its remote config: a URL string, a zipped flag and an allowed
 * flag. Writes use apply, so they return before the data reaches disk. Defaults when a value was
 * never set: URL null, zipped true, allowed false.
 */
package com.fenvaVio.earthofProtector.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtils {

    private SharedPreferences sharedPreferences;

    private static final String ALLOWED = "allowed";
    private static final String URL = "url";
    private static final String ZIPPED = "zipped";

    public void setUrl(String url) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(URL, url).apply();
    }
    public String getUrl(){
        return sharedPreferences.getString(URL, null);
    }
    public void setZipped(boolean zipped) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ZIPPED, zipped).apply();
    }
    public boolean getZipped(){
        return sharedPreferences.getBoolean(ZIPPED, true);
    }




    public ShareUtils(Context context){
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setAllowed(boolean allowed){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ALLOWED, allowed).apply();
    }

    public boolean isAllowed(){
        return sharedPreferences.getBoolean(ALLOWED, false);
    }
}
