package com.taldarix.nightfront.discovery

/** One comet or asteroid row of a loaded site file's small-body list. */
class SmallBodyRow
