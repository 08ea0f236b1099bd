/*
 * Adapts an ObjDoubleConsumer so that accept forwards the target object and the double to a held
 * delegate. Any side effects come from the delegate alone.
 */
package unnamed;

import java.util.function.ObjDoubleConsumer;

public final class $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP implements ObjDoubleConsumer {
    final java.util.function.ObjDoubleConsumer wrappedValue;

    private $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP(java.util.function.ObjDoubleConsumer objDoubleConsumer) {
        this.wrappedValue = objDoubleConsumer;
    }

    public static ObjDoubleConsumer convert(java.util.function.ObjDoubleConsumer objDoubleConsumer) {
        // A null consumer converts to null instead of a wrapper.
        if (objDoubleConsumer == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP(objDoubleConsumer);
    }

    public void accept(Object target, double value) {
        this.wrappedValue.accept(target, value);
    }
}
