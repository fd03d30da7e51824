package vn.garrifen.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import be.tarsos.dsp.util.PitchConverter

import java.util.ArrayList

/**
 * Draws the expected note bars and the recorded pitches on a SurfaceView; every frame is drawn on
 * a separate HandlerThread, triggered by messages.
 */
class SurfacePitchDrawing : SurfaceView, Handler.Callback, SurfaceHolder.Callback2 {

    private val MSG_DRAW = 100
    private val MSG_FORCE_REDRAW = 101

    private val _lock = Any()

    private var _drawingThread: HandlerThread? = null//luồng vẽ riêng (drawing thread)
    private var _handler: Handler? = null//Handler gửi thông điệp đến MessageQueue và xử lý thông điệp từ MessageQueue


    var paint = Paint()

    private var needRedraw = false
    private var cLocked = false


    private var lastReset = 0L


    //PATTERN DRAW
    private var beatLengthInQuarterNotes = 0.0 //Pattern length beat (quarter note) measure
    private var currentMarker = 0.0 //Hiện đang vẽ đến thời điểm nào
    private var patternLength = 0.0  //tổng: chiều rộng của vùng để vẽ biểu đồ - unit: giây (s) hoặc ms
    private var patternHeightMIDICent = 0.0 // chiều cao của vùng để vẽ biểu đồ - unit MIDI cent  centi (nói tắt cent) là đơn vị đo cao độ của một nốt nhạc

    var scoringPitches = doubleArrayOf(48.0, 50.0, 52.0, 48.0, 60.0) //48,50,52,48,60
    var scoringBeats = doubleArrayOf(0.5, 0.25, 0.112, 0.224, 1.0)
    var scoringOnSets = doubleArrayOf(1.0, 3.0, 5.0, 7.0, 9.0)//thời điểm bắt đầu (onset) beat
    var scoringNoteMin = PitchConverter.hertzToMidiCent(60.0) //Min 60
    var scoringNoteMax = PitchConverter.hertzToMidiCent(1200.0) // Max 1200
    private var threadRunning = false

    //CENTS_DEVIATION = 2.0 (bar height and scoring tolerance)
    private val CENTS_DEVIATION = 2.0
    private val MAX_FREQUENCY = 1200.0
    private val MIN_FREQUENCY = 60.0


