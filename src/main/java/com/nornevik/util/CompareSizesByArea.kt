package com.nornevik.util

import android.util.Size

/**
 * Orders sizes by their area, width times height, computed as a Long so large sizes do not
 * overflow.
 */
class CompareSizesByArea : Comparator<Size> {
    /**
     * Widening before multiplying keeps areas past Int.MAX_VALUE correct. For example, 50000 by
     * 50000 gives 2,500,000,000.
     */
    override fun compare(lhs: Size, rhs: Size): Int =
        (lhs.width.toLong() * lhs.height).compareTo(rhs.width.toLong() * rhs.height)
}
