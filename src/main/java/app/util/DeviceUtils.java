package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;

import androidx.fragment.app.Fragment;

import fr.sylelin.android.R;

/**
 * The device and screen facts the layouts follow: tablet or phone (smallest width of 600 dp and
 * more is a tablet, whatever the orientation), orientation, screen size class and night mode.
 */
public final class DeviceUtils {
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private DeviceUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isTablet(Fragment fragment) {
        return isTablet(fragment.requireContext());
    }

    public static boolean isPhone(Fragment fragment) {
        return !isTablet(fragment);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscape(Fragment fragment) {
        return isLandscape(fragment.requireContext());
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isPortrait(Fragment fragment) {
        return isPortrait(fragment.requireContext());
    }

    /** A large or extra large screen, in Android's screen size classes. */
    public static boolean isLargeScreen(Fragment fragment) {
        int size = fragment.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isInDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Whether the context's theme is a light one (its isLightTheme attribute); without the
     * attribute, a context not in night mode counts as light.
     */
    public static boolean isLightTheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.isLightTheme});
        try {
            return a.hasValue(0) ? a.getBoolean(0, true) : !isInDarkMode(context);
        } finally {
            a.recycle();
        }
    }
}