    var startTimeStamps = ArrayList<Double>()
    var pitches = ArrayList<Double>()


    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isFocusable = true
        _surfaceHolder = holder
        _surfaceHolder!!.addCallback(this)
        // Puts the surface above the window so the white background and drawing are visible.
        setZOrderOnTop(true)
        setBackgroundColor(Color.WHITE)
    }


    private var _surfaceHolder: SurfaceHolder? = null


    private fun doRedraw(canvas: Canvas) {
        println("Start doRedraw")


        val screen_w = canvas.width

        val backgroundColor = Color.rgb(255, 255, 255)

        canvas.drawRGB(
            Color.red(backgroundColor),
            Color.green(backgroundColor),
            Color.blue(backgroundColor)
        )


        // Maps the cycle position to pixels, e.g. marker 60 of 240 on a 1080 px canvas gives x =
        // 270.
        val x_marker = (currentMarker / patternLength.toFloat() * screen_w).toInt() //vị trí biểu đồ sẽ vẽ tiếp

        // When the marker wraps back near 0, the last cycle is scored and then cleared. The 1000
        // ms gap keeps several frames near 0 from resetting more than once. score() must run
        // before the lists are cleared.
        if (currentMarker <= 0.1 && System.currentTimeMillis() - lastReset > 1000) {
            //reset Screen
            canvas.drawColor(Color.WHITE)
            lastReset = System.currentTimeMillis()
            score()
            pitches.clear()
            startTimeStamps.clear()
        }

        //draw Current marker
        paint.color = Color.BLACK
        paint.strokeWidth = 5f
        canvas.drawLine(
            x_marker.toFloat(),
            0f,
            x_marker.toFloat(),
            canvas.height.toFloat(),
            paint
        )

        //draw Expected Pitch
        paint.color = Color.GRAY
        paint.strokeWidth = 1f
        // Time per quarter note. With the default beats summing to 2.086 and a length of 240, this
        // is about 115.05.
        val quarterNoteLength = patternLength / beatLengthInQuarterNotes
        patternHeightMIDICent = (scoringNoteMax - scoringNoteMin) //chiều cao theo MIDI cent

        var noteOnset = 0.0 //thời điểm bắt đầu phát nốt đầu tiên
        for (j in scoringPitches.indices) {
            val noteLength = scoringBeats[j] * quarterNoteLength

            if (scoringPitches[j] > 0) {
                val spread_w =
                    (noteLength / patternLength * canvas.width).toInt()
                val spread_h =
                    (CENTS_DEVIATION / patternHeightMIDICent * canvas.height).toInt()
                val x_pos =
                    (noteOnset / patternLength * canvas.width).toInt()
                // Canvas y grows downward, so the pitch is flipped from the bottom. Subtracting
                // half the bar height centres the bar on the pitch.
                val y_pos =
                    canvas.height - (((scoringPitches[j] - scoringNoteMin.toFloat()) / patternHeightMIDICent * canvas.height).toInt()) - spread_h / 2
                canvas.drawRect(
                    x_pos.toFloat(),
                    y_pos.toFloat(),
                    x_pos.toFloat() + spread_w,
                    y_pos.toFloat() + spread_h,
                    paint
                )
            }
            // The next bar starts where this one ends, as in score(), so the first bar starts at 0.
            noteOnset += noteLength
        }

        //draw recorded pitch
        paint.color = Color.RED
        paint.strokeWidth = 1f
        for (j in pitches.indices) {
            if (pitches[j] > 0) {
                // Wraps absolute timestamps into one cycle so old cycles overlay the current one.
                val timePositionInCycle = startTimeStamps[j] % patternLength
                val spread_h = (CENTS_DEVIATION / patternHeightMIDICent * canvas.height).toInt().toFloat()
                val x_pos =
                    (timePositionInCycle / patternLength * canvas.width).toFloat()
                val y_pos =
                    canvas.height - (((pitches[j] - scoringNoteMin.toFloat()) / patternHeightMIDICent * canvas.height).toInt()) - spread_h / 2
                canvas.drawRect(x_pos, y_pos, x_pos + 6, y_pos + spread_h, paint)
            }
        }
    }

    //init thiết lập lần vẽ đầu tiên phát xây dựng biểu đồ (init Pattern waveform)
    fun init(){
        beatLengthInQuarterNotes = 0.0
        for (d in scoringBeats) {
            beatLengthInQuarterNotes += d
        }

        println("patternLengthInQuarterNotes: $beatLengthInQuarterNotes")
        patternHeightMIDICent = scoringNoteMax - scoringNoteMin

        println(
            "patternHeightMIDICent: " + patternHeightMIDICent + " max_midicents: " + scoringNoteMax + " min_midicents: " + scoringNoteMin
        )
        // Falls back to 240 so the divisions by patternLength stay non-zero.
        if (patternLength <= 0) {
            patternLength = 240.0
        }
        currentMarker = 0.0
    }


    // CALLBACK
    // Callback invoked when the Surface has been created and is ready to be used.
    override fun surfaceCreated(holder: SurfaceHolder) {
        println("SurfacePitch surfaceCreated")

        init()

        // The lock keeps handleMessage from seeing the holder and handler in a half-replaced
        // state.
        synchronized(_lock) {
            _surfaceHolder = holder
            // Start the Drawing thread
            _drawingThread = object : HandlerThread("DrawingThread") {}
            _drawingThread!!.start()
            _handler = Handler(_drawingThread!!.looper, this)
        }
    }

    //add timeStamp of a frequency
    fun setMarker(timeStamp: Double, frequency: Double) {

        // The marker loops every patternLength, like a clock hand.
        currentMarker = timeStamp % patternLength //vòng tròn đồng hồ

        var midi_cent = 0.0
        // Out-of-range frequencies are stored as 0, which drawing skips and which never matches a
        // positive expected pitch.
        if (frequency > MIN_FREQUENCY && frequency < MAX_FREQUENCY) {
            midi_cent = PitchConverter.hertzToMidiCent(frequency)
        }

        // pitches and startTimeStamps are paired by index and must stay the same length; score()
        // and doRedraw() rely on this.
        // The drawing thread reads and clears them under the same lock.
        synchronized(pitches) {
            pitches.add(midi_cent)
            startTimeStamps.add(timeStamp)
        }
        postForceRedraw()
    }

    //Call to app, Drawing surface
    fun postForceRedraw() {
        // Only valid between surfaceCreated and surfaceDestroyed; outside that window _handler is
        // null and this throws.
        _handler!!.sendEmptyMessage(MSG_FORCE_REDRAW)
    }


    private var score: Int = 0
    private fun score() {
        println("start score for " + this.pitches.size + " pitches")
        score = 0
        for (i in this.pitches.indices) {
            val p = pitches[i]
            val s = startTimeStamps[i] % patternLength
            // Only samples whose cycle position is in (0.5, 0.5 + 0.5 × note count] are scored,
            // e.g. (0.5, 3.0] for 5 notes.
            if (s > 0.5 && s <= 0.5 + 0.5 * scoringPitches.size) {
                val quarterNoteLength: Double =
                    patternLength / beatLengthInQuarterNotes
                var noteOnset = 0.0 //thời điểm bắt đầu phát nốt đầu tiên
                for (j in scoringPitches.indices) {
                    val noteLength: Double =
                        scoringBeats[j] * quarterNoteLength
                    // Note j covers the cumulative duration window after the notes before it. Each
                    // matching sample adds one point.
                    if (s > noteOnset && s <= noteOnset + noteLength) {
                        if (Math.abs(p - scoringPitches[j]) < CENTS_DEVIATION) {
                            score++
                        }
                    }
                    noteOnset += noteLength
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        println("SurfacePitch surfaceChanged")

        // The beat total is recomputed in case scoringBeats was replaced since init().
        beatLengthInQuarterNotes = 0.0
        for (v in scoringBeats) {
            beatLengthInQuarterNotes += v
        }

        synchronized(_lock) {
            _surfaceHolder = holder
        }

        postForceRedraw()
    }


    override fun surfaceDestroyed(holder: SurfaceHolder) {
        println("SurfacePitch surfaceDestroyed")
        // Order matters: drop pending draws, stop the looper, wait for the thread to end, and only
        // then clear the fields it reads.
        synchronized(_lock) {
            //ask handler to drop any pending callback & message
            _handler!!.removeCallbacksAndMessages(null)

            //ask looper to quit
            _drawingThread!!.looper.quit()
        }

        // The wait runs outside the lock, so a draw waiting for the lock can finish and the thread
        // can end.
        var retry = true
        while (retry) {
            try {
                _drawingThread!!.join()
                retry = false
            } catch (e: InterruptedException) {
                // retry until the thread has ended
            }
        }

        synchronized(_lock) {
            _handler = null
            _drawingThread = null
            _surfaceHolder = null
        }
        threadRunning = false
    }


    // Callback for the message sent to the handler
    override fun handleMessage(msg: Message): Boolean {

        println("handleMessage $msg")

        if (MSG_FORCE_REDRAW == msg.what || MSG_DRAW == msg.what) {
            needRedraw = true

            var canvas: Canvas? = null
            // lockCanvas runs under the lock so the holder cannot be cleared meanwhile. It can
            // return null while the surface is not ready, hence the null checks.
            synchronized(_lock) {
                _surfaceHolder?.let { sh ->
                    // lock and get the Canvas to draw onto
                    canvas = sh.lockCanvas()
                }
            }
            canvas?.let { c ->
                // Perform the actual drawing
                synchronized(pitches) { doRedraw(c) }

                // post the drawn Canvas
                _surfaceHolder?.let { sh ->
                    sh.unlockCanvasAndPost(c)
                }
            }
            return true
        }
        // Other message types are left unhandled.
        return false
    }

    override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
        println("SurfacePitch surfaceRedrawNeeded")

        beatLengthInQuarterNotes = 0.0
        for (v in scoringBeats) {
            beatLengthInQuarterNotes += v
        }

        postForceRedraw()

    }
}
