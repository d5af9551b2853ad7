// Stand-in for the host's UI helpers: EDT checks, invoke helpers, borders and BorderLayoutPanel.
package com.intellij.util.ui

import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object EDT {
  @JvmStatic fun isCurrentThreadEdt(): Boolean = SwingUtilities.isEventDispatchThread()
}

object UIUtil {
  @JvmStatic fun invokeAndWaitIfNeeded(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
}

object JBUI {
  object Borders {
    /**
     * The sizes are used as plain pixels here, unlike the host's JBUI.Borders.empty, which scales
     * them for the screen.
     */
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = EmptyBorder(vertical, horizontal, vertical, horizontal)
  }
}

