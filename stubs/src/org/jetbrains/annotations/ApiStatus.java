// Stand-in for the host's ApiStatus annotations.
package org.jetbrains.annotations;

public final class ApiStatus {
  public @interface Internal {}
}
