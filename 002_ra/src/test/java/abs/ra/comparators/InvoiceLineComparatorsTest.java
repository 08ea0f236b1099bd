/*
 * Checks two invoice-line comparators by sorting a few lines that carry only a line number, a
 * wearer number and a locker, and comparing the order of line numbers that results.
 */
package abs.ra.comparators;

import static org.junit.Assert.assertEquals;

import abs.ra.dao.InvoiceLineDTO;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The two orders the invoice lines screen offers besides the sequence. */
public class InvoiceLineComparatorsTest {

    private static InvoiceLineDTO line(int lineNumber, long wearerNumber, String locker) {
        InvoiceLineDTO line = new InvoiceLineDTO();
        line.setLineNumber(lineNumber);
        line.setWearerNumber(wearerNumber);
        line.setWearerLocker(locker);
        return line;
    }

    /**
     * Only the line numbers are returned, so each assertion states the expected order as a short
     * list.
     */
    private static List<Integer> sortedLineNumbers(Comparator<InvoiceLineDTO> order, InvoiceLineDTO... lines) {
        List<InvoiceLineDTO> list = new ArrayList<>(Arrays.asList(lines));
        list.sort(order);
        List<Integer> numbers = new ArrayList<>();
        list.forEach(l -> numbers.add(l.getLineNumber()));
        return numbers;
    }

    @Test
    public void byWearerNumberThenLineNumber() {
        assertEquals(Arrays.asList(4, 2, 1, 3), sortedLineNumbers(new InvoiceLineComparatorByWearerNumberAndLineNumber(),
                line(3, 2, ""), line(2, 1, ""), line(1, 2, ""), line(4, 0, "")));
    }

    /** Locker numbers by value (2 before 10), then locker names, then lines without a locker. */
    @Test
    public void byLockerThenLineNumber() {
        assertEquals(Arrays.asList(2, 1, 5, 3, 4, 6), sortedLineNumbers(new InvoiceLineComparatorByLockerNumberAndLineNumber(),
                line(6, 0, null), line(5, 1, "10"), line(4, 0, ""), line(3, 2, "A-12"), line(2, 3, "2"), line(1, 1, "10")));
    }
}
