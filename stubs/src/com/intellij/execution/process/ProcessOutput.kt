// Stand-in for the host's captured process output.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)
