// Stand-in for the host's Nls annotation.
package org.jetbrains.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface Nls {
  Capitalization capitalization() default Capitalization.NotSpecified;

  enum Capitalization {NotSpecified, Title, Sentence}
}
