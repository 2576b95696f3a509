// Stand-in for the service engine's API, which can't be had: marks the components the engine scans for.
package com.ai.bmg.cst.common.cmpt.scan;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Cmpt {
}
