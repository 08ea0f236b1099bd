package abs.ra.db;

import abs.ra.dao.TransactionDTO;

import j$.util.function.Predicate;
import j$.util.function.Predicate$_CC;

/**
 * Stateless Predicate with a single shared INSTANCE. test casts its argument to TransactionDTO, so
 * another type throws ClassCastException.
 */
public final /* synthetic */ class _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0 implements Predicate {
    public static final /* synthetic */ _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0 INSTANCE = new _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0();

    private /* synthetic */ _$$Lambda$TransactionDBManager$t4nvdYSbZJMD8Dr1lIvgwR27Eb0() {
    }

    @Override // j$.util.function.Predicate
    public /* synthetic */ Predicate and(Predicate predicate) {
        // and, negate and or fall back to the default Predicate combinators. Only test is specific
        // to this class.
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override // j$.util.function.Predicate
    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override // j$.util.function.Predicate
    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override // j$.util.function.Predicate
    public final boolean test(Object obj) {
        return TransactionDBManager._lambda$getTransactionForCustomerProductForContracts$1((TransactionDTO) obj);
    }
}
