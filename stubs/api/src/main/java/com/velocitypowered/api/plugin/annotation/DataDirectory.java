/*
 * Stand-in for the Velocity API's com.velocitypowered.api.plugin.annotation.DataDirectory,
 * compile-time and example-host use only: marks the injected data-folder Path.
 */
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface DataDirectory {
}
