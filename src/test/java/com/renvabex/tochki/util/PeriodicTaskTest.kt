package com.renvabex.tochki.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class PeriodicTaskTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    private fun waitFor(condition: () -> Boolean) {
        val till = System.currentTimeMillis() + 3000
        while (!condition()) {
            if (System.currentTimeMillis() > till) throw AssertionError("timeout")
            Thread.sleep(10)
        }
    }

    /** The count stays put for a while, i.e. the block is no longer scheduled. */
    private fun assertStaysAt(counter: AtomicInteger) {
        // A run already under way when the task ends may still finish.
        Thread.sleep(50)
        val n = counter.get()
        Thread.sleep(200)
        assertEquals(n, counter.get())
    }

    @Test
    fun repeatsFromStartUntilStopOrDestroy() {
        val owner = Owner()
        owner.registry.currentState = Lifecycle.State.RESUMED
        val task = PeriodicTask(owner)
        val runs = AtomicInteger()

        task.start(20L) { runs.incrementAndGet() }
        waitFor { runs.get() >= 3 }
        task.stop()
        assertStaysAt(runs)

        // A new start replaces the block; going to the background keeps it running (the app's
        // own task works in the background), the end of the owner stops it for good.
        val second = AtomicInteger()
        task.start(20L) { second.incrementAndGet() }
        owner.registry.currentState = Lifecycle.State.CREATED
        val atStop = second.get()
        waitFor { second.get() >= atStop + 2 }
        assertStaysAt(runs)
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertStaysAt(second)
        assertTrue(runs.get() >= 3)
    }
}
