/*
 * Adapts an ObjLongConsumer whose accept forwards the target object and the long value, unchanged
 * and in order, to a held delegate.
 */
package unnamed;

import java.util.function.ObjLongConsumer;

public final class $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP implements ObjLongConsumer {
    final java.util.function.ObjLongConsumer wrappedValue;

    private $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP(java.util.function.ObjLongConsumer objLongConsumer) {
        this.wrappedValue = objLongConsumer;
    }

    public static ObjLongConsumer convert(java.util.function.ObjLongConsumer objLongConsumer) {
        // A null consumer yields null, so every wrapper holds a non-null delegate.
        if (objLongConsumer == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP(objLongConsumer);
    }

    public void accept(Object target, long value) {
        this.wrappedValue.accept(target, value);
    }
}
