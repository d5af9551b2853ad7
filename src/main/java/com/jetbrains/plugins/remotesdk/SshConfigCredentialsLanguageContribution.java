package com.jetbrains.plugins.remotesdk;

import com.intellij.remote.ext.CredentialsLanguageContribution;

/**
 * Extended by a language plug-in whose remote interpreters may use SSH-configuration credentials.
 */
public abstract class SshConfigCredentialsLanguageContribution implements CredentialsLanguageContribution {
}
