// Stand-in for the host's StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
  @JvmStatic fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
  @JvmStatic fun trimEnd(s: String, suffix: String): String = s.removeSuffix(suffix)
  @JvmStatic fun join(parts: Array<String>, separator: String): String = parts.joinToString(separator)
  @JvmStatic fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
