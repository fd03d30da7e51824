/*
 * Runs one spin of the game wheel: it marks the game running, picks a random turn whose landing
 * offset falls within 5..25 of each 30-degree slot, and broadcasts that turn to clients. It then
 * animates a slowing spin through the callback every 25 ms, stores the final angle, shows the
 * result and pauses the game after 30 s.
 */
package vn.garrifen.core_service

import kotlinx.coroutines.delay

import org.slf4j.LoggerFactory

import vn.garrifen.common.SMCLog

internal suspend fun startRotateWheelRoutine() {
    GameManager.isRunning = true
    GameManager.isShowResult = false
    if(GameManager.stateIsShowOnTv == false) GameManager.onResumeGame()
    try { GameManager.iGameCallback?.onShowResult(false, GameManager.wheelAngle, "",0) } catch (e: Exception) { SMCLog.printStackTrace(e) }
    val defAngle = 500
    val currentAngle = GameManager.wheelAngle
    val deltaT = 0.025f//tính delta bằng frame
    val time = defAngle/100f
    var desAngle:Float
    var random = (1..360).random()//quay ngẫu nhiên 1 góc trong 360
    desAngle = (random + currentAngle+20f)%30f
    LoggerFactory.getLogger(SMCLog.formatTag(GameManager.TAG)).debug("start random $random - desAngle: $desAngle")
    // Rerolls until the offset is in 5..25. For example, with current angle 10, random 7 gives 37
    // % 30 = 7 and is accepted, while random 1 gives 1 and retries.
    while (desAngle<5f || desAngle>25f) {
        random = (1..360).random()//quay ngẫu nhiên 1 góc trong 360
        desAngle = (random + currentAngle+20f)%30f
        LoggerFactory.getLogger(SMCLog.formatTag(GameManager.TAG)).debug("random $random - desAngle: $desAngle")
    }
    var t = 0f
    val endAngle = random + currentAngle
    //gửi về command
    App.sendCommandToAllClient(126, "[$endAngle,$defAngle,100]" , 0 , "[$endAngle,$defAngle,100]")
    try {
        GameManager.iGameCallback?.onGameAction(3)
    } catch (e: Exception) {
        SMCLog.printStackTrace(e)
    }
    delay((deltaT * 1000).toLong())
    var newAngle: Float
    while (true) {
        t += deltaT
        // Speed 500 - 100t falls to zero at t = 5 (time), so the wheel travels 1250 degrees past
        // endAngle.
        newAngle = (defAngle*t + endAngle - (100*0.5*t*t).toFloat()) % 360
        // hết thời gian quay → góc cuối là kết quả
        if (t >= time) break
        try {
            GameManager.iGameCallback?.onUpdateWheel(newAngle)
        } catch (e: Exception) {
            SMCLog.printStackTrace(e)
        }
        delay((deltaT * 1000).toLong())
    }
    GameManager.wheelAngle = newAngle
    GameManager.showResult()
    GameManager.isRunning = false
    delay(30000)
    GameManager.onPauseGame()
}
