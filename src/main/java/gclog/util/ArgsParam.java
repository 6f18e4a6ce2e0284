package gclog.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link CommandLineArguments} subclass as a parameter that takes a value,
 * e.g. {@code --time-units seconds}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ArgsParam {

    /**
     * Command line keys of the parameter, e.g. {"-f", "--file"}.
     */
    String[] keys();

    /**
     * Name of the value shown in the usage line.
     */
    String param();

    /**
     * Parameters are optional unless set otherwise.
     */
    boolean isOptional() default true;

    String help() default "";
}
