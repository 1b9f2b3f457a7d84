/*
 * Runtime-retained method marker whose api number ApiRegistry reads to route incoming messages to
 * that method.
 */
package com.brirolor.mqtt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自定义的 API Method 注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface ApiMethod {
    int api();
}
