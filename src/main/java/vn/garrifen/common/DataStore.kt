/*
 * Wraps one SharedPreferences file named by PREFS_NAME behind a process-wide instance that init
 * creates on its first call. Reads go straight to the preferences. Writes from the save methods
 * and removeKey are queued on one shared editor and reach the preferences only through commit or
 * the next startEdit. Any instance call made before init hits a null sharedPrefs through !! and
 * throws.
 */
package vn.garrifen.common

import android.content.Context
import android.content.SharedPreferences

class DataStore {
    companion object {
        var instance: DataStore? = null
        val PREFS_NAME = "prefs"
        private var sharedPrefs: SharedPreferences? = null
        private var context: Context? = null

        /**
         * Later calls are ignored, so the first Context passed stays the one in use.
         */
        fun init(ctx: Context) {
            if (instance == null) {
                instance = DataStore()
                context = ctx
                sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    private var prefsEditor: SharedPreferences.Editor? = null

    fun saveString(key: String, content: String): DataStore {
        // The editor is created lazily and is kept after commit, so later saves reuse it until
        // startEdit replaces it.
        if (prefsEditor == null) prefsEditor = sharedPrefs!!.edit()
        prefsEditor!!.putString(key, content)
        return this
    }

    fun saveInt(key: String, value: Int): DataStore {
        if (prefsEditor == null) prefsEditor = sharedPrefs!!.edit()
        prefsEditor!!.putInt(key, value)
        return this
    }

    fun saveLong(key: String, value: Long): DataStore {
        if (prefsEditor == null) prefsEditor = sharedPrefs!!.edit()
        prefsEditor!!.putLong(key, value)
        return this
    }

    @JvmOverloads
    fun getString(key: String, defaultValue: String = ""): String? {
        return sharedPrefs!!.getString(key, defaultValue)
    }

    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return sharedPrefs!!.getInt(key, defaultValue)
    }

    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = 0): Long {
        return sharedPrefs!!.getLong(key, defaultValue)
    }

    fun removeKey(key: String): DataStore {
        // Unlike the save methods, removal needs an editor already opened by startEdit or an
        // earlier save.
        if (prefsEditor == null) throw RuntimeException("Pref Editor not started")
        prefsEditor!!.remove(key)
        return this
    }

    fun startEdit(): DataStore {
        // Pending changes on the old editor are written synchronously before a fresh editor takes
        // over.
        if (prefsEditor != null) prefsEditor!!.commit()
        prefsEditor = sharedPrefs!!.edit()

        return this
    }

    fun commit(): DataStore {
        if (prefsEditor == null) throw RuntimeException("Pref Editor not started")
        prefsEditor!!.commit()

        return this
    }
}
