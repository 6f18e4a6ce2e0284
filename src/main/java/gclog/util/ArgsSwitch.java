package gclog.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a boolean field of a {@link CommandLineArguments} subclass as a switch: a key without a
 * value that sets the field to true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgsSwitch {

    String[] keys();

    String help() default "";
}
