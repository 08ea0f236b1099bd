/*
 * Stateless Function that maps a CustomerSBCHistoryDTO to the value of its
 * getFirstFiveCharOfSmartBarcode getter, reused through one static instance.
 */
package abs.ra.db;

import abs.ra.dao.CustomerSBCHistoryDTO;

import java.util.function.Function;

public final /* synthetic */ class _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk implements Function {
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final /* synthetic */ _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk INSTANCE = new _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk();

    private /* synthetic */ _$$Lambda$CustomerSBCHistoryDBManager$eJ0IjUja0wMLdRVfQjrfuf8NZgk() {
    }

    @Override // java.util.function.Function
    public /* synthetic */ Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The cast is unchecked, so any input of another type throws ClassCastException.
        return ((CustomerSBCHistoryDTO) obj).getFirstFiveCharOfSmartBarcode();
    }

    @Override // java.util.function.Function
    public /* synthetic */ Function compose(Function function) {
        return Function.super.compose(function);
    }
}
