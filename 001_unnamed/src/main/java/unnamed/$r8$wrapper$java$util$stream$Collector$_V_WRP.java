/*
 * Adapts a Collector by holding a delegate and answering each of its parts from it. supplier,
 * accumulator, combiner and finisher each take the delegate's function and pass it through the
 * matching adapter's convert. characteristics returns the delegate's set directly. A stream calls
 * these parts to create, fill, merge and finish a result container.
 */
package unnamed;

import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import java.util.Set;

public final class $r8$wrapper$java$util$stream$Collector$_V_WRP implements Collector {
    final java.util.stream.Collector wrappedValue;

    private $r8$wrapper$java$util$stream$Collector$_V_WRP(java.util.stream.Collector collector) {
        this.wrappedValue = collector;
    }

    public static Collector convert(java.util.stream.Collector collector) {
        // Null collectors stay null instead of being wrapped.
        if (collector == null) {
            return null;
        }
        return new $r8$wrapper$java$util$stream$Collector$_V_WRP(collector);
    }

    public BiConsumer accumulator() {
        return $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(this.wrappedValue.accumulator());
    }

    public Set characteristics() {
        return this.wrappedValue.characteristics();
    }

    @Override
    public BinaryOperator combiner() {
        return $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(this.wrappedValue.combiner());
    }

    @Override
    public Function finisher() {
        return $r8$wrapper$java$util$function$Function$_V_WRP.convert(this.wrappedValue.finisher());
    }

    public Supplier supplier() {
        return $r8$wrapper$java$util$function$Supplier$_V_WRP.convert(this.wrappedValue.supplier());
    }
}
