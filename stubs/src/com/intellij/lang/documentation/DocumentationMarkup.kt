// Stand-in for the host's documentation markup constants.
package com.intellij.lang.documentation

object DocumentationMarkup {
  const val INFORMATION_ICON = "&#9432;"
}
