package com.taldarix.nightfront.targets

import com.taldarix.nightfront.stacking.Panel

/**
 * Callbacks for actions on a frame. Only [onFrameOnSky] may be null.
 */
class SkyChartCallbacks(
	val onFrameOnSky: ((Panel) -> Unit)?,
	val onMove: (Panel, Double, Double, Double) -> Unit,
	val onAstroBin: (Panel) -> Unit,
)
