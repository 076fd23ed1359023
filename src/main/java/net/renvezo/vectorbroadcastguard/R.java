package net.renvezo.vectorbroadcastguard;

/**
 * Generated resource class; holds no resources.
 */
public final class R {
  private R() { /* non-instantiable */ }
}
