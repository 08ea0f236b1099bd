/*
 * Stateless Predicate that accepts a GarmentIDDTO when SmartBarcodeHelper reports that its id code
 * is in smart barcode format.
 */
package abs.ra.db;

import abs.ra.dao.GarmentIDDTO;

import java.util.function.Predicate;

public final /* synthetic */ class _$$Lambda$GarmentIDDBManager$rdw6gtSablX_5OxEOb202R7P1aA implements Predicate {
    public static final /* synthetic */ _$$Lambda$GarmentIDDBManager$rdw6gtSablX_5OxEOb202R7P1aA INSTANCE = new _$$Lambda$GarmentIDDBManager$rdw6gtSablX_5OxEOb202R7P1aA();

    private /* synthetic */ _$$Lambda$GarmentIDDBManager$rdw6gtSablX_5OxEOb202R7P1aA() {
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
        // The format rule lives entirely in the helper singleton; the unchecked cast throws
        // ClassCastException for any input of another type.
        return abs.ra.helpers.SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(((GarmentIDDTO) obj).getIdCode());
    }
}
