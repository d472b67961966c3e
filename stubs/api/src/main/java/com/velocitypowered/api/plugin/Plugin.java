/*
 * Stand-in for the Velocity API's com.velocitypowered.api.plugin.Plugin, compile-time and
 * example-host use only: the annotation on a Velocity plugin's main class.
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

    String id();

    String name() default "";

    String version() default "";

    String[] authors() default {};
}
