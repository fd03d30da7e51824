package vn.garrifen.player.mediaplayer

/** A size and place on a screen, in pixels. */
class PlayerSize {
    var width = 0
    var height = 0
    var x = 0
    var y = 0

    override fun toString() = "PlayerSize(${width}x$height at $x,$y)"
}
