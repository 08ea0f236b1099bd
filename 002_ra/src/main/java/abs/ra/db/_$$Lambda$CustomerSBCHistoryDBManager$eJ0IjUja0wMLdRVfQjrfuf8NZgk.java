package abs.ra.db;

import abs.ra.dao.CustomerSBCHistoryDTO;

import j$.util.function.Function;
import j$.util.function.Function$_CC;

/**
 * Stateless Function with a single shared INSTANCE. apply casts its argument to
 * CustomerSBCHistoryDTO, so any other type throws ClassCastException.
 */
public final /* synthetic */ class _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk implements Function {
    public static final /* synthetic */ _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk INSTANCE = new _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk();

    private /* synthetic */ _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk() {
    }

    @Override // j$.util.function.Function
    public /* synthetic */ Function andThen(Function function) {
        // Composition uses the default Function behavior. This object only supplies apply.
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // j$.util.function.Function
    public final Object apply(Object obj) {
        return CustomerSBCHistoryDBManager._lambda$getSBCHistoryListForCustomerID$1((CustomerSBCHistoryDTO) obj);
    }

    @Override // j$.util.function.Function
    public /* synthetic */ Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
