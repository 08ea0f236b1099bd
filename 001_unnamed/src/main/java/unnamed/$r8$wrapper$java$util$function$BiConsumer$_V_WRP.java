/*
 * Adapts a BiConsumer by holding one and forwarding every call to it. Instances come only from
 * convert. andThen wraps the delegate's combined consumer with convert as well, so chaining keeps
 * returning wrapped objects.
 */
package unnamed;

import java.util.function.BiConsumer;

/**
 * Presents a java.util.function.BiConsumer through the j$ BiConsumer interface by forwarding each
 * call to it.
 */
public final class $r8$wrapper$java$util$function$BiConsumer$_V_WRP implements BiConsumer {
    final java.util.function.BiConsumer wrappedValue;

    private $r8$wrapper$java$util$function$BiConsumer$_V_WRP(java.util.function.BiConsumer biConsumer) {
        this.wrappedValue = biConsumer;
    }

    /**
     * A null delegate yields null instead of a wrapper, so callers can convert an optional
     * consumer without checking it first.
     */
    public static BiConsumer convert(java.util.function.BiConsumer biConsumer) {
        if (biConsumer == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$BiConsumer$_V_WRP(biConsumer);
    }

    public void accept(Object first, Object second) {
        this.wrappedValue.accept(first, second);
    }

    public BiConsumer andThen(BiConsumer biConsumer) {
        return convert(this.wrappedValue.andThen(biConsumer));
    }
}
