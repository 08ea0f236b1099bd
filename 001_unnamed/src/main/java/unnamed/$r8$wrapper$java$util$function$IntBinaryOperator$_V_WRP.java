/*
 * Adapts an IntBinaryOperator by keeping a delegate and forwarding applyAsInt with both operands
 * in their original order.
 */
package unnamed;

import java.util.function.IntBinaryOperator;

public final class $r8$wrapper$java$util$function$IntBinaryOperator$_V_WRP implements IntBinaryOperator {
    final java.util.function.IntBinaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$IntBinaryOperator$_V_WRP(java.util.function.IntBinaryOperator intBinaryOperator) {
        this.wrappedValue = intBinaryOperator;
    }

    /**
     * Null maps to null. Any other operator gets a fresh wrapper, even if it is already one of
     * these wrappers.
     */
    public static IntBinaryOperator convert(java.util.function.IntBinaryOperator intBinaryOperator) {
        if (intBinaryOperator == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$IntBinaryOperator$_V_WRP(intBinaryOperator);
    }

    public int applyAsInt(int left, int right) {
        return this.wrappedValue.applyAsInt(left, right);
    }
}
