/*
 * Annotation kept at runtime for types, carrying one required string value.
 */
package com.velrivel.rpc.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RpcService
{
	String value();
}
