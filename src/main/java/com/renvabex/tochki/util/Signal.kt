package com.renvabex.tochki.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.IdentityHashMap

/**
 * A value whose changes are sent to observers, one per LifecycleOwner. An owner's observer is
 * dropped when the owner is destroyed. Observers run on the thread that sends.
 */
class Signal<T>(initialValue: T) : DefaultLifecycleObserver {
	@Volatile
	var value: T = initialValue
		private set

	private val observers = IdentityHashMap<LifecycleOwner, (T) -> Unit>()

	/** A second subscribe of the same owner replaces its observer. */
	fun subscribe(owner: LifecycleOwner, observer: (T) -> Unit) {
		owner.lifecycle.addObserver(this)
		synchronized(observers) { observers[owner] = observer }
	}

	fun subscribeAndInvoke(owner: LifecycleOwner, observer: (T) -> Unit) {
		subscribe(owner, observer)
		observer(value)
	}

	fun send(newValue: T) {
		value = newValue
		// A copy, so an observer may subscribe or be removed while the others run.
		val observersCopy = synchronized(observers) { observers.values.toList() }
		for (observer in observersCopy) observer(newValue)
	}

	fun sendIfChanged(newValue: T) {
		if (newValue != value) send(newValue)
	}

	override fun onDestroy(owner: LifecycleOwner) {
		owner.lifecycle.removeObserver(this)
		synchronized(observers) { observers.remove(owner) }
	}
}
