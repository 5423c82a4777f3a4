package com.calvelin.studio

/** Video dimensions after rotation metadata is applied. */
object NativeMediaPolicy {
    fun videoSize(width: Int, height: Int, rotation: Int): Pair<Int, Int> {
        // Negative angles are folded into 0..359, e.g. -90 becomes 270, so 1920x1080 is reported
        // as 1080x1920.
        val normalized = ((rotation % 360) + 360) % 360
        return if (normalized == 90 || normalized == 270) height to width else width to height
    }
}
