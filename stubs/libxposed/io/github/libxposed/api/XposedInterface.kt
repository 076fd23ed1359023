/*
 * Stand-in for the Xposed framework (libxposed API): the members this module calls. It hooks in
 * the place of ART: a call of a hooked method made through XposedInterface.call runs that
 * method's interceptors in turn, then the original method by reflection.
 */
package io.github.libxposed.api

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface XposedInterface {
    enum class ExceptionMode { PROTECTIVE }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    class Chain internal constructor(
        private val method: Method,
        val thisObject: Any?,
        val args: List<Any?>,
        private val next: List<Hooker>,
    ) {
        fun getArg(index: Int): Any? = args[index]

        fun proceed(): Any? = proceed(args.toTypedArray())

        // Hands the next interceptor, or the original method when none is left, these arguments.
        fun proceed(args: Array<Any?>): Any? {
            val hooker = next.firstOrNull() ?: return try {
                method.invoke(thisObject, *args)
            } catch (exception: InvocationTargetException) {
                throw exception.targetException
            }
            return hooker.intercept(Chain(method, thisObject, args.asList(), next.drop(1)))
        }
    }

    class HookHandle internal constructor(private val method: Method, internal val hooker: Hooker) {
        fun unhook() {
            hooks[method]?.remove(this)
        }
    }

    class HookBuilder internal constructor(private val module: XposedModule, private val method: Method) {
        fun setId(id: String) = this

        /**
         * The mode is ignored, so an interceptor's exception always reaches the caller, while the
         * framework's protective mode catches and logs it.
         */
        fun setExceptionMode(mode: ExceptionMode) = this

        fun intercept(hooker: Hooker): HookHandle =
            HookHandle(method, hooker).also {
                hooks.getOrPut(method) { CopyOnWriteArrayList() }.add(it)
                module.hookHandles += it
            }
    }

    fun hook(origin: Method): HookBuilder

    companion object {
        private val hooks = ConcurrentHashMap<Method, MutableList<HookHandle>>()

        /** Calls [method] as the hooked process does: through every interceptor still hooked. */
        fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? =
            Chain(method, thisObject, args.asList(), hooks[method].orEmpty().map { it.hooker }).proceed()
    }
}
