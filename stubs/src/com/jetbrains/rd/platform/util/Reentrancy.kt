// Stand-in for the remote-development backend's re-entrancy guard.
package com.jetbrains.rd.platform.util

/** Runs [action] unless this thread is already inside it. */
fun ThreadLocal<Boolean>.noReenter(action: () -> Unit) {
  if (get() == true) return
  set(true)
  try {
    action()
  }
  finally {
    set(false)
  }
}
