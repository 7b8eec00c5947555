package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * How NightFront stacks real files.
 */
interface StackRunner {
  /**
   * Runs one stack, reporting progress line by line through [onLine] and polling
   * [isCancelled] for cancellation.
   */
  fun startRun(
    spec: StackSpec,
    onLine: (String) -> Unit,
    isCancelled: () -> Boolean,
  ): RunHandle

  /**
   * Runs a [RunSpec], reporting lines through [onLine], polling [isCancelled] and
   * reporting failures through [onError].
   */
  fun runSiril(
    spec: RunSpec,
    onLine: (String) -> Unit,
    isCancelled: () -> Boolean,
    onError: (String) -> Unit = {},
  ): RunHandle

  /**
   * Reads a finished stack.
   */
  fun openStack(path: Path): LiveStack

  /** Runs a [StackRequest]; the default refuses, naming the implementing class. */
  fun runStack(
    request: StackRequest,
    onLine: (String) -> Unit,
    isCancelled: () -> Boolean,
    onError: (String) -> Unit,
  ): StackRun = throw UnsupportedOperationException(
    "${this::class.simpleName} does not run Siril stacks — only LiveEngineProcesses does")
}
