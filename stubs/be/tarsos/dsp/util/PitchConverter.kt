// Stand-in for TarsosDSP's PitchConverter (be.tarsos.dsp.util), which is not served: the one
// conversion the pitch chart calls.
package be.tarsos.dsp.util

import kotlin.math.ln

object PitchConverter {
    /** The MIDI key with its cents as the fraction: 69.0 at A4 = 440 Hz, as the chart's note values are. */
    @JvmStatic
    fun hertzToMidiCent(hertz: Double): Double = 69.0 + 12.0 * ln(hertz / 440.0) / ln(2.0)
}
