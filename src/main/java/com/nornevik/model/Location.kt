package com.nornevik.model

/**
 * Location details of a capture. All fields may be null.
 */
data class Location(
        val roadName: String?,
        val postCode: String?,
        val speedLimit: Int?,
        val units: String?
)
