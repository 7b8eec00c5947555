package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.MoonAvoidance

/** Named Moon-avoidance profiles that filter rows refer to. */
object MoonProfiles {
    /** Built-in profiles: broadband keeps far from the Moon, narrowband may come closer. */
    fun defaults(config: SessionConfig, site: ResolvedSite): Map<String, MoonAvoidance> =
        mapOf("broadband" to MoonAvoidance(config.minMoonDistance.coerceAtLeast(60.0)), "narrowband" to MoonAvoidance(config.minMoonDistance))

    /** The configured profiles over the defaults; a negative separation is warned about and skipped. */
    fun build(
        configured: Map<String, MoonAvoidance>?,
        defaults: Map<String, MoonAvoidance>,
        onWarning: (String) -> Unit,
    ): Map<String, MoonAvoidance> {
        val valid = configured.orEmpty().filter { (name, profile) ->
            (profile.separationDegrees in 0.0..180.0).also { ok ->
                if (!ok) onWarning("Moon profile '$name' has separation ${profile.separationDegrees}\u00b0, outside 0..180; it is ignored.")
            }
        }
        return defaults + valid
    }

    fun lookup(profiles: Map<String, MoonAvoidance>, name: String, filter: FilterType): MoonAvoidance? = profiles[name]
}
