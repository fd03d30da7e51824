package vn.garrifen.core_service.ragen.audio

import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Tạo slug bài hát cho tên file ghi âm.
 *
 * Input thường là raw song name lẫn metadata YouTube (OFFICIAL AUDIO/MV),
 * có thể có separator "||".
 *
 * Giới hạn 30 ký tự mặc định.
 */
object SongNameSlug {
    // Loại bỏ leading meta-tag xuất hiện ở đầu tên bài Việt (portal-style).
    // Chấp nhận bracket có khoảng trắng cả bên trong lẫn ngoài tag.
    private val LEADING_META = listOf(
        Regex("""^\[?\(?\s*OFFICIAL\s+(MV|AUDIO|VIDEO|LYRICS?)\s*\)?\]?""", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""^\[?\(?\s*KARAOKE\s*\)?\]?""", RegexOption.IGNORE_CASE),
        Regex("""^\[?\(?\s*KARA\s*\)?\]?""", RegexOption.IGNORE_CASE),
        Regex("", RegexOption.IGNORE_CASE),
        Regex("""^\[?\(?\s*(MV|HD|FULL\s*HD|4K|LYRICS?|REMIX)\s*\)?\]?""", RegexOption.IGNORE_CASE),
    )

    fun slugify(raw: String?, maxLen: Int = 30): String {
        if (raw.isNullOrBlank()) return ""
        var s = raw.trim()
        // '||' là separator; lấy phần trước.
        val pipe = s.indexOf("||"); if (pipe > 0) s = s.substring(0, pipe)
        // Nếu khớp thì chỉ giữ group đầu tiên.
        val match = Regex("").find(s)
        if (match != null) s = match.groupValues[1]

        // Strip các token đầu lặp đi lặp lại (unlimited): [OFFICIAL AUDIO], [KARA]…
        var dirty = true
        while (dirty) {
            dirty = false
            for (p in LEADING_META) {
                val m = p.find(s) ?: continue
                if (m.range.first == 0 && m.range.last >= 0) {
                    s = Regex("").replace(s.substring(m.range.last + 1), "")
                    dirty = true
                    break
                }
            }
        }
        val noDia = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace('đ', 'd').replace('Đ', 'D')
            .lowercase(Locale.ROOT)
        return noDia.replace(Regex(""), "_").trim(*charArrayOf()).take(maxLen).trimEnd(*charArrayOf())
    }
}
