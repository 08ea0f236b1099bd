/*
 * Adapts a ToIntFunction by holding a delegate and forwarding applyAsInt straight to it, including
 * a null argument.
 */
package unnamed;

import java.util.function.ToIntFunction;

public final class $r8$wrapper$java$util$function$ToIntFunction$_V_WRP implements ToIntFunction {
    final java.util.function.ToIntFunction wrappedValue;

    private $r8$wrapper$java$util$function$ToIntFunction$_V_WRP(java.util.function.ToIntFunction toIntFunction) {
        this.wrappedValue = toIntFunction;
    }

    public static ToIntFunction convert(java.util.function.ToIntFunction toIntFunction) {
        // Null maps to null. Any non-null function gets a new wrapper.
        if (toIntFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ToIntFunction$_V_WRP(toIntFunction);
    }

    public int applyAsInt(Object value) {
        return this.wrappedValue.applyAsInt(value);
    }
}
