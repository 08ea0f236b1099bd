package unnamed;

import java.util.function.Supplier;

/**
 * Presents a java.util.function.Supplier through the j$ Supplier interface by forwarding each call
 * to it.
 */
public final class $r8$wrapper$java$util$function$Supplier$_V_WRP implements Supplier {
    final java.util.function.Supplier wrappedValue;

    private $r8$wrapper$java$util$function$Supplier$_V_WRP(java.util.function.Supplier supplier) {
        this.wrappedValue = supplier;
    }

    /**
     * A null input gives null rather than a wrapper.
     */
    public static Supplier convert(java.util.function.Supplier supplier) {
        if (supplier == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$Supplier$_V_WRP(supplier);
    }

    public Object get() {
        return this.wrappedValue.get();
    }
}
