/*
 * Computes tax amounts from stored transactions for the current invoice and its current invoice
 * line, both read from RouteAssistantApp, and can store an adjustment transaction for a given
 * amount. calculateAdjustedAmount calls calculateNewTaxAmount and subtracts the prebilled tax from
 * it. The sums are rounded to the configured number of amount decimals. The single lazily created
 * instance keeps no state.
 */
package abs.ra.helpers;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import java.util.List;
import java.util.stream.Collectors;

public class VertexTaxHelper {
	private static VertexTaxHelper vertexTaxHelper;

	private VertexTaxHelper() {
	}

	public static VertexTaxHelper getInstance() {
		if (vertexTaxHelper == null) {
			vertexTaxHelper = new VertexTaxHelper();
		}
		return vertexTaxHelper;
	}

	/**
	 * Used while editing, so the transaction being replaced is left out and its old value is not
	 * counted next to the new one.
	 */
	public List<TransactionDTO> getInvoiceLineTransactionsByTypesIgnoringTransactionID(
			int transactionType1, int transactionType2, long transactionId) {
		return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypesIgnoringTransactionID(
				RouteAssistantApp.getCurrentInvoiceID(),
				RouteAssistantApp.getCurrentInvoiceLineID(),
				transactionType1,
				transactionType2,
				transactionId);
	}

	private List<TransactionDTO> getInvoiceLineTransactionsByTypes(int transactionType1, int transactionType2) {
		return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypes(
				RouteAssistantApp.getCurrentInvoiceID(),
				RouteAssistantApp.getCurrentInvoiceLineID(),
				transactionType1,
				transactionType2);
	}

	/**
	 * Adds double1 over the line's transactions of either type, and a positive
	 * originalTransactionId marks an edit that excludes that transaction. With no matches the
	 * result is 0.0 without rounding; for values 1.25 and 2.5 it is 3.75 at two decimals.
	 */
	public double calculateSumOfDouble1(int transactionType1, int transactionType2, long originalTransactionId) {
		double sum = 0.0;

		List<TransactionDTO> invoiceLineTransactions;

		if (originalTransactionId > 0) { //if it is an editing
			invoiceLineTransactions =
					getInvoiceLineTransactionsByTypesIgnoringTransactionID(transactionType1, transactionType2, originalTransactionId);
		} else {
			invoiceLineTransactions =
					getInvoiceLineTransactionsByTypes(transactionType1, transactionType2);
		}

		if (!invoiceLineTransactions.isEmpty()) {
			sum = invoiceLineTransactions.stream()
					.mapToDouble(TransactionDTO::getDouble1)
					.sum();

			sum = Utils.round(sum, RouteAssistantApp.getNoOfAmountDecimals());
		}

		return sum;
	}

	/**
	 * Formula: =SUM(Double 6) + Total Tax
	 */
	public double calculateNewTaxAmount() {
		double taxAmount;

		// Each transaction must carry its invoice line, since that line's id is read to restrict
		// the tax total to those lines.
		List<TransactionDTO> invoiceLineTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAdjTransForInvLinesThatAreNotOfTypeTax(RouteAssistantApp.getCurrentInvoiceID());

		List<Long> invoiceLineIds = invoiceLineTransactions.stream()
				.map(transactionDTO -> transactionDTO.getInvoiceLineDTO().getId())
				.collect(Collectors.toList());

		double totalTaxSum = DatabaseHelper.getInstance().getInvoiceLineDbMgr().sumTotalTaxForInvoiceLine(RouteAssistantApp.getCurrentInvoiceID(), invoiceLineIds);

		double double6Sum = invoiceLineTransactions.stream()
				.mapToDouble(TransactionDTO::getDouble6)
				.sum();

		// For example, a total tax of 8.5 and double6 values 1.0 and 0.5 give 10.0 before
		// rounding.
		taxAmount = totalTaxSum + double6Sum;

		return Utils.round(taxAmount, RouteAssistantApp.getNoOfAmountDecimals());
	}

	/**
	 * Formula: New Tax Amount - ∑(tax amount of pre-bill)
	 */
	public double calculateAdjustedAmount() {
		// 18: tax invoice line type
		double prebillAmount = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(RouteAssistantApp.getCurrentInvoiceID(), 18);
		double newTaxAmount = calculateNewTaxAmount();
		// This result is rounded so it does not carry floating-point remainders such as
		// 40.00000000000001.
		double adjustedAmount = Utils.round(newTaxAmount - prebillAmount, RouteAssistantApp.getNoOfAmountDecimals());

		return adjustedAmount;
	}

	/**
	 * Fills the given transaction clone in place and stores it. The line reference is the clone,
	 * but the line id is the clone's original id. The type depends only on the sign of amount,
	 * with 0 counted with the negatives.
	 */
	public void createAdjustmentTransactionForInvoiceLineTax(
			double amount, InvoiceLineDTO invoiceLineClone, ReasonCodeDTO reasonCode, TransactionDTO transactionClone) {
		/*
			Column 					| Example 1	| Example 2	| Example 3
			Tax amount of pre-bill	| 10			| 10		| 10
			New tax amount			| 10			| 50		| 5
			Adjusted amount			| 0			| 40		| -5
			Type					| 701		| 702		| 701
		*/

		transactionClone.setInvoiceLineDTO(invoiceLineClone);
		transactionClone.setInvoiceLineID(invoiceLineClone.getOriginal_id());
		transactionClone.setDouble1(amount);
		transactionClone.setType((amount > 0) ? 702 : 701);
		transactionClone.setReasonCodeDTO(reasonCode);
		transactionClone.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

		DatabaseHelper.getInstance().getTransactionDBManager().create(transactionClone);
	}

}
