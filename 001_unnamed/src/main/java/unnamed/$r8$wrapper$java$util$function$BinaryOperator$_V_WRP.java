/*
 * Adapts a BinaryOperator by holding a delegate and forwarding apply to it unchanged. The private
 * constructor leaves convert as the only way to build one.
 */
package unnamed;

import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

public final class $r8$wrapper$java$util$function$BinaryOperator$_V_WRP implements BinaryOperator {
    final java.util.function.BinaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$BinaryOperator$_V_WRP(java.util.function.BinaryOperator binaryOperator) {
        this.wrappedValue = binaryOperator;
    }

    public static BinaryOperator convert(java.util.function.BinaryOperator binaryOperator) {
        // Null maps to null. There is no check for an existing wrapper, so converting a wrapper
        // nests another forwarding layer.
        if (binaryOperator == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$BinaryOperator$_V_WRP(binaryOperator);
    }

    /**
     * The composed result is a BiFunction, not a BinaryOperator, so it is wrapped with the
     * BiFunction adapter instead of this class.
     */
    public BiFunction andThen(Function function) {
        return $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(this.wrappedValue.andThen($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }

    public Object apply(Object first, Object second) {
        return this.wrappedValue.apply(first, second);
    }
}
