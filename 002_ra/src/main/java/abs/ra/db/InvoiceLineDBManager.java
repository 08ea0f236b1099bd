/*
 * Reads invoice lines through ORMLite, filtering by invoice id, line type, wearer number and the
 * extend flag, and returns lists, single lines, counts or rounded sums. Several methods take the
 * invoice, invoice line, stop or wearer inventory from RouteAssistantApp's current-selection
 * getters rather than from parameters, so those selections must be set before the call. Sums are
 * built either with ORMLite builders and a raw SUM column or with hand-written SQL that joins
 * transaction rows whose type falls between 701 and 706 to their lines. Wearer-summarized rows are
 * built in memory as unsaved InvoiceLineDTO objects flagged as wearer-summarized. Caught errors
 * are logged through RaLog, and the caller then gets null, an empty or partial list, 0, false or
 * -1, depending on the method.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DAO for InvoiceLineDTO keyed by Long; every query goes through the builder and raw-query helpers
 * inherited from RaBaseDaoImpl.
 */
public class InvoiceLineDBManager extends RaBaseDaoImpl<InvoiceLineDTO, Long> {
	
	public static final String TAG = InvoiceLineDBManager.class.getName();
	
	/**
	 * Passes only the entity class to the base DAO; no connection source is given here.
	 */
	public InvoiceLineDBManager(Class<InvoiceLineDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the DAO to the given connection source for the InvoiceLineDTO table.
	 */
	public InvoiceLineDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, InvoiceLineDTO.class);
	}

	public List<InvoiceLineDTO> getAllLinesPerInvoice(long invoiceId) {
		// Starts with an empty list, so a failed query returns an empty list rather than null.
		List<InvoiceLineDTO> lines = new ArrayList<InvoiceLineDTO>();
		try {
			lines = queryBuilder().where().eq("invoice_id", invoiceId).query();
		} catch (SQLException e) {
			RaLog.e(InvoiceLineDBManager.class.getName(),
					"SQLException during getAllInvoicesPerStop", e);
		} catch (Exception e) {
			RaLog
					.e(InvoiceLineDBManager.class.getName(),
							"Exception during getAllInvoicesPerStop", e);
		}
		return lines;
	}
	
	public List<InvoiceLineDTO> getAllLinesPerWearer(long wearerNumber){
		// Starts as null, so a SQLException leaves the caller with null, unlike
		// getAllLinesPerInvoice; the invoice is the one from
		// RouteAssistantApp.getCurrentInvoiceID().
		List<InvoiceLineDTO> lines = null;
		try {
			lines = queryBuilder().where().eq("wearerNumber", wearerNumber).and().eq(
				"invoice_id", RouteAssistantApp.getCurrentInvoiceID()).query();
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
		return lines;
	}

	public List<InvoiceLineDTO> getAllAdjustableLines() {
		// Lines of the current invoice with extend true, excluding line type 14; returns null on
		// SQLException.
		List<InvoiceLineDTO> lines = null;
		try {
			lines = queryBuilder().where().eq("invoice_id", RouteAssistantApp.getCurrentInvoiceID()).and().eq(
				"extend", true).and().notIn("lineType", 14).query();
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
		return lines;
	}
	
	private List<InvoiceLineDTO> getAllInvoicesWithoutWearer(long invoiceId) {
		// Lines of the invoice that have neither a wearer number (0) nor a wearer name (empty);
		// the invoice id is bound to the single placeholder, and the raw row mapper turns each row
		// back into a full entity.
		List<InvoiceLineDTO> lines = new ArrayList<InvoiceLineDTO>();
		try {
			StringBuilder query = new StringBuilder();
			query.append("select * from ").append(InvoiceLineDTO.class.getSimpleName()).append(" il3\n");
			query.append("where il3.").append("invoice_id").append(" = ?\n");
			query.append("and il3.").append("wearerNumber").append(" = 0\n");
			query.append("and il3.").append("wearerName").append(" = \"\"");
			GenericRawResults<InvoiceLineDTO> rawResults = queryRaw(query.toString(), getRawRowMapper(), String.valueOf(invoiceId));
			lines = rawResults.getResults();
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
		return lines;
	}
	
	/**
	 * Returns all invoices summarized per wearer number
	 * @param invoiceId - id of the invoice
	 * @param wNumber - wearer number, pass -1 if you don't want to look for 1 wearer
	 * @return List of wearers summarized for an invoiceId
	 */
	public List<InvoiceLineDTO> getAllWearerSummarizedInvoices(long invoiceId, long wNumber){
		// Rows are built as new DTOs; if a parse fails partway through, the catch returns the rows
		// built so far.
		List<InvoiceLineDTO> results = new ArrayList<InvoiceLineDTO>();
		try {
			StringBuilder query = new StringBuilder();
			query.append("select IL.WEARERNUMBER,\n");
			query.append("       IL.WEARERNAME,\n");
			// Prebilled amount summed per wearer
			query.append("       sum(IL.PREBILLEDAMT) as INVOICEAMOUNT,\n");
			// Extra adjustment from transactions of the same wearer and invoice
			query.append("       (select sum(DOUBLE1)\n");
			// The correlated subquery sums DOUBLE1 over the transactions of every line with the
			// same wearer and invoice, so each group gets one adjustment total, separate from the
			// outer SUM.
			query.append("          from TRANSACTIONDTO T, INVOICELINEDTO IL2\n");
			query.append("         where T.INVOICELINEDTO_ID = IL2.ID\n");
			query.append("           and IL2.WEARERNUMBER = IL.WEARERNUMBER\n");
			query.append("           and IL2.INVOICE_ID = IL.INVOICE_ID\n");
			// The two type bounds are the first placeholders, bound to 701 and 706 below, and the
			// invoice id comes third, matching the order of the arguments.
			query.append("           and T.TYPE between ? and ?) as EXTRAADJUSTMENT\n");
			query.append("  from INVOICELINEDTO IL\n");
			query.append(" where IL.INVOICE_ID = ?\n");
			// Lines with an empty wearer name are left out here; getSummarizedInvoiceLines adds
			// lines with wearer number 0 and an empty name separately.
			query.append("   and IL.WEARERNAME != \"\"\n");
			// wNumber is written into the SQL as a number, not bound. A value of -1 adds nothing;
			// for example, 1234 appends "and IL.WEARERNUMBER = 1234", so at most that wearer's
			// group is returned. The trailing space keeps the group by clause apart.
			query.append( wNumber != -1 ? "and IL.WEARERNUMBER = " + wNumber : "").append(" ");
			query.append("group by IL.").append("WEARERNUMBER");
			GenericRawResults<String[]> rawResults = queryRaw(query.toString(), String.valueOf(701), String.valueOf(706), String.valueOf(invoiceId));
			Iterator<String[]> iterator = rawResults.getResults().iterator();
			while (iterator.hasNext()) {
				String[] nextResult = iterator.next();
				InvoiceLineDTO nextLine = new InvoiceLineDTO();
				// Columns arrive as strings in select order: wearer number, name, summed prebilled
				// amount, then the adjustment.
				nextLine.setWearerNumber(Long.parseLong(nextResult[0]));
				nextLine.setWearerName(nextResult[1]);
				nextLine.setPrebilledAmt(Double.parseDouble(nextResult[2]));
				nextLine.setWearerSummarized(true);
				String wearerExtraAdjustment = nextResult[3];
				// The subquery yields NULL when the wearer has no transactions in the range, and
				// the adjustment then keeps the DTO's default.
				if (wearerExtraAdjustment != null && !wearerExtraAdjustment.isEmpty()) {
					nextLine.setWearerExtraAdjustment(Double.parseDouble(wearerExtraAdjustment));
				}
				results.add(nextLine);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return results;
	}

	/**
	 * Returns summarized invoice lines with a wearer amount and invoice lines without a wearer
	 */
	public List<InvoiceLineDTO> getSummarizedInvoiceLines(long invoiceId) {
		List<InvoiceLineDTO> summarizedLines = new ArrayList<InvoiceLineDTO>();
		// Passing -1 disables the single-wearer filter, so every named wearer gets one summarized
		// row, and the unsummarized lines without a wearer are appended after them.
		List<InvoiceLineDTO> allWearerSummarizedLines = getAllWearerSummarizedInvoices(invoiceId, -1);
		summarizedLines.addAll(allWearerSummarizedLines);
		List<InvoiceLineDTO> allInvoiceWithoutWearer = getAllInvoicesWithoutWearer(invoiceId);
		summarizedLines.addAll(allInvoiceWithoutWearer);
		return summarizedLines;
	}
	
	public List<InvoiceLineDTO> getAllLinesWithExtendYesPerInvoice(long invoiceId) {
		// Lines of the invoice with extend true; returns null on any error.
		List<InvoiceLineDTO> lines=null;
		try {
			lines = queryBuilder().where().eq("invoice_id",
					invoiceId).and().eq("extend", true).query();
		} catch (SQLException e) {
			RaLog.e(InvoiceLineDBManager.class.getName(),
					"SQLException during getAllInvoicesPerStop", e);
		} catch (Exception e) {
			RaLog
					.e(InvoiceLineDBManager.class.getName(),
							"Exception during getAllInvoicesPerStop", e);
		}
		return lines;
	}
	public InvoiceLineDTO getSpecialChargeByCode(long invoiceId, String code) {
		// First line of the invoice with the given code, or null when none matches or the query
		// fails.
		InvoiceLineDTO ret = null;
		try {
			ret = queryBuilder().where().eq("code", code).and().eq(
					"invoice_id", invoiceId).queryForFirst();
		} catch (SQLException e) {
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
		}
		return ret;
	}

	public ArrayList<InvoiceLineDTO> getInvoiceLineByLineType(long invoiceId, int lineType){
		// Lines of the given type in the invoice; the empty list is kept if a SQLException occurs.
		ArrayList<InvoiceLineDTO> list = new ArrayList<InvoiceLineDTO>();
		try {
			list = (ArrayList<InvoiceLineDTO>) queryBuilder().where().eq("lineType", lineType).and().eq(
					"invoice_id", invoiceId).query();
		} catch (SQLException e) {
			RaLog.e(TAG,  e);
		}
		return list;
	}
	
	public double computeCashDelaysPerRoute(long routeId) {
		// Total prebilled amount of type-14 lines across every invoice whose stop belongs to the
		// route, rounded to the app's number of amount decimals.
		double totalPrebilledAmt = 0;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			// selectRaw replaces the entity columns with a single SUM, so the statement is run
			// through queryRaw with one DOUBLE column rather than as an entity query.
			qb.selectRaw("SUM(prebilledAmt) AS total");
			qb.where().eq("lineType", 14);
			// Join invoice
			QueryBuilder<?, ?> invQb = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
			qb.join(invQb);
			// Join stop with route
			QueryBuilder<?, ?> stopQb = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
			stopQb.where().eq("routeDto_id", routeId);
			invQb.join(stopQb);
			// The statement text is prepared only after both joins and every where clause are
			// attached, so the string carries the whole filter.
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			// The raw sum is rounded to RouteAssistantApp.getNoOfAmountDecimals() decimals before
			// it is returned.
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
			RaLog.e(InvoiceLineDBManager.class.getName(),
					"exception during computeCashDelaysPerRoute", e);
		}
		return totalPrebilledAmt;
	}

	/**
	 * Sums prebilledAmt over lines of one type in the invoice whose extend flag equals
	 * additionalCondition. For example, lines of that type worth 10 with extend true and 5 with
	 * extend false give 10 for true and 5 for false.
	 */
	public double computePrebilledInvAmountPerLineType(long invoiceId, int lineType, boolean additionalCondition) {

		double totalPrebilledAmt = 0;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType",lineType);
			// Both branches add a clause, so the and(3) after the if always joins exactly three
			// clauses; changing the number of clauses means changing that count too.
			if (additionalCondition) {
				where.eq("extend", true);
			} else {
				where.eq("extend", false);
			}
			where.and(3);
			qb.selectRaw("SUM(prebilledAmt) AS total");
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
				RaLog.e(InvoiceLineDBManager.class.getName(),
				"", e);
		}
		return totalPrebilledAmt;
	}

	/**
	 * Same sum without the extend filter, so the example lines above give 15.
	 */
	public double computePrebilledInvAmountPerLineType(long invoiceId, int lineType) {

		double totalPrebilledAmt = 0;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType",lineType);
			where.and(2);
			qb.selectRaw("SUM(prebilledAmt) AS total");
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
				RaLog.e(InvoiceLineDBManager.class.getName(),
				"", e);
		}
		return totalPrebilledAmt;
	}
	
	/**
	 * Sums prebilledAmt of one type in the invoice over lines whose wearerNumber is not 0, with
	 * extend equal to additionalCondition.
	 */
	public double computePrebilledInvAmountPerLineTypeWithWearer(long invoiceId, int lineType, boolean additionalCondition) {

		double totalPrebilledAmt = 0;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			qb.where().eq("invoice_id", invoiceId).and().eq("lineType",lineType).and().notIn("wearerNumber", 0);
			// The four clauses added from here on are joined by the and(4) after the extend
			// branch.
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType",lineType);
			where.notIn("wearerNumber", 0);
			if (additionalCondition) {
				where.eq("extend", true);
			} else {
				where.eq("extend", false);
			}
			where.and(4);
			qb.selectRaw("SUM(prebilledAmt) AS total");
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
				RaLog.e(InvoiceLineDBManager.class.getName(),
				"", e);
		}
		return totalPrebilledAmt;
	}

	/**
	 * Sums prebilledAmt of one type in the invoice over lines with wearerNumber 0 and extend equal
	 * to additionalCondition.
	 */
	public double computePrebilledInvAmountPerLineTypeWithoutWearer(long invoiceId, int lineType, boolean additionalCondition) {

		double totalPrebilledAmt = 0;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			qb.where().eq("invoice_id", invoiceId).and().eq("lineType",lineType).and().eq("wearerNumber", 0);
			// The four clauses added from here on are joined by the and(4) after the extend
			// branch.
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType",lineType);
			where.eq("wearerNumber", 0);
			if (additionalCondition) {
				where.eq("extend", true);
			} else {
				where.eq("extend", false);
			}
			where.and(4);
			qb.selectRaw("SUM(prebilledAmt) AS total");
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		return totalPrebilledAmt;
	}

	/**
	 * Returns the sum of the wearer adjustment transactions for the lines of a type in an invoice
	 */
	public double getAmountsForInvoiceAndLineType(long invoiceId, int lineType) {
		double total = 0;
		try {
			// The CASE turns a NULL DOUBLE1 into 0 before summing. Because tr.type is tested in
			// the where clause, only lines with at least one transaction of types 701 to 706
			// contribute.
			String query="select sum(CASE\n" + 
				"             WHEN tr.double1 is not null THEN\n" + 
				"              tr.double1\n" + 
				"             WHEN tr.double1 is null THEN\n" + 
				"              0\n" + 
				"           END)\n" + 
				"  from invoicelineDTO il\n" + 
				"  left outer join transactionDTO tr\n" + 
				"    on tr.invoiceLineDto_id = il.id\n" + 
				" where tr.type in (?, ?, ?, ?, ?, ?)\n" + 
				"   and il.invoice_id = ?\n"+
				" and il.lineType = ?";
	
			// Arguments are bound as strings in placeholder order: the six transaction types, then
			// the invoice id and the line type.
			GenericRawResults<String[]> rawResults = queryRaw(query, 
					"701 ",
					"702 ",
					"703 ",
					"704 ",
					"705 ",
					"706 ",
					invoiceId + " ",
					lineType + " ");
			//Logic to get the sums of the amounts
			List<String[]> amountList=rawResults.getResults();
			//Amount is in the first index of the list, first element
			String amount;
			// The aggregate yields one row. A NULL sum, when no transaction matches, leaves the
			// total at 0; otherwise the string is parsed as a double.
			for(String[] amountString:amountList){
				amount= amountString[0];
				if(amount==null) {
					total = 0;
					continue;
				}
				total =Double.valueOf(amount);
			}
			} catch(
		Exception e)
		{
			RaLog.e(TAG, e);
		}
		return total;
	}

	/**
	 * @return the sum of the wearer adjustment transactions for the lines of a type with a wearer in an invoice
	 */
	public double getAmountsForInvoiceAndLineTypeWithWearer(long invoiceId, int lineType){
		double total = 0;
		try {
			// Same sum as getAmountsForInvoiceAndLineType plus a wearerNumber != 0 condition,
			// which is written into the SQL rather than bound.
			String query="select sum(CASE\n" +
					"             WHEN tr.double1 is not null THEN\n" +
					"              tr.double1\n" +
					"             WHEN tr.double1 is null THEN\n" +
					"              0\n" +
					"           END)\n" +
					"  from invoicelineDTO il\n" +
					"  left outer join transactionDTO tr\n" +
					"    on tr.invoiceLineDto_id = il.id\n" +
					" where tr.type in (?, ?, ?, ?, ?, ?)\n" +
					"   and il.invoice_id = ?\n"+
					" and il.lineType = ? "+" and il."
					+ "wearerNumber"+" != 0";

			// Bound in placeholder order: six transaction types, then invoice id and line type.
			GenericRawResults<String[]> rawResults = queryRaw(query,
					"701 ",
					"702 ",
					"703 ",
					"704 ",
					"705 ",
					"706 ",
					invoiceId + " ",
					lineType + " ");
			//Logic to get the sums of the amounts
			List<String[]> amountList=rawResults.getResults();
			//Amount is in the first index of the list, first element
			String amount;
			// A NULL aggregate gives 0; otherwise the single row's sum is returned.
			for(String[] amountString:amountList){
				amount= amountString[0];
				if(amount==null) {
					total = 0;
					continue;
				}
				total =Double.valueOf(amount);
			}
		} catch(
				Exception e)
		{
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);

		}
		return total;
	}

	/**
	 * @return the sum of the wearer adjustment transactions for the lines of a type without a wearer in an invoice
	 */
	public double getAmountsForInvoiceAndLineTypeWithoutWearer(long invoiceId, int lineType){
		double total = 0;
		try {
			// Same sum as getAmountsForInvoiceAndLineType, limited to lines with wearerNumber 0
			// written directly into the SQL.
			String query="select sum(CASE\n" +
					"             WHEN tr.double1 is not null THEN\n" +
					"              tr.double1\n" +
					"             WHEN tr.double1 is null THEN\n" +
					"              0\n" +
					"           END)\n" +
					"  from invoicelineDTO il\n" +
					"  left outer join transactionDTO tr\n" +
					"    on tr.invoiceLineDto_id = il.id\n" +
					" where tr.type in (?, ?, ?, ?, ?, ?)\n" +
					"   and il.invoice_id = ?\n"+
					" and il.lineType = ? "+" and il."
					+ "wearerNumber"+" = 0";

			GenericRawResults<String[]> rawResults = queryRaw(query,
					"701 ",
					"702 ",
					"703 ",
					"704 ",
					"705 ",
					"706 ",
					invoiceId + " ",
					lineType + " ");
			//Logic to get the sums of the amounts
			List<String[]> amountList=rawResults.getResults();
			//Amount is in the first index of the list, first element
			String amount;
			// A NULL aggregate gives 0; otherwise the single row's sum is returned.
			for(String[] amountString:amountList){
				amount= amountString[0];
				if(amount==null) {
					total = 0;
					continue;
				}
				total =Double.valueOf(amount);
			}
		} catch(
				Exception e)
		{
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);

		}
		return total;
	}

	/**
	 * @return true if there are lines of type 1 with or without a wearer, matching the extend flag
	 */
	public boolean hasRentLinesForGarmentsOrFlatGoods(long invoiceId, boolean wearerInventoryIsNULL, boolean isExend) {
		boolean hasLines = false;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType", 1);
			// When wearerInventoryIsNULL is true, this counts lines with a wearer number above 0;
			// otherwise it counts lines with wearer number 0. A negative wearer number matches
			// neither case.
			if (wearerInventoryIsNULL) {
				where.gt("wearerNumber", 0);
			} else {
				where.eq("wearerNumber", 0);
			}
			if (isExend) {
				where.eq("extend", true);
			} else {
				where.eq("extend", false);
			}
			where.and(4);
			// countOf runs a COUNT over the same where clause, and any count above 0 gives true.
			long count = qb.countOf();
			if (count > 0) {
				hasLines = true;
			}
		} catch (Exception e) {
			RaLog.e(InvoiceLineDBManager.class.getName(),"", e);
		}
		return hasLines;
	}
	
	public boolean hasLinesTypeWithOrNoExtend(long invoiceId, int lineType, boolean isExtend){
		
		boolean hasLines = false;
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoiceId);
			where.eq("lineType", lineType);
			if (isExtend) {
				where.eq("extend", true);
			} else {
				where.eq("extend", false);
			}
			where.and(3);
			long count = qb.countOf();
			if (count > 0) {
				hasLines = true;
			}
		} catch (Exception e) {
			RaLog.e(InvoiceLineDBManager.class.getName(),"", e);
		}
		return hasLines;
	}
	
	public InvoiceLineDTO getAutoReplacementInvoiceLine(){
		// Looks up the line stored under RouteAssistantApp.getCurrentInvoiceLineID() outside the
		// try block. A null result is dereferenced inside it, so a missing current line ends in
		// the logged catch and a null return.
		InvoiceLineDTO currentInvoiceLine = queryForId(RouteAssistantApp.getCurrentInvoiceLineID());
		InvoiceLineDTO autoReplacementLine = null;
		
		try{
		
			if(currentInvoiceLine.getSrcMethod() == 4){
				QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
				Where<InvoiceLineDTO, Long> where = qb.where();
				where.eq("lineType", 8);
				where.and()
				.eq("lineNumber", currentInvoiceLine.getLineNumber()+1)
				.and()
				.eq("invoice_id", currentInvoiceLine.getInvoice().getId());
				autoReplacementLine = qb.queryForFirst();
		
			}
			
		}catch(Exception e){
			RaLog.e(InvoiceLineDBManager.class.getName(),"", e);
		}
		
		return autoReplacementLine;
		
	}

	public int getInvoiceLineWeeksToGo(){
		
		try
		{
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();

			// The invoice is the one for the current stop, and the wearer inventory is the current
			// one, both taken from RouteAssistantApp.
			InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(RouteAssistantApp.getCurrentStopID());
			
			// The invoice object itself is passed for invoice_id, and and(4) joins the four
			// clauses for a non-extended type-9 line.
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("wearerInventoryID", RouteAssistantApp.getCurrentWearerInventoryID());
			where.eq("lineType", 9);
			where.eq("extend", false);
			where.eq("invoice_id", invoice);
			where.and(4);
			// Only lossWeeksToGo is needed from the row, so only that column is selected.
			qb.selectColumns("lossWeeksToGo");
			
			InvoiceLineDTO result = qb.queryForFirst();
			
			if(result != null){
				return result.getLossWeeksToGo();
			}
			
		}catch(Exception e){
			RaLog.e(InvoiceLineDBManager.class.getName(),"", e);
		}
		
		// Returns -1 when no matching line exists or an error is caught.
		return -1;
	}
	
	/**
	 * Returns the next invoice line number to be added in the list of invoice lines
	 * @param invoice DTO
	 * @return next invoice line number, or -1 if the invoice is null
	 */
	public int getNextInvoiceLineNumber(InvoiceDTO invoice) {

		int newLineNumber = -1;
		if (invoice == null) {
			return -1;
		}
		try {
			// For example, a highest line number of 7 gives 8, while a -1 from
			// getHighestInvoiceLineNumber gives 0.
			newLineNumber = getHighestInvoiceLineNumber(invoice) + 1;
		} catch (Exception e) {
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
		}
		return newLineNumber;
	}
	
	/**
	 * Returns the highest invoice line number from the list of invoice lines
	 * @param invoice DTO
	 * @return int number
	 */
	public int getHighestInvoiceLineNumber(InvoiceDTO invoice){
		
		int highestLineNumber = -1;
		
		if (invoice == null) {
			return -1;
		}
		try {
			// Line types 16, 17 and 18 are excluded, so their numbers never count as the highest.
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoice);
			where.ne("lineType", 16);
			where.ne("lineType", 18);
			where.ne("lineType", 17);
			where.and(4);
			// Descending order makes the first row the highest line number. With no matching line,
			// queryForFirst gives null, the dereference throws, the catch logs it and -1 is
			// returned.
			qb.orderBy("lineNumber", false);
			InvoiceLineDTO result = qb.queryForFirst();
			highestLineNumber = result.getLineNumber();
		} catch (Exception e) {
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
		}
		return highestLineNumber;
		
	}
	
	public InvoiceLineDTO getSpecialChargeForLoss(InvoiceDTO invoice){
		// First type-16 line in the invoice whose lossSpecialCharge is "Y"; returns null when none
		// matches or an error occurs.
		InvoiceLineDTO specialCharge = null;
		try{
			
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("invoice_id", invoice);
			where.and().eq("lineType", 16);
			where.and().eq("lossSpecialCharge", "Y");
			
			specialCharge = qb.queryForFirst();
			
		}catch(Exception e){
			RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
			specialCharge = null;
		}
		return specialCharge;
	}
	
	
	public InvoiceLineDTO retrieveInvoiceLineByWearerInventoryAndPrice(WearerInventoryDTO wearerInventory, double price, int lineType){
		
		
		// The invoice is the first generated invoice for the current stop, not a parameter. A line
		// matches only when wearer inventory, invoice, price and line type all equal the inputs;
		// otherwise the result is null.
		InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
		
		InvoiceLineDTO invoiceLine = null; 
				
		try {
			
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("wearerInventoryID", wearerInventory.getId()).and()
				.eq("invoice_id", invoice).and()
				.eq("price", price).and()
				.eq("lineType", lineType);
			
			invoiceLine = qb.queryForFirst();
			
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		
		return invoiceLine;
	}
	
	/**
	 * Returns true if there is at least one invoice line left to be credited
	 */
	public boolean existsLinesNotCredited() {
		boolean exists = false;
		try {
			StringBuilder query = new StringBuilder();
			// Computes one aggregate AMOUNT: the prebilled total of the current invoice's extended
			// lines plus the summed DOUBLE1 of their transactions of types 701 to 702, with a
			// missing transaction total counted as 0.
			query.append("select (sum(IL.PREBILLEDAMT) + (case\n");
			// If there are no credits, set it to 0
			query.append("                                when sum(T.DOUBLE1) is null then\n");
			query.append("                                  0\n");
			query.append("                                else\n");
			query.append("                                  sum(T.DOUBLE1)\n");
			query.append("                                end)) as AMOUNT\n");
			query.append("  from INVOICELINEDTO IL\n");
			// Transactions are summed per line in the derived table, so each line joins at most
			// one row and its prebilled amount is not counted twice in the outer sum.
			query.append("  left outer join (select INVOICELINEDTO_ID, sum(DOUBLE1) as DOUBLE1\n");
			query.append("                     from TRANSACTIONDTO\n");
			query.append("                    where TYPE between ? and ?\n");
			query.append("                    group by INVOICELINEDTO_ID) T\n");
			query.append("    on T.INVOICELINEDTO_ID = IL.ID\n");
			query.append(" where IL.INVOICE_ID = ?\n");
			query.append("   and IL.EXTEND = ?\n");
			query.append("   and IL.LINETYPE not in (?, ?)");
			// Binding order: type bounds 701 and 702, the current invoice id, 1 for EXTEND, then
			// line types 14 and 13 to exclude.
			GenericRawResults<String[]> rawResults = queryRaw(query.toString(), String.valueOf(701), String.valueOf(702), String.valueOf(RouteAssistantApp.getCurrentInvoiceID()), String.valueOf(1), String.valueOf(14), String.valueOf(13));
			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				String[] resultsArr = results.get(0);
				if (resultsArr.length > 0) {
					String amount = resultsArr[0];
					// The comma is replaced so that a decimal comma such as "12,50" parses. Any
					// non-zero total means something is left; for example, prebilled 50.00 with
					// transactions summing to -20.00 gives 30.00 and true. With no matching lines
					// the sum is NULL and the result is false.
					if (amount != null && Double.parseDouble(amount.replaceAll(",", ".")) != 0.0) {
						exists = true;
					}
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return exists;
	}
	
	/**
	 * Query for an invoice line found on a specific wearer inventory / line type / reason code
	 */
	public InvoiceLineDTO retrieveInvoiceLineByWearerInventoryAndLineTypeAndReasonCode(WearerInventoryDTO wearerInventory, int lineType, long reasonCodeId) {
		// The invoice is the first generated invoice for the current stop. A line matches when
		// wearer inventory, invoice, adjustment reason id and line type all equal the inputs;
		// otherwise the result is null.
		InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
		
		InvoiceLineDTO invoiceLine = null; 
		
		try {
			
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			Where<InvoiceLineDTO, Long> where = qb.where();
			where.eq("wearerInventoryID", wearerInventory.getId()).and()
				.eq("invoice_id", invoice).and()
				.eq("adjReason_id", reasonCodeId).and()
				.eq("lineType", lineType);
			
			invoiceLine = qb.queryForFirst();
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return invoiceLine;
	}
	
	/**
	 * Returns list of invoice lines of a line type grouped by tax type
	 * @param lineType
	 */
	public List<InvoiceLineDTO> getInvoiceLineGroupedByLineType(int lineType){	
		List<InvoiceLineDTO> list = null;
		try {
		
			StringBuilder query=new StringBuilder();
			// There is no invoice filter, so lines of every invoice take part, and grouping by
			// taxType returns one row per tax type; the result is null on SQLException.
			query.append("select * from ");
			query.append(InvoiceLineDTO.class.getSimpleName()).append(" il");
			query.append(" where il.").append("lineType").append(" = ?");
			query.append(" group by il.").append("taxType");
			GenericRawResults<InvoiceLineDTO> rawResults = queryRaw(query.toString(), getRawRowMapper(),
					String.valueOf(lineType));
			list = rawResults.getResults();
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		
		return list;
	}
	
	/**
	 * Returns the total tax for the invoice lines of an invoice, except the header lines and the given ids
	 * @param invoiceId
	 */
	public double sumTotalTaxForInvoiceLine(long invoiceId, List<Long> arrayList) {
		double totalPrebilledAmt = 0;
		// The ids are turned into strings for notIn; for example, [5, 7] becomes {"5", "7"}, and a
		// null or empty list leaves a zero-length array.
		String[] exceptIds = new String[0];
		if (arrayList != null && !arrayList.isEmpty()) {
			exceptIds = new String[arrayList.size()];
			for(int i = 0; i < arrayList.size(); i++) {
				exceptIds[i] = String.valueOf(arrayList.get(i));
			}
		}
		try {
			QueryBuilder<InvoiceLineDTO, Long> qb = queryBuilder();
			// Lines of type 18 and the listed ids are excluded, and the SUM of totalTax is rounded
			// to the app's number of amount decimals, like the prebilled sums.
			qb.where().eq("invoice_id", invoiceId).and().ne("lineType", 18).and().notIn("id", (Object[])exceptIds);
			qb.selectRaw("SUM(totalTax) AS total");
			String query = qb.prepareStatementString();
			GenericRawResults<Object[]> rawResult = queryRaw(query, new DataType[]{DataType.DOUBLE});
			totalPrebilledAmt = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResult), RouteAssistantApp.getNoOfAmountDecimals());
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		return totalPrebilledAmt;
	}
	
}
