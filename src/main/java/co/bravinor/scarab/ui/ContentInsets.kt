/*
 * Holds the base screen padding, passed to setPadding and so in pixels, and adds window insets to
 * it with negative insets clamped to zero; a top inset of 24 gives 84.
 */
package co.bravinor.scarab.ui

object ContentInsets {
    const val BASE_LEFT = 44
    const val BASE_TOP = 60
    const val BASE_RIGHT = 44
    const val BASE_BOTTOM = 40

    fun padded(left: Int, top: Int, right: Int, bottom: Int): IntArray = intArrayOf(
        BASE_LEFT + left.coerceAtLeast(0),
        BASE_TOP + top.coerceAtLeast(0),
        BASE_RIGHT + right.coerceAtLeast(0),
        BASE_BOTTOM + bottom.coerceAtLeast(0),
    )
}
