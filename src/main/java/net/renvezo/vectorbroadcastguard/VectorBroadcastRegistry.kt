/*
 * Intercepts receiver registration and unregistration in the system server's broadcast controller.
 * Remote receivers registered by the vectord process under the "android" package are replaced with
 * a local VectorReceiverRelay. A shared map holds at most one relay per original receiver binder.
 * Unregistering the original receiver closes its relay. The relay's own cleanup later calls the
 * real unregister method reflectively and drops its map entry. Nothing is relayed until install
 * has set up both hooks.
 */
package net.renvezo.vectorbroadcastguard

import android.content.IIntentReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Process
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

class VectorBroadcastRegistry(
    private val module: XposedModule,
    private val loader: ClassLoader,
) {
    /**
     * Keyed by the original remote receiver's binder, not the relay, so the unregister hook finds
     * a relay only when the original receiver is passed in. The relay's own reflective unregister
     * call therefore falls through to the real method.
     */
    private val receivers = ConcurrentHashMap<IBinder, VectorReceiverRelay>()
    private val getBackgroundHandler =
        resolveBackgroundHandler()
    /**
     * The handler is only requested once the first relay needs it. The reflective Method is looked
     * up eagerly, so construction fails if the class or method is absent.
     */
    private val worker: Handler by lazy {
        getBackgroundHandler.invoke(null) as Handler
    }

    private fun resolveBackgroundHandler(): Method =
        loader.loadClass("com.android.internal.os.BackgroundThread").getDeclaredMethod("getHandler")

    fun hasReceivers(): Boolean = receivers.isNotEmpty()

    fun install() {
        val broadcastController = loader.loadClass("com.android.server.am.BroadcastController")
        // single throws unless exactly one declared method matches the name, return type, arity
        // and checked parameter types. An incompatible framework therefore makes install fail
        // rather than hook a different overload.
        val registerReceiver =
            broadcastController.declaredMethods.single {
                it.name == "registerReceiverWithFeatureTraced" &&
                        it.returnType == Intent::class.java &&
                        it.parameterCount == 9 &&
                        it.parameterTypes[0].name == "android.app.IApplicationThread" &&
                        it.parameterTypes[1] == String::class.java &&
                        it.parameterTypes[4] == IIntentReceiver::class.java &&
                        it.parameterTypes[5] == IntentFilter::class.java
            }
        val unregisterReceiver =
            broadcastController.getDeclaredMethod(
                "unregisterReceiverTraced",
                IIntentReceiver::class.java,
            )
        val retirement = ReceiverRetirement(loader, broadcastController)
        // Hooked first so that, if the register hook cannot be installed, the catch below can
        // remove it and leave neither hook active.
        val unregisterHook =
            module
                .hook(unregisterReceiver)
                .setId("vector-unregister-receiver")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    // Unregistering a relayed receiver closes the relay instead of calling through.
                    val relay = (chain.getArg(0) as? IIntentReceiver)?.let { receivers[it.asBinder()] }
                    if (relay != null) {
                        relay.close()
                        return@intercept null
                    }
                    chain.proceed()
                }
        try {
            module
                .hook(registerReceiver)
                .setId("vector-register-receiver")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val originalReceiver = chain.getArg(4) as? IIntentReceiver ?: return@intercept chain.proceed()
                    val originalBinder = originalReceiver.asBinder()
                    val caller = chain.getArg(0) as? IInterface
                    // Only remote receivers registered by the Vector daemon as "android" are relayed.
                    if (originalBinder is Binder || caller?.asBinder() !is Binder || chain.getArg(1) != "android" || !isVectorCaller()) {
                        return@intercept chain.proceed()
                    }
                    val controller = checkNotNull(chain.thisObject)
                    val relay =
                        receivers.computeIfAbsent(originalBinder) {
                            val registration = retirement.Registration(controller)
                            VectorReceiverRelay(
                                remote = originalReceiver,
                                worker = worker,
                                unregister = { retired ->
                                    try {
                                        registration.unregister(retired) {
                                            unregisterReceiver.invoke(controller, retired)
                                        }
                                    } finally {
                                        // The two-argument remove deletes the entry only while it
                                        // still maps to this relay, leaving any other relay for
                                        // the same binder in place.
                                        receivers.remove(originalBinder, retired)
                                    }
                                },
                                finishAbandoned = registration::finishAbandoned,
                            )
                        }
                    // A relay that is closed, or whose remote binder has died, refuses the
                    // registration, and the hook returns null without registering anything.
                    if (!relay.beginRegistration()) return@intercept null
                    val result =
                        try {
                            // The receiver argument is swapped for the relay, so the controller
                            // holds and calls the relay rather than the remote receiver.
                            val arguments = chain.args.toTypedArray()
                            arguments[4] = relay
                            chain.proceed(arguments)
                        } catch (throwable: Throwable) {
                            // The failure is reported to the relay before rethrowing, which may
                            // queue its cleanup.
                            relay.finishRegistration(accepted = false)
                            throw throwable
                        }
                    relay.finishRegistration(accepted = true)
                    result
                }
        } catch (throwable: Throwable) {
            unregisterHook.unhook()
            throw throwable
        }
    }

    // The caller must be a root or system process other than this one whose command line is "vectord".
    private fun isVectorCaller(): Boolean {
        val uid = Binder.getCallingUid()
        val pid = Binder.getCallingPid()
        // Rejects callers outside root and system, a non-positive pid, and calls made from within
        // this same process.
        if ((uid != Process.ROOT_UID && uid != Process.SYSTEM_UID) || pid <= 0 || pid == Process.myPid()) return false
        return try {
            // Only the first 64 bytes are read, and the first NUL-terminated argument must end
            // inside them. For "vectord\0-x", end is 7 and length is 10, which matches. A read
            // with no NUL gives end -1 and fails.
            FileInputStream("/proc/$pid/cmdline").use { stream ->
                val buffer = ByteArray(64)
                val length = stream.read(buffer)
                val end = buffer.indexOf(0.toByte())
                length > 0 &&
                    end in 1 until length &&
                    String(buffer, 0, end, Charsets.US_ASCII) == "vectord"
            }
        } catch (_: IOException) {
            false
        } catch (throwable: SecurityException) {
            Log.w("VectorBroadcastGuard", "Vector caller identity unavailable", throwable)
            false
        }
    }
}
