/*
 * Adapts a BiFunction by holding a delegate and forwarding each call to it. Instances are created
 * only through convert. andThen converts its argument, composes it onto the delegate and wraps the
 * composed result again.
 */
package unnamed;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class $r8$wrapper$java$util$function$BiFunction$_V_WRP implements BiFunction {
    final java.util.function.BiFunction wrappedValue;

    private $r8$wrapper$java$util$function$BiFunction$_V_WRP(java.util.function.BiFunction biFunction) {
        this.wrappedValue = biFunction;
    }

    public static BiFunction convert(java.util.function.BiFunction biFunction) {
        // Null stays null rather than becoming a wrapper with no delegate.
        if (biFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$BiFunction$_V_WRP(biFunction);
    }

    public BiFunction andThen(Function function) {
        return convert(this.wrappedValue.andThen($r8$wrapper$java$util$function$Function$_WRP.convert(function)));
    }

    public Object apply(Object first, Object second) {
        return this.wrappedValue.apply(first, second);
    }
}
