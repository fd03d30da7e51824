package vn.garrifen.ktv

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** A string of the app's resources, formatted with [args] when there are any. */
fun str(@StringRes id: Int, vararg args: Any): String =
    if (args.isEmpty()) MyApp.instance.getString(id) else MyApp.instance.getString(id, *args)

fun toast(context: Context?, msg: String, duration: Int = Toast.LENGTH_SHORT) {
    context ?: return
    Toast.makeText(context, msg, duration).show()
}
