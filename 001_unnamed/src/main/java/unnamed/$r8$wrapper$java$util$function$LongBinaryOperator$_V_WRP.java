/*
 * Adapts a LongBinaryOperator whose applyAsLong forwards both long operands, in order, to a held
 * delegate and returns its result, including whatever overflow behaviour the delegate has.
 */
package unnamed;

import java.util.function.LongBinaryOperator;

public final class $r8$wrapper$java$util$function$LongBinaryOperator$_V_WRP implements LongBinaryOperator {
    final java.util.function.LongBinaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$LongBinaryOperator$_V_WRP(java.util.function.LongBinaryOperator longBinaryOperator) {
        this.wrappedValue = longBinaryOperator;
    }

    public static LongBinaryOperator convert(java.util.function.LongBinaryOperator longBinaryOperator) {
        // A null operator converts to null rather than to a wrapper.
        if (longBinaryOperator == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$LongBinaryOperator$_V_WRP(longBinaryOperator);
    }

    public long applyAsLong(long left, long right) {
        return this.wrappedValue.applyAsLong(left, right);
    }
}
