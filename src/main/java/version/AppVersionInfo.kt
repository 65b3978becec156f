package version

import android.content.Context

/**
 * The installed app's version, as the package manager reports it.
 */
class AppVersionInfo {

    /** The manifest's versionName, for example "3.2.1-beta"; empty when it has none. */
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
