// Stand-in for the host's DigestUtil.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")
}
