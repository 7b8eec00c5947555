package com.taldarix.nightfront.processing

/**
 * Stand-in declaration of [StackRunner] while nf/processing/StackRunner.kt cannot join the build
 * (its run types come with the stack-planning issue): delete this file when that file joins.
 */
interface StackRunner
