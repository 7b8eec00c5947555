package com.taldarix.nightfront.skymap

/** Where a position or scale hint came from: stated by the user, an earlier placement, or a named object. */
enum class HintKind { STATED, PLACEMENT, OBJECT }
