// Stand-in for the host's remote-SDK UI API.
package com.intellij.remote.ui

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteSdkProperties
import com.intellij.remote.ext.CredentialsEditor
import com.intellij.remote.ext.CredentialsLanguageContribution

fun interface BundleAccessor {
  fun message(key: String, vararg params: Any): String
}

interface CredentialsEditorProvider {
  fun isAvailable(languageContribution: CredentialsLanguageContribution): Boolean
  fun createEditor(project: Project?, languageContribution: CredentialsLanguageContribution,
                   parentForm: RemoteSdkEditorForm): CredentialsEditor<*>
  fun getDefaultInterpreterPath(bundleAccessor: BundleAccessor): String?
}

interface RemoteSdkEditorForm

fun interface RemoteSdkUpdatedCallback {
  fun updated(properties: RemoteSdkProperties)
}
