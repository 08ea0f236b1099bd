package unnamed;

import java.util.function.ToDoubleFunction;

public final class $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP implements ToDoubleFunction {
    final java.util.function.ToDoubleFunction wrappedValue;

    private $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP(java.util.function.ToDoubleFunction toDoubleFunction) {
        this.wrappedValue = toDoubleFunction;
    }

    public static ToDoubleFunction convert(java.util.function.ToDoubleFunction toDoubleFunction) {
        // Null is passed back as null rather than wrapped.
        if (toDoubleFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP(toDoubleFunction);
    }

    public double applyAsDouble(Object value) {
        return this.wrappedValue.applyAsDouble(value);
    }
}
