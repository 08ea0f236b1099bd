/*
 * Stateless Predicate that accepts a TransactionDTO whose type lies strictly between 500 and 599,
 * shared through one static instance.
 */
package abs.ra.db;

import abs.ra.dao.TransactionDTO;

import java.util.function.Predicate;

public final /* synthetic */ class _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0 implements Predicate {
    public static final /* synthetic */ _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0 INSTANCE = new _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0();

    private /* synthetic */ _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0() {
    }

    /**
     * The and, negate and or overrides only forward to the interface defaults.
     */
    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    @Override // java.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // Both bounds are exclusive, so types 501 and 598 pass while 500 and 599 fail.
        return ((TransactionDTO) obj).getType() > 500 && ((TransactionDTO) obj).getType() < 599;
    }
}
