/*
 * Pairs a Location with mutable vehicle and speeding counts and optional report details.
 */
package com.nornevik.model

data class LocationSummary(
    val location: Location,
    var totalVehicleCount: Int,
    var speedingVehicleCount: Int,
    val gotLatestReport : Boolean = false,
    val pdfReportFilename : String? = null
)
