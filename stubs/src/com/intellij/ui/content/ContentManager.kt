// Stand-in for the host's tool-window content manager.
package com.intellij.ui.content

interface ContentManager
