package com.nornevik.purchases

import android.text.format.DateUtils

/**
 * Reconnect timer bounds: 1000 ms up to 900000 ms (15 minutes).
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * DateUtils.SECOND_IN_MILLIS
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * DateUtils.MINUTE_IN_MILLIS

/**
 * Four hours, 14400000 ms.
 */
private const val SKU_DETAILS_REQUERY_TIME = 4L * DateUtils.HOUR_IN_MILLIS
