/*
 * Holds raw SQL strings whose ? placeholders callers must bind in the order they appear. The
 * queries count container scans for a stop and list transport items still to scan. They also sum
 * transaction double1 amounts on an invoice's lines for six transaction types, optionally split by
 * line type and by whether wearerNumber is 0.
 */
package abs.ra.db;

public class PreparedQueries {

    /**
     * Binds the stop id, then the transaction type, and counts transactions whose long2 is
     * container type 0. Because of GROUP BY, it returns no row rather than a 0 count when nothing
     * matches.
     */
    public static final String GET_NR_OF_ITEMS_SCANNED_FOR_CONTAINER_TYPE_UNCHEDULED = "SELECT count( ct.id )\n" +
            "  FROM transactiondto td, \n" +
            "       containertypedto ct\n" +
            " WHERE ct.id = td.long2 AND ct.id = 0\n" +
            "       AND\n" +
            "       td.stopdto_id = ?\n\t\t\t\tAND td.type = ?\n" +
            "  GROUP BY ct.id";

    /**
     * Binds stop id, stop id, then type. The first branch counts distinct item idcodes per
     * container type for the stop. The second branch adds container type 0 with toDeliver 0 when
     * the stop has transactions of that type, so type 0 shows even without items. The outer GROUP
     * BY keeps one row per container type.
     */
    public static final String GET_NR_OF_CONTAINERS_TO_DELIV = "SELECT x.containertype,\n" +
            "       x.description,\n" +
            "       x.toDeliver\n" +
            "  FROM ( \n" +
            "    SELECT ti.containertypedto_id containertype,\n" +
            "           ct.description description,\n" +
            "           count( DISTINCT ti.idcode ) AS toDeliver\n" +
            "      FROM transportitemdto ti, \n" +
            "           containertypedto ct\n" +
            "     WHERE ct.id = ti.containertypedto_id \n" +
            "           AND\n" +
            "           ti.stopdto_id = ?\n" +
            "          GROUP BY containertype\n" +
            "    UNION\n" +
            "    SELECT ti.long2 containertype,\n" +
            "           ct.description description,\n" +
            "           0\n" +
            "      FROM transactiondto ti, \n" +
            "           containertypedto ct\n" +
            "     WHERE ct.id = ti.long2 \n" +
            "           AND\n" +
            "           ti.stopdto_id = ? \n" +
            "           AND\n" +
            "           ti.type = ? \n" +
                "\t\t\tAND  ct.id = 0" +
            "          GROUP BY containertype\n" +
            ") x\n" +
            "\n" +
            " GROUP BY x.containertype";


    /**
     * Binds the container type id, then the stop id. It counts transactions linked through long1
     * to the stop's transport items of that container type.
     */
    public static final String GET_NR_OF_ITEMS_SCANNED_FOR_CONTAINER_TYPE = "select count(ct.id) from transactiondto td, containertypedto ct, transportitemdto ti where ti.containertypedto_id = ct.id and td.long1 = ti.id and ct.id = ? and td.stopdto_id = ? group by ct.id";

    /**
     * Binds the stop id. An item is still to scan when no transaction holds its id in long1 and no
     * transaction holds its idcode in string1.
     */
    public static final String GET_TRANSPORT_ITEMS_STILL_TO_SCAN = "select DISTINCT ct.description, ti.idcode " +
            " from transportitemDTO ti, stopDTO st, containertypeDTO ct " +
            " where st.id = ti.stopdto_id " +
            " and ti.stopdto_id = ? " +
            " and ti.containertypedto_id=ct.id " +
            " and not exists " +
            " (select * from transactionDTO td where td.long1 = ti.id) " +
            "AND ti.idcode NOT IN (SELECT t.string1 from TransactionDTO t WHERE t.string1 is not null)" ;

    /**
     * Binds six transaction types, then the invoice id. A null double1 counts as 0, and SUM over
     * no rows gives NULL rather than 0.
     */
    public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICE = "select sum(CASE\n" +
            "             WHEN tr.double1 is not null THEN\n" +
            "              tr.double1\n" +
            "             WHEN tr.double1 is null THEN\n" +
            "              0\n" +
            "           END)\n" +
            "  from invoicelineDTO il\n" +
            "  left outer join transactionDTO tr\n" +
            "    on tr.invoiceLineDto_id = il.id\n" +
            " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
            "   and il.invoice_id = ?\n" ;

    /**
     * Same sum as GET_AMOUNTS_ADJUSTED_FOR_INVOICE, with an eighth parameter: only lines whose
     * lineType equals it count.
     */
    public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICEAND_LINETYPE = "select sum(CASE\n" +
            "             WHEN tr.double1 is not null THEN\n" +
            "              tr.double1\n" +
            "             WHEN tr.double1 is null THEN\n" +
            "              0\n" +
            "           END)\n" +
            "  from invoicelineDTO il\n" +
            "  left outer join transactionDTO tr\n" +
            "    on tr.invoiceLineDto_id = il.id\n" +
            " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
            "   and il.invoice_id = ?\n" +
            " and il.lineType = ?";

    /**
     * As above, but only lines whose lineType differs from the eighth parameter count.
     */
    public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICEAND_NOT_LINETYPE = "select sum(CASE\n" +
            "             WHEN tr.double1 is not null THEN\n" +
            "              tr.double1\n" +
            "             WHEN tr.double1 is null THEN\n" +
            "              0\n" +
            "           END)\n" +
            "  from invoicelineDTO il\n" +
            "  left outer join transactionDTO tr\n" +
            "    on tr.invoiceLineDto_id = il.id\n" +
            " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
            "   and il.invoice_id = ?\n" +
            " and il.lineType != ?";

    /**
     * The eighth parameter is the line type, and only lines with wearerNumber 0 count.
     */
    public static final String GET_AMOUNTS_FOR_INVOICEAND_AND_LINETYPE_WITHOUT_WEARER = "select sum(CASE\n" +
            "             WHEN tr.double1 is not null THEN\n" +
            "              tr.double1\n" +
            "             WHEN tr.double1 is null THEN\n" +
            "              0\n" +
            "           END)\n" +
            "  from invoicelineDTO il\n" +
            "  left outer join transactionDTO tr\n" +
            "    on tr.invoiceLineDto_id = il.id\n" +
            " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
            "   and il.invoice_id = ?\n" +
            " and il.lineType = ?  and il.wearerNumber = 0";

    /**
     * Same as the query above but for lines with a wearerNumber other than 0. For non-null wearer
     * numbers, the two add up to that line type's total.
     */
    public static final String GET_AMOUNTS_FOR_INVOICEAND_AND_LINETYPE_WITH_WEARER = "select sum(CASE\n" +
            "             WHEN tr.double1 is not null THEN\n" +
            "              tr.double1\n" +
            "             WHEN tr.double1 is null THEN\n" +
            "              0\n" +
            "           END)\n" +
            "  from invoicelineDTO il\n" +
            "  left outer join transactionDTO tr\n" +
            "    on tr.invoiceLineDto_id = il.id\n" +
            " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
            "   and il.invoice_id = ?\n" +
            " and il.lineType = ?  and il.wearerNumber != 0";
}
