/*
 * Data access for the WearerInventoryDTO table, mixing ORMLite query builders with raw SQL joins
 * against wearer, product, size, transaction, invoice line, stop and garment tables. Some lookups
 * match the row id and others the separate wearerInventoryID column, so callers must pass the kind
 * each method expects. postProcessUpdateLinkWearerInvAndInvLines copies loss data from invoice
 * lines into inventory rows and snapshots it in originalLossStatus.
 * updateWearerInventoryToHisOriginalValues later restores lossStatus from that snapshot. Most
 * methods log exceptions through RaLog and return an empty, null or false result instead of
 * throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.time.LocalDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearerInventoryDBManager extends RaBaseDaoImpl<WearerInventoryDTO, Long> {
    private static String TAG=WearerInventoryDBManager.class.getName();

    public WearerInventoryDBManager(Class<WearerInventoryDTO> clazz) throws SQLException{
        super(clazz);
    }

    public WearerInventoryDBManager(ConnectionSource connectionSource) throws SQLException{
        super(connectionSource,  WearerInventoryDTO.class);
    }

    /**
     * Returns the wearer's active inventories, ordered by product description and then size
     * description. The raw query only fixes the ids and their order; each row is then loaded in
     * full with queryForId, which costs one extra query per id. The inner joins drop inventories
     * whose product or size row is missing. On error, the rows loaded so far are returned.
     */
    public List<WearerInventoryDTO> getAllWearerInventoriesForWearer(long wearerId){
        List<WearerInventoryDTO> result=new ArrayList<WearerInventoryDTO>();
        try {
            GenericRawResults<String[]> riList=
                    this.queryRaw("select w.id " +
                            "  from WearerInventoryDTO w\n" +
                            ", \tProductDTO p, \n" +
                            "\tSizeDTO s\n" +
                            "where w.wearerDto_id = ?\n" +
                            "  and p.ID=w.productdtoID\n" +
                            "  and s.ID=w.sizedtoID\n" +
                            "  and w.activeYN = 1\n" +
                            "order by p.productdescription, s.sizedescription ", new String[]{wearerId + " "});

            for (String[] rs : riList.getResults()) {
                result.add(queryForId(new WearerInventoryDTO(Long.parseLong(rs[0])).getId()));
            }
        }catch(Exception e){
        	RaLog.e(TAG,"",e);
        }
        return result;
    }

    /**
     * True when some row, active or not, links this wearer, product and size. where.and(3) joins
     * the three preceding eq clauses with AND, and a query failure reads as false.
     */
    public boolean existWearerInventory(long wearerId, long productId, long sizeId) {
        WearerInventoryDTO wearerInventoryDTO = null;

        try {
        	QueryBuilder<WearerInventoryDTO,Long> queryBuilder = this.queryBuilder();
         	Where<WearerInventoryDTO, Long> where = queryBuilder.where();
         	where.eq("wearerDto_id", wearerId);
         	where.eq("productdtoID", productId);
         	where.eq("sizedtoID", sizeId);
         	where.and(3);
         	wearerInventoryDTO=queryBuilder.queryForFirst();
        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }

        return  wearerInventoryDTO!=null;
    }

    /**
     * True when the wearer's or the inventory's DATEINACTIVE is at or before the value of
     * ABSDateUtils.getLocalDateLong(), or when the inventory points to a transaction whose type is
     * not 314. If none of these holds, it still returns true when the current app wearer has a
     * type 350 transaction; that wearer need not be this inventory's wearer. Errors give false.
     */
    public boolean isWearerInventoryInactiveOrHasATransactionDefined(final long wearerInventoryId) {


        try
		    {
        // The outer join on TRANSACTIONDTO keeps rows with no transaction, so the date checks in
        // this query apply to every row.
        GenericRawResults<String[]> riList=
            this.queryRaw(
              "select WI.ID\n"+
               "  from WEARERINVENTORYDTO WI\n"+
               "  join WEARERDTO W\n"+
               "    on WI.WEARERDTO_ID = W.ID\n"+
               "  left join TRANSACTIONDTO T\n"+
               "    on WI.TRANSACTIONDTO_ID = T.ID\n"+
               " where (W.DATEINACTIVE <= ? or WI.DATEINACTIVE <= ? or (WI.TRANSACTIONDTO_ID is not null and T.TYPE != ?))\n"+
               "   and WI.ID = ?"
                    , new String[]{String.valueOf(ABSDateUtils.getLocalDateLong())
                      , String.valueOf(ABSDateUtils.getLocalDateLong()), String.valueOf(314)
                      , String.valueOf(wearerInventoryId)});

                    // The query returns at most one row, since it filters on WI.ID. If
                    // TRANSACTIONDTO_ID is set but no TRANSACTIONDTO row matches, T.TYPE is null,
                    // and only the date tests can make the row match.
                    if (!riList.getResults().isEmpty()) {
                        return true;
                    }
                return null != DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByTypeForWearer(RouteAssistantApp.getCurrentWearerID(), 350);
            } catch (Exception e) {
			    	RaLog.e(TAG, e);
			    }
        return false;
    }

    public boolean hasUniqueGarments(long wearerInventoryId){
        try{
            GenericRawResults<String[]> riResult=this.queryRaw(" select GarmentIDDTO.id\n" +
                    " from WearerInventoryDTO, GarmentIDDTO\n" +
                    " where WearerInventoryDTO.id = ?\n" +
                    " and GarmentIDDTO.wearerInventoryID = WearerInventoryDTO.wearerInventoryId",
                    new String[]{wearerInventoryId+""});

            List<String[]> g=riResult.getResults();
            return !g.isEmpty();
        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }

        return false;
    }

    /**
     * Finds the first row tied to the transaction, split by the sign of wearerInventoryID:
     * greaterZero true takes values 1 and up, false takes 0 and below. Returns null when nothing
     * matches or the query fails.
     */
    public WearerInventoryDTO findWearerIventoryWithSameTransID(long transID, boolean greaterZero){
        WearerInventoryDTO wearerInventoryDTO = null;
        try {
            QueryBuilder<WearerInventoryDTO,Long> queryBuilder = this.queryBuilder();
            Where<WearerInventoryDTO, Long> where = queryBuilder.where();
            where.eq("transactionDto_id", transID);
            if(greaterZero)
            {
                where.ge("wearerInventoryID", 1);
            }
            else
            {
                where.le("wearerInventoryID", 0);
            }
            where.and(2);
            wearerInventoryDTO=queryBuilder.queryForFirst();
        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }
        return wearerInventoryDTO;
    }

    /**
     * Builds lightweight inventories for a wearer from one joined query. It fills only customer,
     * changes per week, max inventory, product, emblem template and finishing method, and leaves
     * ids and sizes unset. Only customer products whose PRODUCTCONVERTEDID is 0 are kept. If no
     * wearer has this id, queryForId gives null, the next line throws, and the empty list is
     * returned.
     */
    public List<WearerInventoryDTO>getActiveWearerInventoriesForWearer(long wearerId){

        List<WearerInventoryDTO> result= new ArrayList<WearerInventoryDTO>();

        try{
            WearerDTO wearerDTO = ((DatabaseHelper) DatabaseHelper
                    .getInstance()).getWearerDBMgr().queryForId
                    (wearerId);

            // isToday is 1 when the wearer's DATEINACTIVE is on or after today's date as converted
            // by ABSDateUtils.fromLocalDateToLong. Example: a wearer whose inactive date is
            // tomorrow gives 1, so only rows with ACTIVEYN 1 and their own DATEINACTIVE on or
            // after today are returned. A wearer already inactive gives 0, and every matching
            // inventory is returned.
            int isToday =(wearerDTO.getDateInactive()>=ABSDateUtils.fromLocalDateToLong(LocalDate.now())) ?1:0;
            String query = "select WI.CUSTOMERID,\n" +
                    "       WI.CHANGESPERWEEK,\n" +
                    "       WI.MAXINV,\n" +
                    "       WI.PRODUCTDTOID,\n" +
                    "       P.PRODUCTCODE,\n" +
                    "       P.PRODUCTDESCRIPTION,\n" +
                    "       WI.EMBLEMTEMPLATEDTOID,\n" +
                    "       ET.TEMPLATECODE,\n" +
                    "       ET.TEMPLATEDESCRIPTION,\n" +
                    "       WI.FINISHINGMETHODDTOID,\n" +
                    "       FM.FINISHINGMETHODCODE,\n" +
                    "       FM.FINISHINGMETHODDESCRIPTION\n" +
                    "  from WEARERINVENTORYDTO WI,\n" +
                    "       WEARERDTO          W,\n" +
                    "       PRODUCTDTO         P,\n" +
                    "       CUSTOMERPRODUCTDTO CP,\n" +
                    "       SIZEDTO            S,\n" +
                    "       FINISHINGMETHODDTO FM\n" +
                    "       left outer join EMBLEMTEMPLATEDTO ET\n" +
                    "           on (WI.EMBLEMTEMPLATEDTOID = ET.ID)\n" +
                    " where WI.WEARERDTO_ID = W.ID\n" +
                    "   and W.ID = ?\n" +
                    "   and WI.PRODUCTDTOID = P.ID\n" +
                    "   and WI.PRODUCTDTOID = CP.PRODUCTDTO_ID\n" +
                    "   and WI.CUSTOMERID = CP.CUSTOMER_ID\n" +
                    "   and CP.PRODUCTCONVERTEDID = ?\n" +
                    (isToday!=0 ? " and WI.ACTIVEYN = 1 and WI.DATEINACTIVE >= ? \n" :"") +
                    "   and WI.SIZEDTOID = S.ID\n" +
                    "   and WI.FINISHINGMETHODDTOID = FM.ID";

            GenericRawResults<String[]> wearerInventoryResult;

            // The bound arguments must match the placeholders: three when the date filter was
            // appended, two otherwise.
            if(isToday!=0)
            {
                wearerInventoryResult=this.queryRaw(query,
                        new String[]{String.valueOf(wearerDTO.getId()), String.valueOf(0), String.valueOf(ABSDateUtils.fromLocalDateToLong(LocalDate.now()))}
                );
            }
            else
            {
                wearerInventoryResult=this.queryRaw(query,
                        new String[]{String.valueOf(wearerDTO.getId()), String.valueOf(0)}
                );
            }

            for(String[] wi: wearerInventoryResult.getResults()) {

                WearerInventoryDTO wearerInventoryDTO = new WearerInventoryDTO();

                // Column indexes follow the select list: 0 customer, 1 changes per week, 2 max
                // inventory, 3 to 5 product, 6 to 8 emblem template, 9 to 11 finishing method.
                wearerInventoryDTO.setCustomerID(Long.parseLong(wi[0]));
                wearerInventoryDTO.setChangesPerWeek(Integer.parseInt(wi[1]));
                wearerInventoryDTO.setMaxInv(Integer.parseInt(wi[2]));

                wearerInventoryDTO.setProductDTO(new ProductDTO(Long.parseLong(wi[3])));
                wearerInventoryDTO.getProductDTO().setProductCode(wi[4]);
                wearerInventoryDTO.getProductDTO().setProductDescription(wi[5]);

                // The emblem template comes through a left outer join, so its columns are null for
                // inventories without one, and the emblem DTO is then left unset.
                if(wi[6]!=null) {
                    wearerInventoryDTO.setEmblemTemplateDTO(new EmblemTemplateDTO(Long.parseLong(wi[6])));
                    wearerInventoryDTO.getEmblemTemplateDTO().setTemplateCode(wi[7]);
                    wearerInventoryDTO.getEmblemTemplateDTO().setTemplateDescription(wi[8]);
                }

                wearerInventoryDTO.setFinishingMethodDTO(new FinishingMethodDTO(Long.parseLong(wi[9])));
                wearerInventoryDTO.getFinishingMethodDTO().setFinishingMethodCode(wi[10]);
                wearerInventoryDTO.getFinishingMethodDTO().setFinishingMethodDescription(wi[11]);


                result.add(wearerInventoryDTO);
            }

        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }

        return result;

    }

    /**
     * Looks up the row linked to inventory wId and transaction transId whose wearerInventoryID is
     * 0 or more. Unlike findWearerIventoryWithSameTransID with greaterZero, a value of 0 matches
     * here. Returns null when nothing matches or on error.
     */
    public WearerInventoryDTO getOriginalWearerInventoryByTransId(long wId, long transId){

        WearerInventoryDTO wearerInventoryDTO=null;
        try {
            QueryBuilder<WearerInventoryDTO,Long> queryBuilder = this.queryBuilder();
            Where<WearerInventoryDTO, Long> where = queryBuilder.where();
            where.eq("wearerInventoryDto_id", wId);
            where.eq("transactionDto_id", transId );
            where.ge("wearerInventoryID",0);
            where.and(3);

            wearerInventoryDTO=queryBuilder.queryForFirst();

        } catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }
        return wearerInventoryDTO;
    }

    /**
     * Matches the wearerInventoryID column, not the primary key id, and returns the first such row
     * or null.
     */
    public WearerInventoryDTO getWearerInventoryById(long WID){

        WearerInventoryDTO wearerInventoryDTO=null;
        try{
            QueryBuilder<WearerInventoryDTO,Long> queryBuilder =this.queryBuilder();
            Where<WearerInventoryDTO, Long> where = queryBuilder.where();
            where.eq("wearerInventoryID", WID);

            wearerInventoryDTO=queryBuilder.queryForFirst();

        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }
        return wearerInventoryDTO;

    }

    /**
     * Pulls loss data from invoice lines of type 9 into inventory rows, pairing
     * InvoiceLineDTO.extWearerInventoryID with WearerInventoryDTO.wearerInventoryID. The
     * statements run one by one; an exception skips the rest and is only logged.
     */
    public void postProcessUpdateLinkWearerInvAndInvLines() {
        try {
            // First points each matching invoice line at the local inventory row id. Lines with no
            // matching inventory keep their current value because of the EXISTS guard.
            updateRaw("UPDATE invoicelinedto SET wearerInventoryID = (SELECT id FROM WearerInventoryDTO wi WHERE wearerInventoryID = invoicelinedto.extWearerInventoryID)\n" +
                    "WHERE extWearerInventoryID IS NOT NULL\n" +
                    "AND linetype = 9\n" +
                    "AND EXISTS (SELECT id FROM WearerInventoryDTO WHERE wearerInventoryID = invoicelinedto.extWearerInventoryID)", new String[] {});

            // Rows with an extend 1 line get status 3, then rows with an extend 0 line get status
            // 2. Because the second update runs later, a row with lines of both kinds ends at 2.
            updateRaw("UPDATE WearerInventoryDTO SET lossStatus = 3 WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)", new String[]{});
            updateRaw("UPDATE WearerInventoryDTO SET lossStatus = 2 WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 0 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)", new String[]{});

            // This update and the next two copy the line id, price and prebilledQty onto every row
            // that has any type 9 line. The EXISTS guard keeps rows without such a line from being
            // set to null.
            updateRaw("UPDATE WearerInventoryDTO SET lossChargeInvoiceLine_ID = (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n"
                    + " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)", new String[]{});

            updateRaw("UPDATE WearerInventoryDTO SET replacementPrice = (SELECT il.price FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n"
                    + " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)", new String[]{});

            updateRaw("UPDATE WearerInventoryDTO SET QtyToBeReturned = (SELECT il.prebilledQty FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n"
                    + " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)", new String[]{});

            // nowBilled takes prebilledQty only from extend 1 lines, so rows that have only extend
            // 0 lines keep their current nowBilled.
            updateRaw("UPDATE WearerInventoryDTO SET nowBilled = (SELECT il.prebilledQty FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n" +
                    "WHERE EXISTS" +
                            "(SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)"
                    , new String[]{});


            // Runs last and on every row, so originalLossStatus snapshots the statuses just
            // computed; updateWearerInventoryToHisOriginalValues resets lossStatus from it.
            updateRaw("UPDATE WearerInventoryDTO\n" +
                    " SET originalLossStatus = lossStatus ", new String[]{});
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * True when the customer has any inventory row whose lossStatus is other than 0; errors read
     * as false.
     */
    public boolean existsWearerInventoryWithLossStatus(long customerId){
        boolean result=false;
        List<WearerInventoryDTO> allWearerInvs;

        try{

            QueryBuilder<WearerInventoryDTO,Long> queryBuilder = this.queryBuilder();
            Where<WearerInventoryDTO, Long> where=queryBuilder.where();
            where.eq("customerID", customerId);
            where.and().ne("lossStatus",0);

            allWearerInvs=queryBuilder.query();

            if((null!=allWearerInvs) && !allWearerInvs.isEmpty()){
                result=true;
            }

        }catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return result;
    }

    /**
     * Returns the wearer's rows whose lossStatus is neither 0 nor 3. Unlike the other list
     * methods, this returns null rather than an empty list when the query fails.
     */
    public List<WearerInventoryDTO> getAllWearerInventoriesWithLossStatus( long wearerId){

        List<WearerInventoryDTO> allWearerInventories=null;

        try {

            QueryBuilder<WearerInventoryDTO,Long> queryBuilder=this.queryBuilder();
            Where<WearerInventoryDTO, Long> where = queryBuilder.where();
            where.eq("wearerDto_id", wearerId);
            where.and().ne("lossStatus", 0);
            where.and().ne("lossStatus", 3);
            allWearerInventories=queryBuilder.query();

        } catch (Exception te) {
            RaLog.e(TAG, "", te);
        }
        return allWearerInventories;
    }

    /**
     * Reloads the row from the database with refresh, replacing field values held in the passed
     * object, and then resets lossStatus to originalLossStatus. If the inventory has a transaction
     * of type transTypeLostHandled, that transaction's long9 and long10 override qtyToBeReturned
     * and lossStatus, with null read as 0. setToInvProduct also moves dateInactive to the maximum
     * date. Nothing is caught here, and the object is written back with update.
     */
    public void updateWearerInventoryToHisOriginalValues(WearerInventoryDTO wearerInventoryDTO, int transTypeLostHandled, boolean setToInvProduct){

        refresh(wearerInventoryDTO);
        wearerInventoryDTO.setLossStatus(wearerInventoryDTO.getOriginalLossStatus());
        TransactionDTO transTypeLostHandledTransaction = ((DatabaseHelper)DatabaseHelper.getInstance()).getTransactionDBManager()
                .getTransactionForWearerInventoryByType(wearerInventoryDTO,transTypeLostHandled);

        if(transTypeLostHandledTransaction!=null) {

            wearerInventoryDTO.setQtyToBeReturned(transTypeLostHandledTransaction.getLong9()!=null ? transTypeLostHandledTransaction.getLong9().intValue() : 0);
            wearerInventoryDTO.setLossStatus(transTypeLostHandledTransaction.getLong10()!=null ? transTypeLostHandledTransaction.getLong10().intValue() : 0);
        }
        if(setToInvProduct)
            wearerInventoryDTO.setDateInactive(ABSDateUtils.getMaxDateLong());

        update(wearerInventoryDTO);
    }

    /**
     * Sets ACTIVEYN to 0 on every inventory row of each customer that has a stop on one of the
     * listed routes; rows of other customers are untouched. The 0 passed to leadingArgumentAndIds
     * must stay first, because the ACTIVEYN placeholder comes before the IN list.
     */
    public void inactivateAllRecords(List<Long> routeList){

        try {


            String placeholders = inPlaceholders(routeList);
            String[] args = leadingArgumentAndIds(String.valueOf(0), routeList);

            String sqlUpdate = "update WEARERINVENTORYDTO\n" +
                    "   set ACTIVEYN = ?\n" +
                    " where CUSTOMERID in\n" +
                    "       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + placeholders + "))\n";

            // Each route id is bound as its own parameter, so the IN clause sees one value per
            // route.
            this.updateRaw(sqlUpdate, args);

        }catch (Exception e){

            RaLog.e(TAG, e);
        }


    }

    /**
     * Loads the whole table into a map keyed by wearerInventoryID, not by row id. When rows share
     * a wearerInventoryID, only the last one read is kept. A failure returns whatever was added
     * before it.
     */
    public Map<Long,WearerInventoryDTO> getWearerInventoryHashMap() {

        Map<Long ,WearerInventoryDTO> wearerInventoryHashMap = new HashMap<Long ,WearerInventoryDTO>();
        try {

            List<WearerInventoryDTO> allWearerInventories = this.queryBuilder().query();

            for(WearerInventoryDTO wearerInventoryDTO: allWearerInventories) {
                wearerInventoryHashMap.put(wearerInventoryDTO.getWearerInventoryID(), wearerInventoryDTO);
            }
        }catch (Exception e) {
        	RaLog.e(TAG,"", e);
        }
        return wearerInventoryHashMap;
    }

    /**
     * Counts the current customer's type 803 transactions per wearer, product and size. The counts
     * come back as a flat list grouped by wearer and ordered by wearer number, name, product and
     * size.
     */
    public List<WearerInventoryDTO> getListOfScannedGarmentsForSoil() {
        List<WearerInventoryDTO> scannedGarments = new ArrayList<WearerInventoryDTO>();

        try {

            GenericRawResults<String[]> rawResults=
                    this.queryRaw("select W.ID,\n" +
                                                  "       W.WEARERNUMBER,\n" +
                                                  "       W.FULLNAME,\n" +
                                                  "       X.WEARERINVENTORYID,\n" +
                                                  "       P.ID,\n" +
                                                  "       P.PRODUCTCODE,\n" +
                                                  "       P.PRODUCTDESCRIPTION,\n" +
                                                  "       S.ID,\n" +
                                                  "       S.SIZEDESCRIPTION,\n" +
                                                  "       X.SCANNEDPRODUCTS\n" +
                                                  "  from (select WI.ID WEARERINVENTORYID,\n" +
                                                  "               WI.WEARERDTO_ID WEARERID,\n" +
                                                  "               WI.PRODUCTDTOID PRODUCTID,\n" +
                                                  "               WI.SIZEDTOID SIZEID,\n" +
                                                  "               count(*) SCANNEDPRODUCTS\n" +
                                                  "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n" +
                                                  "         where WI.WEARERINVENTORYID = T.WEARERINVID\n" +
                                                  "           and T.CUSTOMERID = ?\n" +
                                                  "           and T.TYPE = ?\n" +
                                                  "         group by WI.WEARERDTO_ID, WI.PRODUCTDTOID, WI.SIZEDTOID) X,\n" +
                                                  "       WEARERDTO W,\n" +
                                                  "       PRODUCTDTO P,\n" +
                                                  "       SIZEDTO S\n" +
                                                  " where W.ID = X.WEARERID\n" +
                                                  "   and P.ID = X.PRODUCTID\n" +
                                                  "   and S.ID = X.SIZEID\n" +
                                                  " order by W.WEARERNUMBER,\n" +
                                                  "          W.FULLNAME,\n" +
                                                  "          P.PRODUCTDESCRIPTION,\n" +
                                                  "          S.SIZEDESCRIPTION\n",
                    new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
                                 String.valueOf(803)});

            // Each new wearer id first gets a header entry carrying wearer number and name with
            // wearerInventoryID -1, followed by that wearer's detail entries. Example: two
            // products for wearer 5, then one for wearer 7, give header 5, detail, detail, header
            // 7, detail. This relies on the ORDER BY keeping each wearer's rows together.
            long currentWearerId = -1;
            for (String[] rawResult : rawResults.getResults()) {
                WearerInventoryDTO wearerInventoryDTO = new WearerInventoryDTO();
                wearerInventoryDTO.setWearerDTO(new WearerDTO());
                wearerInventoryDTO.getWearerDTO().setId(Long.parseLong(rawResult[0]));
                if (currentWearerId == -1 || currentWearerId != wearerInventoryDTO.getWearerDTO().getId()) {

                    // add wearer details
                    currentWearerId = wearerInventoryDTO.getWearerDTO().getId();
                    wearerInventoryDTO.getWearerDTO().setWearerNumber(Long.parseLong(rawResult[1]));
                    wearerInventoryDTO.getWearerDTO().setFullName(rawResult[2]);
                    wearerInventoryDTO.setWearerInventoryID(-1L);
                    scannedGarments.add(wearerInventoryDTO);

                    // The header object is already in the list, so a fresh object carrying only
                    // the wearer id holds this row's details.
                    wearerInventoryDTO = new WearerInventoryDTO();
                    wearerInventoryDTO.setWearerDTO(new WearerDTO(currentWearerId));
                }

                // add WearerInventoryDTO details
                wearerInventoryDTO.setId(Long.parseLong(rawResult[3]));
                wearerInventoryDTO.setProductDTO(new ProductDTO());
                wearerInventoryDTO.getProductDTO().setId(Long.parseLong(rawResult[4]));
                wearerInventoryDTO.getProductDTO().setProductCode(rawResult[5]);
                wearerInventoryDTO.getProductDTO().setProductDescription(rawResult[6]);
                wearerInventoryDTO.setSizeDTO(new SizeDTO());
                wearerInventoryDTO.getSizeDTO().setId(Long.parseLong(rawResult[7]));
                wearerInventoryDTO.getSizeDTO().setSizeDescription(rawResult[8]);
                // Detail entries carry the inventory row id, product, size and transaction count;
                // their wearer holds only its id.
                wearerInventoryDTO.setNoOfScannedProducts(Integer.parseInt(rawResult[9]));

                scannedGarments.add(wearerInventoryDTO);
            }
        } catch (Exception e) {
        	RaLog.e(TAG,"", e);
        }
        return scannedGarments;
    }

    /**
     * Uses the same filter as existWearerInventory but returns the first match's wearerInventoryID
     * column instead of a flag.
     */
    public long getWearerInventory_ID(long wearerId, long productID, long sizeID) {
        WearerInventoryDTO wearerInventoryDTO = null;

        try {
        	QueryBuilder<WearerInventoryDTO,Long> queryBuilder = this.queryBuilder();
         	Where<WearerInventoryDTO, Long> where = queryBuilder.where();
         	where.eq("wearerDto_id", wearerId);
         	where.eq("productdtoID", productID);
         	where.eq("sizedtoID", sizeID);
         	where.and(3);
         	wearerInventoryDTO=queryBuilder.queryForFirst();
        }catch (Exception te) {
        	RaLog.e(TAG,"", te);
        }

        return wearerInventoryDTO.getWearerInventoryID();
    }
}
