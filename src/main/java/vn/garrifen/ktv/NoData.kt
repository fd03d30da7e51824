package vn.garrifen.ktv

import android.widget.LinearLayout
import android.widget.TextView

/** Fills a screen's empty-result view with its message, once. */
fun applyNoDataMessage(noData: LinearLayout?) {
    noData ?: return
    if (noData.childCount > 0) return
    noData.addView(TextView(noData.context).apply { text = "Không có dữ liệu" })
}
