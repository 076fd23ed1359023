/*
 * Stand-in for the Xposed framework (libxposed API): the base class of a module's entry class.
 */
package io.github.libxposed.api

import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    /** The handles this instance made; the framework hands them to its successor on hot reload. */
    val hookHandles = mutableListOf<XposedInterface.HookHandle>()

    override fun hook(origin: Method) = XposedInterface.HookBuilder(this, origin)
}
