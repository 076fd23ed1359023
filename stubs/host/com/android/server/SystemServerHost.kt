/*
 * Stand-in for the Android system server as the module's host: the device's build, the system
 * server's class loader and BroadcastController, the framework's loading of the module's entry
 * class, and the binder calls into the controller, made through the Xposed stand-in so that the
 * module's hooks run.
 */
package com.android.server

import android.app.ActivityThread
import android.app.IApplicationThread
import android.content.IIntentReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import com.android.internal.os.BackgroundThread
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.net.URL
import java.net.URLClassLoader
import org.robolectric.util.ReflectionHelpers

/** Loads com.android.server.am from the stand-in first, everything else from the parent. */
class SystemServerClassLoader(parent: ClassLoader) : URLClassLoader(
    arrayOf(URL(parent.getResource("com/android/server/am/BroadcastController.class"), "../../../../")),
    parent,
) {
    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (!name.startsWith("com.android.server.am.")) super.loadClass(name, resolve)
        else synchronized(getClassLoadingLock(name)) { findLoadedClass(name) ?: findClass(name) }
}

fun Any.field(name: String): Any? = javaClass.getField(name).get(this)

private fun Any.invoke(name: String, vararg args: Any?) = javaClass.methods.single { it.name == name }.invoke(this, *args)

class SystemServerHost(display: String) {
    val classLoader = SystemServerClassLoader(javaClass.classLoader!!)
    val controller: Any = classLoader.loadClass("com.android.server.am.BroadcastController").getConstructor().newInstance()
    private val queue = controller.field("mBroadcastQueue")!!
    private val register = controller.javaClass.methods.single { it.name == "registerReceiverWithFeatureTraced" }
    private val unregister = controller.javaClass.getMethod("unregisterReceiverTraced", IIntentReceiver::class.java)

    /** The system server's own app thread, a local Binder. */
    val appThread: IApplicationThread = ActivityThread.currentActivityThread().applicationThread

    @Suppress("UNCHECKED_CAST")
    val registeredReceivers get() = controller.field("mRegisteredReceivers") as Map<IBinder, List<*>>

    init {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        ReflectionHelpers.setStaticField(Build::class.java, "DISPLAY", display)
    }

    /** Creates the entry class that META-INF/xposed/java_init.list names, as the framework does. */
    fun newModule(): XposedModule {
        val entry = javaClass.classLoader!!.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
        return Class.forName(entry).getConstructor().newInstance() as XposedModule
    }

    fun startModule() = newModule().also {
        it.onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam(classLoader))
    }

    /** The framework's hot reload: asks [old], then hands its saved state and hooks to a new instance. */
    fun hotReload(old: XposedModule): XposedModule? {
        val param = XposedModuleInterface.HotReloadingParam()
        if (!old.onHotReloading(param)) return null
        return newModule().also {
            it.onHotReloaded(XposedModuleInterface.HotReloadedParam(true, param.savedInstanceState, old.hookHandles.toList()))
        }
    }

    /** Registers [receiver] with the system server's own app thread as the caller. */
    fun registerReceiver(receiver: IIntentReceiver, filter: IntentFilter?, callerPackage: String = "android") =
        XposedInterface.call(register, controller, appThread, callerPackage, null, null, receiver, filter, null, 0, 0)

    fun unregisterReceiver(receiver: IIntentReceiver) = XposedInterface.call(unregister, controller, receiver)

    /** Sends [intent] to the matching receivers; returns its BroadcastRecord. */
    fun sendBroadcast(intent: Intent, resultCode: Int = 0, data: String? = null, extras: Bundle? = null): Any =
        queue.invoke("enqueueBroadcast", intent, resultCode, data, extras)!!

    /** A receiver's answer, from the system server's process, to the broadcast scheduled for it. */
    fun finishReceiver(resultCode: Int, data: String?, extras: Bundle?) =
        controller.invoke("finishReceiver", appThread.asBinder(), resultCode, data, extras, false)

    /** Waits until the background thread has run what was posted to it, and what that posted. */
    fun drainBackgroundThread() = repeat(3) { BackgroundThread.getHandler().runWithScissors({}, 10_000) }
}
