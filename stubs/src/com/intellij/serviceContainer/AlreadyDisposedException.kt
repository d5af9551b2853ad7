// Stand-in for the host's exception for a service asked of a disposed project.
package com.intellij.serviceContainer

class AlreadyDisposedException(message: String) : RuntimeException(message)
