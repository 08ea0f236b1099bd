/*
 * Mirrors the _V_WRP adapter: apply is forwarded to the held Function. Arguments to andThen and
 * compose are converted with _V_WRP.convert, and the composed result is wrapped with this class's
 * convert, so the two classes convert values back and forth.
 */
package unnamed;

import java.util.function.Function;

/**
 * Presents a j$ Function through the java.util.function Function interface by forwarding each call to it.
 */
public final class $r8$wrapper$java$util$function$Function$_WRP implements Function {
    final Function wrappedValue;

    private $r8$wrapper$java$util$function$Function$_WRP(Function function) {
        this.wrappedValue = function;
    }

    /**
     * Returns null for a null delegate instead of a wrapper, which lets the paired class pass a
     * null argument through unchanged.
     */
    public static Function convert(Function function) {
        if (function == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$Function$_WRP(function);
    }

    public Function andThen(Function function) {
        return convert(this.wrappedValue.andThen($r8$wrapper$java$util$function$Function$_V_WRP.convert(function)));
    }

    public Object apply(Object value) {
        return this.wrappedValue.apply(value);
    }

    public Function compose(Function function) {
        return convert(this.wrappedValue.compose($r8$wrapper$java$util$function$Function$_V_WRP.convert(function)));
    }
}
