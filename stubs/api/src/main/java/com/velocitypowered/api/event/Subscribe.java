/*
 * Stand-in for the Velocity API's com.velocitypowered.api.event.Subscribe, compile-time and
 * example-host use only: marks listener methods.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    PostOrder order() default PostOrder.NORMAL;
}
