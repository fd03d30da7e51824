package vn.garrifen.core_service

import vn.garrifen.common.SMCLog
import vn.garrifen.core.IGameCallback

/**
 * The lucky-wheel mini-game: its state on the TV and the result of a spin. The app hears it
 * through the game callback it gave the core (action 1/3 show, 2 hide).
 */
object GameManager {
    const val TAG = "GameManager"
    private const val SLICES = 12
    /** How long a result stays before the game is hidden. */
    private const val RESULT_HOLD_MS = 30_000L

    @Volatile var isRunning = false
    @Volatile var isShowResult = false
    @Volatile var stateIsShowOnTv = false
    @Volatile var wheelAngle = 0f
    @Volatile private var resultShownAtMs = 0L

    val iGameCallback: IGameCallback? get() = App.gameCallback

    fun onResumeGame() {
        stateIsShowOnTv = true
        try { iGameCallback?.onGameAction(1) } catch (e: Exception) { SMCLog.printStackTrace(e) }
    }

    /** Hides the game, unless a later spin is running or its result has not had its time yet. */
    fun onPauseGame() {
        if (isRunning || System.currentTimeMillis() - resultShownAtMs < RESULT_HOLD_MS - 1_000) return
        stateIsShowOnTv = false
        isShowResult = false
        try { iGameCallback?.onGameAction(2) } catch (e: Exception) { SMCLog.printStackTrace(e) }
    }

    /** The slice (1..12, 30° each) the wheel stopped on. */
    fun sliceOf(angle: Float): Int = (((angle % 360f) + 360f) % 360f / (360f / SLICES)).toInt() + 1

    fun showResult() {
        isShowResult = true
        resultShownAtMs = System.currentTimeMillis()
        val slice = sliceOf(wheelAngle)
        try { iGameCallback?.onShowResult(true, wheelAngle, "Ô số $slice", slice) } catch (e: Exception) { SMCLog.printStackTrace(e) }
    }
}
