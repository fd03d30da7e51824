package vn.garrifen.core_service

import java.io.File

import kotlin.math.log10
import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import vn.garrifen.common.SMCLog

/**
 * EQ phần cứng ES9038 (FIR filter) + **âm lượng phần cứng** qua tinymix.
 *
 * Index card ES9038 được tìm theo tên trong `/proc/asound/cards` rồi cache.
 * Chạy qua `tinymix -D <idx> ...`.
 */
internal object Es9038Optimizer {
    private const val TAG = "Es9038Opt"
    private const val CTL_FIR = "FIR Filter"
    private const val CTL_VOLUME = "Digital Playback Volume"

    /** FIR mặc định khi không chỉ định filter. */
    const val DEFAULT_FIR = "apodizing fast"

    /**
     * -1 means not found. Only a found index is cached, so a missing card is rescanned on every
     * call.
     */
    @Volatile private var cardIdx: Int = -1

    /** Tìm index card "es9038" trong /proc/asound/cards (số đầu dòng). Cache khi tìm thấy. */
    private fun cardIndex(): Int {
        if (cardIdx >= 0) return cardIdx
        var idx = -1
        runCatching {
            // Tìm card es9038 -> lấy index
            File("/proc/asound/cards").readLines()
                .firstOrNull { it.contains("es9038", ignoreCase = true) }
                ?.trim()?.substringBefore(' ')?.toIntOrNull()?.let { idx = it }
        }
        if (idx >= 0) {
            cardIdx = idx
            LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("es9038 cardIndex=$idx")
        }
        return idx
    }

    fun available(): Boolean = cardIndex() >= 0

    /** Chạy `tinymix -D <idx> <ctl> <vals…>`. Trả true nếu exit 0. */
    private fun tinymix(vararg args: String): Boolean {
        return runCatching {
            val cmd = buildList { add("tinymix"); add("-D"); add(cardIndex().toString()); addAll(args) }
            // Blocks until tinymix exits. Its output is not read.
            Runtime.getRuntime().exec(cmd.toTypedArray()).waitFor() == 0
        }.onFailure { LoggerFactory.getLogger(SMCLog.formatTag(TAG)).error("tinymix ${args.joinToString(" ")} lỗi: ${it.message}") }
            .getOrDefault(false)
    }

    /**
     * Đặt FIR filter theo tên; rỗng/null → [DEFAULT_FIR]. Log debug khi tinymix
     * thành công.
     */
    fun applyFirFilter(value: String?) {
        if (!available()) return
        // Null, empty and whitespace-only values all select DEFAULT_FIR.
        val v = value?.trim().orEmpty().ifEmpty { DEFAULT_FIR }
        if (tinymix(CTL_FIR, v)) LoggerFactory.getLogger(SMCLog.formatTag(TAG)).debug("FIR filter → \"$v\"")
    }

    /** % app (0..100) → reg Digital Playback Volume theo log-curve (0..255). */
    fun volumeToReg(vol: Int): Int {
        val v = vol.coerceIn(0, 100)
        if (v <= 0) return 0
        // 40 reg steps per decade: 50% → 255 − 12.04 ≈ 243, 10% → 215, 1% → 175. Only 0 maps to 0.
        val reg = 255.0 + 40.0 * log10(v / 100.0)
        return reg.roundToInt().coerceIn(0, 255)
    }

    /**
     * Đặt âm lượng PHẦN CỨNG theo phần trăm trong app ([vol] 0..100).
     * Trả về true nếu lệnh tinymix thành công.
     */
    fun setHwVolume(vol: Int): Boolean {
        if (!available()) return false
        val p = volumeToReg(vol)                       // % UI → giá trị reg
        // The same value is written to both elements of the control.
        return tinymix(CTL_VOLUME, p.toString(), p.toString())
    }

    /** Đặt âm lượng phần cứng về mức tối đa (reg 255). */
    fun resetHwVolumeMax() {
        if (!available()) return
        tinymix(CTL_VOLUME, "255", "255")
    }
}
