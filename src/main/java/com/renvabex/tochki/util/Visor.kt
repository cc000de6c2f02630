/*
 * Holds a value for use as a property delegate and calls every registered observer with each value
 * that is set; observers are keyed by owner identity, and an owner that is a LifecycleOwner is
 * dropped when its lifecycle reaches onDestroy.
 */
package com.renvabex.tochki.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.IdentityHashMap
import kotlin.reflect.KProperty

class Visor<T: Any?>(initialValue: T) : DefaultLifecycleObserver
{
	private var value: T = initialValue
	// Keys compare by reference, so subscribing the same owner again replaces its observer;
	// iteration order is not defined, so neither is notification order.
	private val observers = IdentityHashMap<Any, (T) -> Unit>()

	/**
	 * Registers [observer] under [owner]. An owner that is a [LifecycleOwner] is removed when it is destroyed.
	 */
	fun subscribe(owner: Any, observer: (T) -> Unit)
	{
		if (owner is LifecycleOwner)
		{
			owner.lifecycle.addObserver(this)
		}

		observers[owner] = observer
		logD("Visor", "visorId(${hashCode()}): subscribe() new size: ${observers.size} owner: $owner")
	}

	fun subscribeAndInvoke(owner: Any, observer: (T) -> Unit)
	{
		subscribe(owner, observer)
		// Registers first, then delivers the current value once to this observer only.
		observer(value)
		logD("Visor", "visorId(${hashCode()}): subscribeAndInvoke() new size: ${observers.size} owner: $owner")
	}

	fun remove(owner: Any)
	{
		observers.remove(owner)
		logD("Visor", "visorId(${hashCode()}): remove() new size: ${observers.size} owner: $owner")
	}

	fun size() = observers.size

	override fun onDestroy(owner: LifecycleOwner)
	{
		super.onDestroy(owner)
		logD("Visor", "visorId(${hashCode()}): onDestroy() size before: ${observers.size}")
		remove(owner)
	}

	operator fun getValue(thisRef: Any?, prop: KProperty<*>): T = value

	// Every set notifies, even when the new value equals the old one.
	operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: T)
	{
		this.value = value

		// Iterate over a copy and skip observers removed in the meantime
		val observersCopy = observers.values.toList()

		for (observer in observersCopy)
		{
			if (observers.values.contains(observer))
				observer(value)
		}
	}

	protected fun finalize()
	{
		logD("Visor", "visorId(${hashCode()}): finalize() size before: ${observers.size}")
		observers.clear()
	}
}
