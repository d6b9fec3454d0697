/*
 * Returns the resource entry name of a context's theme id, read by reflection from the theme's
 * declared mThemeResId field, or "Theme.DeviceDefault" when any step throws.
 */
package com.calvifen.RawVision.tools;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

public class TextTools {

	public static String getThemeNameFromContext(Context c)
	{
		Resources.Theme theme = c.getTheme();

		String themeName = "Theme.DeviceDefault";
		try {
		    Field f = theme.getClass().getDeclaredField("mThemeResId");
		    if (!f.isAccessible()) {
		        f.setAccessible(true);
		    }
		    int themeResId = f.getInt(theme);
		    themeName = c.getResources().getResourceEntryName(themeResId);
		} catch (Exception e) {
		}
		return themeName;
	}
}
