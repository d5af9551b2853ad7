// Stand-in for the host's RequiresEdt annotation.
package com.intellij.util.concurrency.annotations;

public @interface RequiresEdt {}
