package com.renvabex.tochki.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs a block every interval on a worker thread, from start() until stop() or until the owner is
 * destroyed. The first run comes one interval after start.
 */
class PeriodicTask(private val owner: LifecycleOwner) : DefaultLifecycleObserver {
	private var mExecutor: ScheduledExecutorService? = null
	private var mFuture: ScheduledFuture<*>? = null
	private var mObserving = false

	/** A running block is replaced. Must be called on the main thread. */
	@Synchronized
	fun start(intervalMillis: Long, block: () -> Unit) {
		stop()
		if (!mObserving) {
			mObserving = true
			owner.lifecycle.addObserver(this)
		}
		val executor = mExecutor ?: Executors.newSingleThreadScheduledExecutor().also { mExecutor = it }
		mFuture = executor.scheduleWithFixedDelay(block, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS)
	}

	/** May be called from the block itself. */
	@Synchronized
	fun stop() {
		mFuture?.cancel(false)
		mFuture = null
	}

	@Synchronized
	override fun onDestroy(owner: LifecycleOwner) {
		stop()
		mExecutor?.shutdown()
		mExecutor = null
		owner.lifecycle.removeObserver(this)
		mObserving = false
	}
}
