package vn.garrifen.core.model

/** The mini-game wheel as the app last heard of it. */
data class GameState(
    var angle: Float = 0f,
    var showGameResult: Boolean = false,
    var message: String = "",
    var iconDrawable: Int = 0,
    var stateIsShowOnTv: Boolean = false,
)
