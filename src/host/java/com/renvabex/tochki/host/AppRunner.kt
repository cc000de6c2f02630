package com.renvabex.tochki.host

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric, the app's host here, started as a phone starts the app: the manifest's content providers
 * (FirebaseInitProvider, androidx.startup's InitializationProvider, ...) are installed before
 * Application.onCreate, and external storage (where the app keeps its logs and files) is mounted. Plain
 * RobolectricTestRunner leaves the providers out and reports external storage removed.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        sandbox.robolectricClassLoader.loadClass("org.robolectric.shadows.ShadowEnvironment")
            .getMethod("setExternalStorageState", String::class.java).invoke(null, "mounted")
        // bindService binds the app's real services (Firebase's SessionLifecycleService, ...), not a null binder
        System.setProperty("robolectric.bindRealServices", "true")
        // Retrofit hands its answers to the main thread, as on a phone, only when it finds the VM named Dalvik
        val vmName = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, sandbox.robolectricClassLoader)
        } finally {
            System.setProperty("java.vm.name", vmName)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
