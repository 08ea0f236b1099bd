/*
 * Adapts a UnaryOperator by holding a delegate. apply forwards directly, while andThen and compose
 * convert their function argument, compose it on the delegate and wrap the result.
 */
package unnamed;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class $r8$wrapper$java$util$function$UnaryOperator$_V_WRP implements UnaryOperator {
    final java.util.function.UnaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$UnaryOperator$_V_WRP(java.util.function.UnaryOperator unaryOperator) {
        this.wrappedValue = unaryOperator;
    }

    public static UnaryOperator convert(java.util.function.UnaryOperator unaryOperator) {
        // Null maps to null. The private constructor is reached only through this method.
        if (unaryOperator == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$UnaryOperator$_V_WRP(unaryOperator);
    }

    /**
     * Composition yields a plain Function, so the result is wrapped with the Function adapter
     * rather than this class. compose below does the same with the order of application reversed.
     */
    public Function andThen(Function function) {
        return $r8$wrapper$java$util$function$Function$_V_WRP.convert(this.wrappedValue.andThen($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }

    public Object apply(Object value) {
        return this.wrappedValue.apply(value);
    }

    public Function compose(Function function) {
        return $r8$wrapper$java$util$function$Function$_V_WRP.convert(this.wrappedValue.compose($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }
}
