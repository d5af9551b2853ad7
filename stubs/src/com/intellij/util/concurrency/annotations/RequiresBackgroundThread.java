// Stand-in for the host's RequiresBackgroundThread annotation.
package com.intellij.util.concurrency.annotations;

public @interface RequiresBackgroundThread {}
