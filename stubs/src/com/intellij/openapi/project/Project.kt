// Stand-in for the host's project: a folder with project services (plugin.xml's, else the class itself) and a disposed flag.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.serviceContainer.AlreadyDisposedException

open class Project(val name: String, val basePath: String?) : Disposable {
  private val services = mutableMapOf<Class<*>, Any>()
  var isDisposed = false
    private set

  @Synchronized
  fun <T> getService(serviceClass: Class<T>): T {
    if (isDisposed) throw AlreadyDisposedException("Project $name is disposed")
    @Suppress("UNCHECKED_CAST")
    return services.getOrPut(serviceClass) {
      val impl = ApplicationManager.getApplication().projectServices[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass
      if (impl.declaredConstructors.any { it.parameterCount == 1 }) Application.newInstance(impl, this) else Application.newInstance(impl)
    } as T
  }

  override fun dispose() {
    isDisposed = true
  }

  override fun toString(): String = "Project($name)"

  companion object {
    /** Services asked for with no project live here. */
    @JvmStatic val DEFAULT = Project("default", null)

    @JvmStatic fun orDefault(project: Project?): Project = project ?: DEFAULT
  }
}

interface DumbAware

abstract class DumbAwareAction(text: String?) : AnAction(text), DumbAware
