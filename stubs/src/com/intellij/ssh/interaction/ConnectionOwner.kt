// Stand-in for the host's owner of SSH interactions (prompts and dialogs).
package com.intellij.ssh.interaction

import com.intellij.openapi.project.Project
import java.awt.Component

interface ConnectionOwner

object ConnectionOwnerFactory {
  @JvmStatic fun createConnectionOwnerWithDialogMessages(project: Project?, component: Component?): ConnectionOwner = object : ConnectionOwner {}
}
