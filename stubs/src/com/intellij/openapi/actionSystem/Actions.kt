// Stand-in for the host's action system: actions, events, presentations and data keys read from a component's client properties.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

enum class ActionUpdateThread { BGT, EDT }

abstract class AnAction @JvmOverloads constructor(text: String? = null) {
  val templatePresentation = Presentation().apply { this.text = text }
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}

class Presentation {
  var text: String? = null
  var isEnabledAndVisible: Boolean = true
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(name) as T?
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey<Project>("project")
}

object PlatformDataKeys {
  @JvmField val TOOL_WINDOW_CONTENT_MANAGER = DataKey<ContentManager>("contentManager")
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

class ActionManager {
  fun getAction(id: String): AnAction? = ApplicationManager.getApplication().getAction(id)
  companion object {
    @JvmStatic fun getInstance() = ActionManager()
  }
}
