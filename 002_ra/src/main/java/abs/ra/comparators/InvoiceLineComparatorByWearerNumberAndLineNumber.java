package abs.ra.comparators;

import abs.ra.dao.InvoiceLineDTO;

import java.util.Comparator;

/**
 * Orders invoice lines by wearer number, then by line number within one wearer.
 */
public class InvoiceLineComparatorByWearerNumberAndLineNumber implements Comparator<InvoiceLineDTO> {

    @Override
    public int compare(InvoiceLineDTO line1, InvoiceLineDTO line2) {
        int result = Long.compare(line1.getWearerNumber(), line2.getWearerNumber());
        if (result == 0) {
            result = Long.compare(line1.getLineNumber(), line2.getLineNumber());
        }
        return result;
    }
}
