package com.taldarix.nightfront.app

/** An exclusion reason paired with an optional display name. */
public class HostWall(public val reason: String, public val name: String?)
