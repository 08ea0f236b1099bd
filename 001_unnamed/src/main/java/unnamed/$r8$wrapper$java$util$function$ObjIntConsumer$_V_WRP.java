/*
 * Adapts an ObjIntConsumer: accept passes the target and the int straight to the stored delegate
 * and returns nothing.
 */
package unnamed;

import java.util.function.ObjIntConsumer;

public final class $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP implements ObjIntConsumer {
    final java.util.function.ObjIntConsumer wrappedValue;

    private $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP(java.util.function.ObjIntConsumer objIntConsumer) {
        this.wrappedValue = objIntConsumer;
    }

    public static ObjIntConsumer convert(java.util.function.ObjIntConsumer objIntConsumer) {
        // Null in gives null out. Otherwise a fresh wrapper is built on every call.
        if (objIntConsumer == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP(objIntConsumer);
    }

    public void accept(Object target, int value) {
        this.wrappedValue.accept(target, value);
    }
}
