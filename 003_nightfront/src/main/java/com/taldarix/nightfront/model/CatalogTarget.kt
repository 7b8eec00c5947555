package com.taldarix.nightfront.model

/** A resolved object: RA/Dec in degrees (J2000), magnitude (V) and angular size (arcmin) when known. */
data class CatalogTarget(
    val catalog: String,
    val catalogNumber: Int,
    val name: String,
    val ra: Double,
    val dec: Double,
    val objectType: String,
    val magnitude: Double?,
    val angularSize: Double?,
    val commonName: String? = null,
)
