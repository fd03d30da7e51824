// Stand-in for TarsosDSP's PitchConverter (be.tarsos.dsp.util), which is not served: the one
// conversion the pitch chart calls.
package be.tarsos.dsp.util

import kotlin.math.ln

object PitchConverter {
    /** Absolute cents on the MIDI scale: 6900 at A4 = 440 Hz, 100 cents a semitone. */
    @JvmStatic
    fun hertzToMidiCent(hertz: Double): Double = 6900.0 + 1200.0 * ln(hertz / 440.0) / ln(2.0)
}
