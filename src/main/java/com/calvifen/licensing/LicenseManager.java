/*
 * Keeps license state in two places: static flags that live only in memory for the process, and
 * per-product booleans in a private SharedPreferences file. Callers set the flags through the
 * setters. checkValidity(Context) tests the general flag and shows a long Toast when it is false.
 * checkValidity(Context, String) returns true whenever _hasLicCc is set, and otherwise returns the
 * stored value for that product.
 */
package com.calvifen.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calvifen.tools.R;

public class LicenseManager
{
    /**
     * Starts true, so checkValidity(Context) passes until setHasTheRight(false) is called.
     */
    private   static boolean _hasTheRight = true;
    public    static final String HAS_CHROMECAST = "com.calvifen.rawvision.has_chromecast";

    public    static final String PRODUCT_ID_CHROMECAST = "chromecast";
    private   static String PREFS_LIC = "com.calvifen.rawvision.lic";
    private   static boolean _isDemoActivable = false;
    private   static boolean _hasLicCc = false;

    public static boolean isDemoActivable()
    {
        return _isDemoActivable;
    }

    public static void set_isDemoActivable(boolean val)
    {
        _isDemoActivable = val;
    }

    public static void setHasTheRight(boolean val)
    {
        _hasTheRight = val;
    }

    public static boolean hasTheRight()
    {
        return _hasTheRight;
    }

    public static boolean checkValidity(Context ctx)
    {
        if(_hasTheRight)
            return true;
        Toast.makeText(ctx, ctx.getString(R.string.lic_notavailable), Toast.LENGTH_LONG).show();
        return false;
    }

    public static boolean checkValidity(Context ctx, String productId)
    {
        if(_hasLicCc)
            return true;
        SharedPreferences  lic = ctx.getSharedPreferences(PREFS_LIC, Context.MODE_PRIVATE);
        // A product id that was never stored reads as false; setValidity writes under the same
        // key.
        return lic.getBoolean(productId, false);
    }


    public static void setValidity(Context ctx, String productId, boolean val)
    {
        SharedPreferences lic = ctx.getSharedPreferences(PREFS_LIC, Context.MODE_PRIVATE);
        // commit() writes synchronously and returns a success flag, which is ignored here.
        lic.edit().putBoolean(productId, val).commit();
    }


    public static void setHasLICCC(boolean value)
    {
        _hasLicCc = value;
    }
}
