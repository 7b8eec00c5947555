package com.taldarix.nightfront.app

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * File lock on gui.lock, so a second instance can detect a live one. The channel opens once and stays
 * open, since closing it releases the lock.
 */
public class LockFile(
    private val lockPath: Path,
) {
    /**
     * The channel is never closed here, so a lock taken on it lasts until it is released or the
     * process ends.
     */
    private var channel: FileChannel? = null
    private var heldLock: FileLock? = null

    private fun openChannel(): FileChannel =
        channel ?: run {
            lockPath.parent?.let(Files::createDirectories)
            FileChannel.open(
                lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
            ).also { channel = it }
        }

    public sealed interface LockState {
        /** The lock is held. */
        public class Held internal constructor(private val lock: FileLock) : LockState {
            public fun release() {
                runCatching { lock.release() }
            }
        }

        /** Another process -- or another channel in this one -- holds the lock. */
        public data object HeldElsewhere : LockState

        /** The lock could not be taken at all (I/O failure). */
        public data class Unavailable(val reason: String) : LockState
    }

    /** Tries to take the exclusive lock without blocking. */
    @Synchronized
    public fun tryLock(): LockState {
        return try {
            // tryLock returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds an overlapping one.
            val lock = openChannel().tryLock(0, Long.MAX_VALUE, false)
            if (lock == null) LockState.HeldElsewhere else LockState.Held(lock)
        } catch (_: OverlappingFileLockException) {
            LockState.HeldElsewhere
        } catch (e: IOException) {
            LockState.Unavailable("${lockPath.fileName} could not be locked (${e.message ?: e.javaClass.simpleName})")
        }
    }

    /**
     * Takes a shared lock on the file, polling every 50 ms until [timeoutMillis] passes. Returns true at
     * once when a shared lock taken earlier is still valid. False on timeout or I/O failure.
     */
    @Synchronized
    public fun acquireShared(timeoutMillis: Long = 5_000): Boolean {
        val held = heldLock
        // isValid turns false after release or once the channel closes.
        if (held != null && held.isValid) return true
        // For example, 5_000 ms becomes a deadline 5,000,000,000 ns ahead.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            val lock =
                try {
                    openChannel().tryLock(0, Long.MAX_VALUE, true)
                } catch (_: OverlappingFileLockException) {
                    // A lock held elsewhere in this JVM returns false at once, without polling.
                    return false
                } catch (e: IOException) {
                    System.err.println("NightFront: ${lockPath.fileName} could not be locked (${e.message ?: e.javaClass.simpleName}).")
                    return false
                }
            if (lock != null) {
                if (!lock.isShared) { // the platform granted an exclusive lock instead: never hold it
                    runCatching { lock.release() }
                    return false
                }
                heldLock = lock
                return true
            }
            // This is checked after an attempt, so a timeout of 0 still tries once.
            if (System.nanoTime() > deadline) return false
            Thread.sleep(50)
        }
    }

    public companion object {
        /**
         * One shared instance keeps every lock on a single channel, whereas a second LockFile on
         * the same path would get HeldElsewhere.
         */
        internal val instance: LockFile by lazy { LockFile(defaultLockPath()) }

        public fun defaultLockPath(): Path =
            Path.of(
                System.getProperty("user.home"),
                ".config",
                "nightfront",
                "gui.lock",
            )
    }
}
