// Stand-in for the host's UniqueNameGenerator.
package com.intellij.util.text

import java.util.function.Predicate

object UniqueNameGenerator {
  /** The first free of `prefix+defaultName+suffix`, then `...beforeNumber 2 afterNumber...`, 3 and on. */
  @JvmStatic fun generateUniqueName(defaultName: String, prefix: String, suffix: String, beforeNumber: String, afterNumber: String,
                                    validator: Predicate<String>): String {
    val plain = prefix + defaultName + suffix
    if (validator.test(plain)) return plain
    return generateSequence(2) { it + 1 }.map { "$prefix$defaultName$beforeNumber$it$afterNumber$suffix" }.first { validator.test(it) }
  }
}
