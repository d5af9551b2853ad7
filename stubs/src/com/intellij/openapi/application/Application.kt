// Stand-in for the host application: pooled threads, the EDT, and the plug-in registry read from META-INF/plugin.xml.
package com.intellij.openapi.application

import com.intellij.openapi.actionSystem.AnAction
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Application internal constructor() {
  val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "pooled").apply { isDaemon = true } }
  private val extensionClasses = mutableMapOf<String, MutableList<String>>()
  private val extensions = mutableMapOf<String, MutableList<Any>>()
  internal val projectServices = mutableMapOf<String, String>()
  internal val advancedSettingDefaults = mutableMapOf<String, String>()
  private val actionClasses = mutableMapOf<String, String>()
  private val actions = mutableMapOf<String, AnAction>()

  init {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().forEach { url ->
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      root.children("extensions").forEach { group ->
        val ns = group.getAttribute("defaultExtensionNs")
        group.children(null).forEach {
          if (it.tagName == "projectService") projectServices[it.getAttribute("serviceInterface")] = it.getAttribute("serviceImplementation")
          else if (it.tagName == "advancedSetting") advancedSettingDefaults[it.getAttribute("id")] = it.getAttribute("default")
          else extensionClasses.getOrPut("$ns.${it.tagName}") { mutableListOf() }.add(it.getAttribute("implementation"))
        }
      }
      root.children("actions").flatMap { it.children("action") }.forEach { actionClasses[it.getAttribute("id")] = it.getAttribute("class") }
    }
  }

  private fun Element.children(tag: String?): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  @Synchronized
  fun getExtensions(name: String): MutableList<Any> = extensions.getOrPut(name) {
    extensionClasses[name].orEmpty().mapTo(mutableListOf()) { newInstance(Class.forName(it)) }
  }

  @Synchronized
  fun getAction(id: String): AnAction? = actions[id] ?: actionClasses[id]?.let { newInstance(Class.forName(it)) as AnAction }?.also { actions[id] = it }

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
  fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)

  companion object {
    fun newInstance(cls: Class<*>, vararg args: Any): Any {
      val constructor = cls.declaredConstructors.first { it.parameterCount == args.size }
      constructor.isAccessible = true
      return constructor.newInstance(*args)
    }
  }
}

object ApplicationManager {
  private val instance by lazy { Application() }
  @JvmStatic fun getApplication(): Application = instance
}

/** The IDE build string comes from the system property `idea.build`. */
class ApplicationInfo {
  fun getBuild(): BuildNumber = BuildNumber(System.getProperty("idea.build", "1.0"))
  class BuildNumber(private val text: String) {
    fun asString(): String = text
  }
  companion object {
    @JvmStatic fun getInstance(): ApplicationInfo = ApplicationInfo()
  }
}
