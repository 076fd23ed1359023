/*
 * Stand-in for the Xposed framework (libxposed API): the callbacks and params this module uses.
 */
package io.github.libxposed.api

interface XposedModuleInterface {
    class SystemServerStartingParam(val classLoader: ClassLoader)

    class HotReloadingParam {
        var savedInstanceState: Any? = null
    }

    class HotReloadedParam(
        val isSystemServer: Boolean,
        val savedInstanceState: Any?,
        val oldHookHandles: List<XposedInterface.HookHandle>,
    )

    fun onSystemServerStarting(param: SystemServerStartingParam) {}

    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) {}
}
