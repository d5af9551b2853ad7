// Stand-in for the host's console text kinds.
package com.intellij.execution.ui

class ConsoleViewContentType
