@file:JvmName("SshTargetStepBaseKt")

package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.jetbrains.plugins.remotesdk.RemoteSdkBundle

/**
 * Lazy, so the bundle message is resolved on first use rather than at class load.
 */
val SSH_WIZARD_TITLE by lazy { RemoteSdkBundle.message("sst.target.creation.dialog.title.new.ssh.target") }
