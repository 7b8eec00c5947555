package com.taldarix.nightfront.targets

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A column of the transit candidate list, in display order, with its header [title] and cell [width]. */
enum class DetailColumn(val title: String, val width: Dp) {
    Mid("Mid", 52.dp),
    Ingress("Ingress", 60.dp),
    Egress("Egress", 60.dp),
    Observable("Observable", 96.dp),
    MaxAlt("Max alt", 60.dp),
    Depth("Depth", 76.dp),
    HostV("Host V", 56.dp),
    Priority("ExoClock", 72.dp),
}
