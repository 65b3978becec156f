/*
 * A singleton helper that switches a context to the theme named by the runtimeTheme attribute of
 * that context's current theme.
 */
package app.res;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import fr.sylelin.android.R;

public final class ThemeUtils {
    public static final ThemeUtils instance = new ThemeUtils();

    private ThemeUtils() {
    }

    public final void applyRuntimeTheme(Context context) {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.runtimeTheme, outValue, true);
        // A resourceId of 0 means the attribute did not resolve to a resource. In that case the
        // theme is left unchanged and only a warning is logged.
        if (outValue.resourceId <= 0) {
            Log.w("ThemeUtils", "runtimeTheme not defined in the preview theme");
        } else {
            context.setTheme(outValue.resourceId);
        }
    }
}
