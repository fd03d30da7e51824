package vn.garrifen.core_service.media

/** What the TV canvas does: show or hide the slideshow over the video, or nothing. */
interface CanvasAction {
    object SHOW : CanvasAction
    object HIDE : CanvasAction
    object NONE : CanvasAction
}

object CanvasVisibilityRule {
    /** Nothing plays: the slideshow covers the idle canvas. */
    fun onIdle(slideshowShowing: Boolean): CanvasAction = if (slideshowShowing) CanvasAction.NONE else CanvasAction.SHOW
}
