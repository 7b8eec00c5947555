package com.taldarix.nightfront.astro

import com.taldarix.nightfront.app.Sensor

/** The frame on the sky. */
object Framing {
    /** The frame's width and height in degrees. */
    data class Footprint(val widthDeg: Double, val heightDeg: Double) {
        companion object {
            fun from(sensor: Sensor): Footprint = Footprint(sensor.widthDegrees, sensor.heightDegrees)
        }
    }
}
