/*
 * Thin helpers over the app's private SharedPreferences, plus a few directory lookups. Every
 * helper opens the named file on each call, DEFAULT_PREFS unless another is given. The save and
 * remove helpers write in the background with apply, while commitPref and getLogRunCount write
 * synchronously.
 */
package vn.garrifen.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File

/** The app's own preference file. */
const val DEFAULT_PREFS = "garrifen_ktv"

private fun prefs(ctx: Context, prefsName: String): SharedPreferences =
    ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

fun getPref(ctx: Context, key: String, default: String, prefsName: String = DEFAULT_PREFS): String =
    prefs(ctx, prefsName).getString(key, default) ?: default

fun getPref(ctx: Context, key: String, default: Boolean, prefsName: String = DEFAULT_PREFS): Boolean =
    prefs(ctx, prefsName).getBoolean(key, default)

fun savePref(ctx: Context, key: String, value: String, prefsName: String = DEFAULT_PREFS) =
    prefs(ctx, prefsName).edit().putString(key, value).apply()

fun savePref(ctx: Context, key: String, value: Boolean, prefsName: String = DEFAULT_PREFS) =
    prefs(ctx, prefsName).edit().putBoolean(key, value).apply()

fun removePref(ctx: Context, key: String, prefsName: String = DEFAULT_PREFS) =
    prefs(ctx, prefsName).edit().remove(key).apply()

/** Writes at once, for values that must survive a crash right after. */
fun commitPref(ctx: Context, key: String, value: String, prefsName: String = DEFAULT_PREFS): Boolean =
    prefs(ctx, prefsName).edit().putString(key, value).commit()

fun getAppDataDir(ctx: Context): File = ctx.filesDir

/** How many times the run named [name] has started, counting this one when [increase]. */
fun getLogRunCount(ctx: Context, name: String, increase: Boolean): Int {
    val key = "run_count_$name"
    // Without increase the value is only read, so a stored 4 returns 4. With increase it returns 5
    // and stores 5, and the first counted run gives 1.
    val count = prefs(ctx, DEFAULT_PREFS).getInt(key, 0) + if (increase) 1 else 0
    if (increase) prefs(ctx, DEFAULT_PREFS).edit().putInt(key, count).commit()
    return count
}

@Suppress("DEPRECATION")
fun getSdCardDir(@Suppress("UNUSED_PARAMETER") ctx: Context): File = Environment.getExternalStorageDirectory()
