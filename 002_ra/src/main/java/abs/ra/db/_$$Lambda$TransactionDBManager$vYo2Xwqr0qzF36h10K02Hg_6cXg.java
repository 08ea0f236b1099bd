/*
 * Stateless Function that maps a TransactionDTO to its route ID, reused through one static
 * instance.
 */
package abs.ra.db;

import abs.ra.dao.TransactionDTO;

import java.util.function.Function;

public final /* synthetic */ class _$$Lambda$TransactionDBManager$vYo2Xwqr0qzF36h10K02Hg_6cXg implements Function {
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final /* synthetic */ _$$Lambda$TransactionDBManager$vYo2Xwqr0qzF36h10K02Hg_6cXg INSTANCE = new _$$Lambda$TransactionDBManager$vYo2Xwqr0qzF36h10K02Hg_6cXg();

    private /* synthetic */ _$$Lambda$TransactionDBManager$vYo2Xwqr0qzF36h10K02Hg_6cXg() {
    }

    @Override // java.util.function.Function
    public /* synthetic */ Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The cast is unchecked, so any input that is not a TransactionDTO throws
        // ClassCastException.
        return ((TransactionDTO) obj).getRouteID();
    }

    @Override // java.util.function.Function
    public /* synthetic */ Function compose(Function function) {
        return Function.super.compose(function);
    }
}
