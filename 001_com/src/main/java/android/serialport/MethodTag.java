/*
 * Declares a method annotation, visible at runtime, whose one required value is a string that
 * reflection can read.
 */
package android.serialport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MethodTag {
    String value();  //串口端通知androidID
}
