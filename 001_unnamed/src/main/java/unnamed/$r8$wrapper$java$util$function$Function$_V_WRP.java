/*
 * Adapts a Function by delegation and pairs with the _WRP class, which converts in the other
 * direction. Arguments to andThen and compose go through _WRP.convert before they reach the
 * delegate. The composed result is wrapped back with this class's convert.
 */
package unnamed;

import java.util.function.Function;

/**
 * Presents a java.util.function Function through the j$ Function interface by forwarding each call to it.
 */
public final class $r8$wrapper$java$util$function$Function$_V_WRP implements Function {
    final Function wrappedValue;

    private $r8$wrapper$java$util$function$Function$_V_WRP(Function function) {
        this.wrappedValue = function;
    }

    /**
     * Null in gives null out, so no wrapper is built around a missing function. A null argument to
     * andThen or compose therefore reaches the delegate as null.
     */
    public static Function convert(Function function) {
        if (function == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$Function$_V_WRP(function);
    }

    public Function andThen(Function function) {
        return convert(this.wrappedValue.andThen($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }

    public Object apply(Object value) {
        return this.wrappedValue.apply(value);
    }

    public Function compose(Function function) {
        return convert(this.wrappedValue.compose($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }
}
