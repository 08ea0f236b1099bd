package abs.ra.comparators;

import abs.ra.dao.InvoiceLineDTO;

import java.util.Comparator;

/**
 * Orders invoice lines by the wearer's locker, then by line number within one locker. Lockers
 * that are numbers compare by value (2 before 10) and come before other locker names, which
 * compare as text; lines without a locker come last.
 */
public class InvoiceLineComparatorByLockerNumberAndLineNumber implements Comparator<InvoiceLineDTO> {

    @Override
    public int compare(InvoiceLineDTO line1, InvoiceLineDTO line2) {
        int result = compareLockers(line1.getWearerLocker(), line2.getWearerLocker());
        if (result == 0) {
            result = Long.compare(line1.getLineNumber(), line2.getLineNumber());
        }
        return result;
    }

    private static int compareLockers(String locker1, String locker2) {
        String l1 = locker1 != null ? locker1.trim() : "";
        String l2 = locker2 != null ? locker2.trim() : "";
        if (l1.isEmpty() || l2.isEmpty()) {
            // An empty locker sorts after any filled one.
            return Boolean.compare(l1.isEmpty(), l2.isEmpty());
        }
        Long number1 = toNumber(l1);
        Long number2 = toNumber(l2);
        if (number1 != null && number2 != null) {
            return Long.compare(number1, number2);
        }
        if (number1 != null || number2 != null) {
            return number1 != null ? -1 : 1;
        }
        return l1.compareToIgnoreCase(l2);
    }

    private static Long toNumber(String locker) {
        try {
            return Long.parseLong(locker);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
