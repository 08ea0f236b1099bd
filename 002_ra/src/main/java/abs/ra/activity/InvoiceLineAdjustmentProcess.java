/*
 * Recalculates the derived adjustment lines of an invoice after one of its lines has been
 * adjusted. The derived lines are special charges, the minimum invoice amount line and tax lines.
 * The caller first hands over the invoice, the adjusted line, the route and the stop through
 * setValues, then calls recalculateInvoice. That method reads the invoice's lines and transactions
 * from the database, rebuilds the adjustment transaction of each affected derived line and saves
 * the transactions and the invoice. Every step shares two running totals, the invoice's plus and
 * minus adjustments, which are seeded from the invoice and written back into it.
 */
package abs.ra.activity;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.AdjustAmount;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An instance holds state for one adjustment at a time, and setValues must run before any other
 * method, because the others dereference the current invoice, line, route and stop and read the
 * app-wide invoice id that setValues publishes.
 */
public class InvoiceLineAdjustmentProcess {

    protected static final String TAG = InvoiceLineAdjustmentActivity.class.getName();
    protected static final String EMPTY_STRING = "";

    protected static final String SIZE_STAR = "*";
    /**
     * The invoice line whose adjustment triggered the recalculation; its special charge codes,
     * extend flag and type drive several branches below.
     */
    InvoiceLineDTO currentInvoiceLine;
    InvoiceDTO currentInvoice;
    RouteDTO currentRoute;
    StopDTO currentStop;
    /**
     * Decimal places used for every Utils.round call on amounts, taken from the app settings when
     * setValues runs.
     */
    int noOfDecimalsAmount;
    /**
     * Running sum of positive adjustments, seeded from the invoice and copied back into it during
     * the tax steps.
     */
    double totalPlusAdjustment;
    /**
     * Running sum of negative adjustments, kept as a positive magnitude: a -3 adjustment raises it
     * by 3, and backing that adjustment out lowers it by 3.
     */
    double totalMinusAdjustment;

    public InvoiceLineAdjustmentProcess() {
        super();
    }

    /**
     * Seeds the running totals from the invoice, so they start from the invoice's stored totals
     * and are then corrected by backing out old amounts and adding new ones.
     */
    public void setValues(InvoiceDTO invoice,
                          InvoiceLineDTO invoiceLine,
                          RouteDTO route,
                          StopDTO stop) {
        this.currentInvoice = invoice;
        this.currentInvoiceLine = invoiceLine;
        this.noOfDecimalsAmount = RouteAssistantApp.getNoOfAmountDecimals();
        this.totalMinusAdjustment = invoice.getTotalMinusAdjustment();
        this.totalPlusAdjustment = invoice.getTotalPlusAdjustment();
        this.currentRoute = route;
        this.currentStop = stop;
        setGlobalData(invoice, invoiceLine, route, stop);
    }

    /**
     * Publishes the invoice and line ids app-wide; adjustSpecialCharge, adjustSpecialChargeLine,
     * calculateTax and the minimum amount step look up the invoice by this global id, while
     * recalculateInvoice uses currentInvoice directly, so both name the same invoice only while
     * nothing else changes the global id.
     */
    protected void setGlobalData(InvoiceDTO invoice,
                                 InvoiceLineDTO invoiceLine,
                                 RouteDTO route,
                                 StopDTO stop) {
        RouteAssistantApp.setCurrentInvoiceID(invoice.getId());
        RouteAssistantApp.setCurrentInvoiceLineID(invoiceLine.getId());
    }

    /**
     * Walks the current line's special charge codes 1 to 5 in order, recomputes each matching
     * special charge line of the invoice and stores its adjustment in the transactions list. The
     * walk stops at the first empty code, at a code with no special charge line on the invoice, or
     * at a line that was adjusted by hand under UNFCUSTOM, so later codes are then left untouched.
     */
    public void adjustSpecialCharge(double oldAmt,
                                    double newAmt,
                                    ArrayList<TransactionDTO> transactions,
                                    ReasonCodeDTO reasonCode) {

        // Nothing is recalculated unless the first code is set, even if later codes are filled in.
        if (currentInvoiceLine.getSpecialChargeCode1() != null && !currentInvoiceLine.getSpecialChargeCode1().equals(EMPTY_STRING)) {

            InvoiceLineDTO specialChargeLine1 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                    getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), currentInvoiceLine.getSpecialChargeCode1());

            if (specialChargeLine1 == null || isSpecialChargeLineManuallyAdjusted(specialChargeLine1)) {
                return;
            }

            // The existing adjustment transaction of this special charge line, if any; it is
            // reused or deleted by addOrRemoveAdjustInfoToTransaction, and its current amount is
            // kept for the later codes.
            TransactionDTO trans1DTO = getTransactionFromList(transactions, specialChargeLine1);
            double tranAmt1 = 0;
            if (trans1DTO != null) {
                tranAmt1 = trans1DTO.getDouble1();
            }

            // The result is recomputed inside adjustSpecialChargeLine from the amounts stored in
            // the database for the invoice, so the returned adjustment follows the charge's
            // percentage and limits rather than the amounts passed here.
            AdjustAmount adjAmt = adjustSpecialChargeLine(specialChargeLine1, trans1DTO, oldAmt, 0, newAmt, 1);

            // Writes the new adjustment into the existing transaction, adds a new one to the list,
            // or deletes the old one when the adjustment is zero and the base is unchanged.
            addOrRemoveAdjustInfoToTransaction(transactions, trans1DTO, adjAmt.getAdjAmount(), specialChargeLine1, reasonCode, adjAmt.getOverAmount());

            if (currentInvoiceLine.getSpecialChargeCode2() == null || currentInvoiceLine.getSpecialChargeCode2().equals(EMPTY_STRING)) {
                return;
            }

            InvoiceLineDTO specialChargeLine2 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                    getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), currentInvoiceLine.getSpecialChargeCode2());

            if (specialChargeLine2 == null || isSpecialChargeLineManuallyAdjusted(specialChargeLine2)) {
                return;
            }
            TransactionDTO trans2DTO = getTransactionFromList(transactions, specialChargeLine2);

            double tranAmt2 = 0;
            if (trans2DTO != null) {
                tranAmt2 = trans2DTO.getDouble1();
            }

            // Combines the new amount with the adjustments and prior transaction amounts of
            // earlier special charge lines that themselves carry this line's code, for example one
            // charge applied on top of another.
            AdjustAmount amt = getAmountPerSpecialCharge(specialChargeLine2, specialChargeLine1, null, null, null, newAmt,
                    adjAmt.getAdjAmount(), 0, 0, 0,
                    tranAmt1, 0, 0, 0);

            // The position number tells adjustSpecialChargeLine which special charge code slot of
            // the invoice lines to match, here slot 2.
            AdjustAmount adjAmt2 = adjustSpecialChargeLine(specialChargeLine2, trans2DTO, oldAmt, amt.getPrevAdjAmount(), amt.getAdjAmount(), 2);

            addOrRemoveAdjustInfoToTransaction(transactions, trans2DTO, adjAmt2.getAdjAmount(), specialChargeLine2, reasonCode, adjAmt2.getOverAmount());

            if (currentInvoiceLine.getSpecialChargeCode3() == null || currentInvoiceLine.getSpecialChargeCode3().equals(EMPTY_STRING)) {
                return;
            }

            InvoiceLineDTO specialChargeLine3 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                    getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), currentInvoiceLine.getSpecialChargeCode3());

            if (specialChargeLine3 == null || isSpecialChargeLineManuallyAdjusted(specialChargeLine3)) {
                return;
            }

            TransactionDTO trans3DTO = getTransactionFromList(transactions, specialChargeLine3);
            double tranAmt3 = 0;
            if (trans3DTO != null) {
                tranAmt3 = trans3DTO.getDouble1();
            }
            // Same as for the second code, now considering the first two special charge lines as
            // possible carriers of the third code.
            amt = getAmountPerSpecialCharge(specialChargeLine3, specialChargeLine1, specialChargeLine2, null, null, newAmt,
                    adjAmt.getAdjAmount(), adjAmt2.getAdjAmount(), 0, 0,
                    tranAmt1, tranAmt2, 0, 0);

            AdjustAmount adjAmt3 = adjustSpecialChargeLine(specialChargeLine3, trans3DTO, oldAmt, amt.getPrevAdjAmount(), amt.getAdjAmount(), 3);

            addOrRemoveAdjustInfoToTransaction(transactions, trans3DTO, adjAmt3.getAdjAmount(), specialChargeLine3, reasonCode, adjAmt3.getOverAmount());

            if (currentInvoiceLine.getSpecialChargeCode4() == null || currentInvoiceLine.getSpecialChargeCode4().equals(EMPTY_STRING)) {
                return;
            }

            InvoiceLineDTO specialChargeLine4 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                    getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), currentInvoiceLine.getSpecialChargeCode4());

            if (specialChargeLine4 == null || isSpecialChargeLineManuallyAdjusted(specialChargeLine4)) {
                return;
            }
            TransactionDTO trans4DTO = getTransactionFromList(transactions, specialChargeLine4);
            double tranAmt4 = 0;
            if (trans4DTO != null) {
                tranAmt4 = trans4DTO.getDouble1();
            }
            // The fourth code may be carried by any of the first three special charge lines.
            amt = getAmountPerSpecialCharge(specialChargeLine4, specialChargeLine1, specialChargeLine2, specialChargeLine3, null, newAmt,
                    adjAmt.getAdjAmount(), adjAmt2.getAdjAmount(), adjAmt3.getAdjAmount(), 0,
                    tranAmt1, tranAmt2, tranAmt3, 0);

            AdjustAmount adjAmt4 = adjustSpecialChargeLine(specialChargeLine4, trans4DTO, oldAmt, amt.getPrevAdjAmount(), amt.getAdjAmount(), 4);

            addOrRemoveAdjustInfoToTransaction(transactions, trans4DTO, adjAmt4.getAdjAmount(), specialChargeLine4, reasonCode, adjAmt4.getOverAmount());

            if (currentInvoiceLine.getSpecialChargeCode5() == null || currentInvoiceLine.getSpecialChargeCode5().equals(EMPTY_STRING)) {
                return;
            }

            InvoiceLineDTO specialChargeLine5 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                    getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), currentInvoiceLine.getSpecialChargeCode5());

            if (specialChargeLine5 == null || isSpecialChargeLineManuallyAdjusted(specialChargeLine5)) {
                return;
            }

            // The fifth code may be carried by any of the first four special charge lines, so all
            // four earlier adjustments and transaction amounts are passed.
            amt = getAmountPerSpecialCharge(specialChargeLine5, specialChargeLine1, specialChargeLine2, specialChargeLine3, specialChargeLine4, newAmt,
                    adjAmt.getAdjAmount(), adjAmt2.getAdjAmount(), adjAmt3.getAdjAmount(), adjAmt4.getAdjAmount(),
                    tranAmt1, tranAmt2, tranAmt3, tranAmt4);

            // The fifth special charge's existing transaction is looked up like the others, so it
            // is reused or deleted here.
            TransactionDTO trans5DTO = getTransactionFromList(transactions, specialChargeLine5);
            AdjustAmount adjAmt5 = adjustSpecialChargeLine(specialChargeLine5, trans5DTO, oldAmt, amt.getPrevAdjAmount(), amt.getAdjAmount(), 5);

            addOrRemoveAdjustInfoToTransaction(transactions, trans5DTO, adjAmt5.getAdjAmount(), specialChargeLine5, reasonCode, adjAmt5.getOverAmount());
        }
    }

    /**
     * Hand-adjusted lines are protected only when the UNFCUSTOM module is active; otherwise the
     * manual flag is ignored.
     */
    private boolean isSpecialChargeLineManuallyAdjusted(InvoiceLineDTO line) {
        return RouteAssistantApp.hasModule("UNFCUSTOM") && line.isManualAdjusted();
    }

    /**
     * Linear search that returns the first transaction whose invoice line has the same id as the
     * given line, skipping null entries and transactions without a line; returns null when none
     * matches.
     */
    public TransactionDTO getTransactionFromList(ArrayList<TransactionDTO> transactions, InvoiceLineDTO invoiceLine) {
        for (TransactionDTO tra : transactions
        ) {
            if (tra != null && tra.getInvoiceLineDTO() != null && tra.getInvoiceLineDTO().getId() == invoiceLine.getId()) {
                return tra;
            }
        }
        return null;
    }

    /**
     * Recomputes one special charge line and returns its adjustment together with the base it was
     * computed on. The base is the sum of the prebilled amounts of the invoice's extend lines that
     * carry this charge's code in slot spcNumber, plus the amounts of those lines' adjustment
     * transactions. The charge is its percentage of that base, clamped to its limits, minus what
     * was prebilled. As a side effect it moves this line's old adjustment out of the running
     * totals and the new one in.
     */
    public AdjustAmount adjustSpecialChargeLine(InvoiceLineDTO invoiceSpecialChargeDTO,
                                          TransactionDTO trans,
                                          double newAmt,
                                          double amountPerSpecial,
                                          double oldAmt,
                                          int spcNumber) {
        // The amount this charge line's own transaction carried before, needed to back it out of
        // the running totals.
        double prevousAdjAmount = 0;
        if (trans != null) {
            prevousAdjAmount = trans.getDouble1();
        }

        double totalAmount = 0;
        double newAmount = newAmt;
        double newPerSpecialAmount = 0;

        // Both lists are read fresh from the database, not from the caller's transactions list, so
        // changes not yet saved are not part of the base.
        ArrayList<InvoiceLineDTO> listOfExtendedChargedLines = (ArrayList<InvoiceLineDTO>) DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesWithExtendYesPerInvoice(RouteAssistantApp.getCurrentInvoiceID());
        ArrayList<TransactionDTO> listTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForInvoice(RouteAssistantApp.getCurrentInvoiceID());
        for (InvoiceLineDTO invoiceLineDTO : listOfExtendedChargedLines) {
            // Only lines whose special charge code in the given slot equals this special charge's
            // code contribute to the base.
            if (invoiceLineDTO.getSpecialChargeCodeValueByIndex(spcNumber).equals(invoiceSpecialChargeDTO.getCode())) {
                totalAmount += invoiceLineDTO.getPrebilledAmt();
            }
            // adjustment transaction types 701 to 706
            for (TransactionDTO tran : listTransactions) {
                // An adjustment transaction adds its amount only if it belongs to a contributing
                // line and carries a non-null amount.
                if (tran != null && tran.getInvoiceLineDTO() != null && tran.getInvoiceLineDTO().getId() == invoiceLineDTO.getId() &&
                        (tran.getType().intValue() == 702
                                || tran.getType().intValue() == 701
                                || tran.getType().intValue() == 703
                                || tran.getType().intValue() == 704
                                || tran.getType().intValue() == 705
                                || tran.getType().intValue() == 706)
                        && invoiceLineDTO.getSpecialChargeCodeValueByIndex(spcNumber).equals(invoiceSpecialChargeDTO.getCode())
                        && tran.getDouble1() != null) {

                    totalAmount += tran.getDouble1();

                }
            }
        }
        // Stores the base on the existing transaction; addOrRemoveAdjustInfoToTransaction later
        // overwrites it with the same rounded value.
        if (trans != null) {
            trans.setDouble2(Utils.round(totalAmount, noOfDecimalsAmount));
        }
        // Percentage of the base: lines of 100 and 50 with an adjustment of -20 give a base of
        // 130, and 10 percent of it gives 13.00.
        newPerSpecialAmount = Utils.round((invoiceSpecialChargeDTO.getPercentage() * totalAmount) / 100, noOfDecimalsAmount);

        // -999 means no minimum. With a minimum of 15, the 13.00 above becomes 15.
        if (newPerSpecialAmount < invoiceSpecialChargeDTO.getMinAmount() && invoiceSpecialChargeDTO.getMinAmount() != -999) {
            newPerSpecialAmount = invoiceSpecialChargeDTO.getMinAmount();
        }
        // -999 means no maximum, and a maximum not above the minimum is ignored, so the minimum
        // wins when both are set that way.
        if (newPerSpecialAmount > invoiceSpecialChargeDTO.getMaxAmount() && invoiceSpecialChargeDTO.getMaxAmount() != -999
                && invoiceSpecialChargeDTO.getMaxAmount() > invoiceSpecialChargeDTO.getMinAmount()) {
            newPerSpecialAmount = invoiceSpecialChargeDTO.getMaxAmount();
        }
        // Only the difference to what was already billed is adjusted: a charge of 15 on a line
        // prebilled at 13 gives an adjustment of 2.
        newAmount = newPerSpecialAmount - invoiceSpecialChargeDTO.getPrebilledAmt();
        // The running totals change only for charge lines that extend; non-extend lines still get
        // their adjustment returned and stored.
        if(invoiceSpecialChargeDTO.isExtend()) {
            if (prevousAdjAmount < 0) {
                totalMinusAdjustment += prevousAdjAmount;
            } else if (prevousAdjAmount > 0) {
                totalPlusAdjustment -= prevousAdjAmount;
            }
            if (newAmount < 0) {
                totalMinusAdjustment += -(newAmount);
            } else if (newAmount > 0) {
                totalPlusAdjustment += newAmount;
            }
        }

        AdjustAmount adjustAmount = new AdjustAmount();
        adjustAmount.setAdjAmount(newAmount);
        // The rounded base is returned as the over amount, which
        // addOrRemoveAdjustInfoToTransaction compares with the line's stored over amount.
        adjustAmount.setOverAmount(Utils.round(totalAmount, noOfDecimalsAmount));
        return adjustAmount;
    }

    /**
     * Stores, creates or deletes the adjustment transaction of one line. An existing transaction
     * is deleted when the adjustment rounds to zero and the base equals the line's over amount. No
     * transaction is created for a zero adjustment, or while the current line is of type 16 with a
     * non-zero minimum amount. In every other case the transaction is filled with the amounts,
     * reason, line and timestamps.
     */
    public void addOrRemoveAdjustInfoToTransaction(ArrayList<TransactionDTO> transactions,
                                                   TransactionDTO trans,
                                                   double adjAmt,
                                                   InvoiceLineDTO invoiceLine,
                                                   ReasonCodeDTO reasonCode,
                                                   double overAmount) {

        // Rounding first makes the exact comparisons with 0.0 and with the line's over amount
        // below hold for values such as 0.0000001.
        adjAmt = Utils.round(adjAmt, noOfDecimalsAmount);
        overAmount = Utils.round(overAmount, noOfDecimalsAmount);

        if (trans != null && adjAmt == 0.0 && overAmount == invoiceLine.getOverAmt()) {
            // trans must be an element of transactions, since indexOf would give -1 and remove
            // would then throw; it is removed from the list as well as from the database so the
            // later batch save does not write it back.
            transactions.remove(transactions.indexOf(trans));
            DatabaseHelper.getInstance().getTransactionDBManager().delete(trans);
            return;
        }
        // Note that the type 16 check looks at the line that triggered the recalculation, not at
        // the line being stored.
        if (trans == null && (adjAmt == 0.0
                || (currentInvoiceLine.getLineType() == 16
                    && currentInvoiceLine.getMinAmount() != 0))) {
            return;
        }

        if (trans == null) {
            // The new transaction joins the list, so the batch save in recalculateInvoice persists
            // it.
            trans = getNewTransactionDTO();
            transactions.add(trans);
        }

        // Under VERTEXTAX, double6 holds the tax on the adjusted amount and double7 the line's
        // current total tax; the tax percentage is used as a fraction here, without dividing by
        // 100, and calculateAdjustmentsForVertex later uses the difference of the two.
        if (RouteAssistantApp.hasModule("VERTEXTAX")) {
            trans.setDouble6(Utils.round(((invoiceLine.getPrebilledAmt() + adjAmt) * invoiceLine.getTaxPercentage()),
                RouteAssistantApp.getNoOfAmountDecimals()));
            trans.setDouble7(invoiceLine.getTotalTax());
        }
        // An existing transaction with a base change but a zero adjustment is kept, and then gets
        // type 702 because zero counts as positive.
        trans.setDouble1(adjAmt);
        trans.setDouble2(overAmount);
        trans.setReasonCodeDTO(reasonCode);
        trans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        trans.setInvoiceLineDTO(invoiceLine);
        trans.setInvoiceLineID(invoiceLine.getOriginal_id());
        trans.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
        // 702: positive adjustment, 701: negative adjustment
        trans.setType(trans.getDouble1() >= 0 ? 702 : 701);

        // A status of -1 is reset to 0 so the updated transaction is treated like a new one; other
        // statuses are kept.
        if(trans.getStatus().intValue() == -1){
            trans.setStatus(0);
        }
    }

    /**
     * Builds an unsaved transaction tied to the current route, stop and invoice, using their
     * original ids, with status 0, the route's device data and the current user; callers fill in
     * amounts, line and type.
     */
    public TransactionDTO getNewTransactionDTO() {

        TransactionDTO trans;
        trans = new TransactionDTO();
        trans.setRouteDto(currentRoute);
        trans.setRouteID(currentRoute.getOriginalRouteID());
        trans.setStopDto(currentStop);
        trans.setStopID(currentStop.getOriginal_id());
        trans.setStatus(0);
        trans.setInvoiceDTO(currentInvoice);
        trans.setInvoiceID(currentInvoice.getOriginal_id());
        trans.setMobileDeviceData(currentRoute.getMobileDeviceData());
        trans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        trans.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
        return trans;
    }

    /**
     * Returns oldAmt plus the adjustments of those earlier special charge lines whose own code
     * slots contain this charge's code, and separately the sum of their prior transaction amounts.
     * With oldAmt 5, an earlier adjustment of 2 and a prior transaction amount of 1 on a line that
     * carries the code, the result is 7 with a previous amount of 1.
     */
    public AdjustAmount getAmountPerSpecialCharge(InvoiceLineDTO invoiceSpecialChargeDTO,
                                           InvoiceLineDTO specialChargeLine1,
                                           InvoiceLineDTO specialChargeLine2,
                                           InvoiceLineDTO specialChargeLine3,
                                           InvoiceLineDTO specialChargeLine4,
                                           double oldAmt,
                                           double totalSpecialCharge1,
                                           double totalSpecialCharge2,
                                           double totalSpecialCharge3,
                                           double totalSpecialCharge4,
                                           double totalAmt1,
                                           double totalAmt2,
                                           double totalAmt3,
                                           double totalAmt4) {
        // Null is returned only when no earlier line is given; adjustSpecialCharge always passes
        // the first line, so it never gets null.
        if (specialChargeLine1 == null && specialChargeLine2 == null && specialChargeLine3 == null && specialChargeLine4 == null) {
            return null;
        }

        AdjustAmount adjustAmount = new AdjustAmount();
        adjustAmount.setAdjAmount(oldAmt);
        adjustAmount.setPrevAdjAmount(0);

        if (isInPreviousSpecialCharges(invoiceSpecialChargeDTO.getCode(), specialChargeLine1)) {
            adjustAmount.setAdjAmount(Utils.round(adjustAmount.getAdjAmount() + totalSpecialCharge1, noOfDecimalsAmount));
            adjustAmount.setPrevAdjAmount(Utils.round(adjustAmount.getPrevAdjAmount() + totalAmt1, noOfDecimalsAmount));
        }

        if (isInPreviousSpecialCharges(invoiceSpecialChargeDTO.getCode(), specialChargeLine2)) {
            adjustAmount.setAdjAmount(Utils.round(adjustAmount.getAdjAmount() + totalSpecialCharge2, noOfDecimalsAmount));
            adjustAmount.setPrevAdjAmount(Utils.round(adjustAmount.getPrevAdjAmount() + totalAmt2, noOfDecimalsAmount));
        }

        if (isInPreviousSpecialCharges(invoiceSpecialChargeDTO.getCode(), specialChargeLine3)) {
            adjustAmount.setAdjAmount(Utils.round(adjustAmount.getAdjAmount() + totalSpecialCharge3, noOfDecimalsAmount));
            adjustAmount.setPrevAdjAmount(Utils.round(adjustAmount.getPrevAdjAmount() + totalAmt3, noOfDecimalsAmount));
        }

        if (isInPreviousSpecialCharges(invoiceSpecialChargeDTO.getCode(), specialChargeLine4)) {
            adjustAmount.setAdjAmount(Utils.round(adjustAmount.getAdjAmount() + totalSpecialCharge4, noOfDecimalsAmount));
            adjustAmount.setPrevAdjAmount(Utils.round(adjustAmount.getPrevAdjAmount() + totalAmt4, noOfDecimalsAmount));
        }

        return adjustAmount;
    }

    /**
     * True when any of the five special charge codes of the given line equals code; a null line or
     * null code slots never match.
     */
    public boolean isInPreviousSpecialCharges(String code, InvoiceLineDTO specialChargeLine) {
        if (specialChargeLine == null)
            return false;
        return (specialChargeLine.getSpecialChargeCode1() != null && specialChargeLine.getSpecialChargeCode1().equals(code))
                || (specialChargeLine.getSpecialChargeCode2() != null && specialChargeLine.getSpecialChargeCode2().equals(code))
                || (specialChargeLine.getSpecialChargeCode3() != null && specialChargeLine.getSpecialChargeCode3().equals(code))
                || (specialChargeLine.getSpecialChargeCode4() != null && specialChargeLine.getSpecialChargeCode4().equals(code))
                || (specialChargeLine.getSpecialChargeCode5() != null && specialChargeLine.getSpecialChargeCode5().equals(code));
    }

    /**
     * Picks the reason code to reuse for derived adjustments. It skips lines with a line number of
     * 0 or less, lines that do not extend, and lines of type 14 or of types 16 to 18. It takes the
     * reason code from the transaction of each remaining line. Later lines overwrite earlier ones,
     * even with a null reason, so the result comes from the last such line that has a transaction.
     */
    public ReasonCodeDTO getReasonCodeDTO(ArrayList<InvoiceLineDTO> listOfExtendedChargedLines, ArrayList<TransactionDTO> listTransactions) {
        ReasonCodeDTO reasonCodeDTO = null;
        for (InvoiceLineDTO invoiceLineDTO : listOfExtendedChargedLines
        ) {
            if(invoiceLineDTO.getLineNumber() <= 0){
                continue;
            }
            if (!invoiceLineDTO.isExtend() || invoiceLineDTO.getLineType() == 14
                    || (invoiceLineDTO.getLineType() >= 16 && invoiceLineDTO.getLineType() <= 18)) {
                continue;
            }
            TransactionDTO transDTO = getTransactionFromList(listTransactions, invoiceLineDTO);
            if (transDTO != null) {
                reasonCodeDTO = transDTO.getReasonCodeDTO();
            }
        }
        return reasonCodeDTO;
    }

    /**
     * For each tax line (type 18) of the invoice, backs its old adjustment out of the running
     * totals and rebuilds its base. The base is the prebilled amounts plus the counted adjustments
     * of the extend lines with the same tax type. The method then stores the tax adjustment, adds
     * it back into the totals and copies the totals into the invoice.
     */
    public void calculateTax(ArrayList<InvoiceLineDTO> listOfExtendedChargedLines,
                             ArrayList<TransactionDTO> listTransactions,
                             ReasonCodeDTO reasonCode,
                             TransactionDTO trans) {

        ReasonCodeDTO reasonCodeDTO;
        reasonCodeDTO = reasonCode;
        // calculate tax from tax configuration
        ArrayList<InvoiceLineDTO> listTax = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                getInvoiceLineByLineType(RouteAssistantApp.getCurrentInvoiceID(), 18);

        for (InvoiceLineDTO taxLine : listTax
        ) {
            if (taxLine == null) {
                continue;
            }
            TransactionDTO taxTransaction = null;

            // Unlike getTransactionFromList, this keeps the last matching transaction when several
            // belong to the tax line.
            for (TransactionDTO tran : listTransactions
            ) {
                if (tran != null && tran.getInvoiceLineDTO() != null && tran.getInvoiceLineDTO().getId() == taxLine.getId()) {
                    taxTransaction = tran;
                }
            }
            computePlusAdjustmentByDecreasingAndMinusAdjustmentByIncreasing(taxLine, taxTransaction);
            double newAmount = 0;
            //To know all regular invoice lines that are associated with TAX line.
            for (InvoiceLineDTO invLine : listOfExtendedChargedLines) {
                // Excluded are tax lines themselves, lines of another tax type, non-extend lines,
                // and lines that suppress state tax when the tax line's code equals the customer's
                // state.
                if (invLine.getLineType() == 18 ||
                        invLine.getTaxType() != taxLine.getTaxType() || !invLine.isExtend() ||
                        (invLine.isSuppressStateTax() && taxLine.getCode().equals(currentStop.getCustomerState()))) {
                    continue;
                }
                // to get the new amount
                if(RouteAssistantApp.hasModule("UNFCUSTOM") && invLine.isManualAdjusted() && reasonCodeDTO == null){
                    reasonCodeDTO = trans.getReasonCodeDTO();
                }
                newAmount += invLine.getPrebilledAmt();
                // Adds the line's adjustment transactions unless they are loss or damage charges
                // that the triggering transaction's product marks as untaxed.
                newAmount = searchIfCurrentLineHasAnAdjustmentTransactions(listTransactions, trans, newAmount, invLine);
            }
            // to calculate the tax amount
            double taxAmount = calculateTaxAdjustmentAmount(taxLine, newAmount);

            // The tax base is passed as the over amount, so an unchanged base and a zero
            // adjustment remove the tax line's transaction.
            addOrRemoveAdjustInfoToTransaction(listTransactions, taxTransaction, taxAmount, taxLine, reasonCodeDTO, newAmount);
            // Finds the transaction as it is after the store step: a newly created one is looked
            // up, and one that was deleted is dropped so nothing is added back.
            if (taxTransaction == null) {
                taxTransaction = getTransactionFromList(listTransactions, taxLine);
            } else if (!listTransactions.contains(taxTransaction)) {
                taxTransaction = null;
            }
            computePlusAdjustmentByIncreasingAndMinusAdjustmentByDecreasing(taxLine, taxTransaction);
            // The totals reach the invoice only here and in calculateAdjustmentsForVertex, once
            // per tax line, so an invoice with no tax lines keeps the totals it had.
            currentInvoice.setTotalPlusAdjustment(Utils.round(totalPlusAdjustment, noOfDecimalsAmount));
            currentInvoice.setTotalMinusAdjustment(Utils.round(totalMinusAdjustment, noOfDecimalsAmount));
        }
    }

    /**
     * Backs a tax line's current adjustment out of the running totals; only tax lines that extend
     * take part, matching the add-back that follows.
     */
    private void computePlusAdjustmentByDecreasingAndMinusAdjustmentByIncreasing(final InvoiceLineDTO taxLine, final TransactionDTO taxTransaction) {
        if(taxLine.isExtend()) {
            if (taxTransaction != null && taxTransaction.getDouble1() < 0) {
                totalMinusAdjustment += taxTransaction.getDouble1();
            } else if (taxTransaction != null && taxTransaction.getDouble1() > 0) {
                totalPlusAdjustment -= taxTransaction.getDouble1();
            }
        }
    }

    /**
     * Adds a tax line's stored adjustment into the running totals, the reverse of the back-out
     * above.
     */
    private void computePlusAdjustmentByIncreasingAndMinusAdjustmentByDecreasing(final InvoiceLineDTO taxLine, final TransactionDTO taxTransaction) {
        if(taxLine.isExtend()) {
            if (taxTransaction != null && taxTransaction.getDouble1() < 0) {
                totalMinusAdjustment -= taxTransaction.getDouble1();
            } else if (taxTransaction != null && taxTransaction.getDouble1() > 0) {
                totalPlusAdjustment += taxTransaction.getDouble1();
            }
        }
    }

    /**
     * Adds to newAmount the amounts of invLine's adjustment transactions of types 701 to 706,
     * skipping those that avoidTaxCalculationBasedOnProduct excludes for the triggering
     * transaction's product.
     */
    private double searchIfCurrentLineHasAnAdjustmentTransactions(final ArrayList<TransactionDTO> listTransactions, final TransactionDTO trans, double newAmount,
                                                                  final InvoiceLineDTO invLine) {
        for (TransactionDTO transDTO : listTransactions) {
            if (transDTO != null && transDTO.getInvoiceLineDTO() != null && transDTO.getInvoiceLineDTO().getId() == invLine.getId()
                    && (transDTO.getType().intValue() == 702
                    || transDTO.getType().intValue() == 701
                    || transDTO.getType().intValue() == 703
                    || transDTO.getType().intValue() == 704
                    || transDTO.getType().intValue() == 705
                    || transDTO.getType().intValue() == 706)
                    && transDTO.getDouble1() != null &&
                    !avoidTaxCalculationBasedOnProduct(trans.getCustomerProductDTO(), transDTO)) {
                newAmount += transDTO.getDouble1();
            }
        }
        return newAmount;
    }

    /**
     * Percentage of the base, clamped, minus what was prebilled: a base of 200 at 8 percent gives
     * 16.00, a minimum of 20 raises it to 20, and a prebilled amount of 16 leaves an adjustment of
     * 4.
     */
    private double calculateTaxAdjustmentAmount(final InvoiceLineDTO taxLine, final double finalNewAmount) {
        double taxAmount = Utils.round((finalNewAmount * taxLine.getPercentage()) / 100, noOfDecimalsAmount);

        // The clamps use the tax line's min/max. Zero means no limit here,
        // unlike the -999 used for special charges.
        if (taxAmount < taxLine.getMinAmount() && taxLine.getMinAmount() != 0) {
            taxAmount = taxLine.getMinAmount();
        }

        if (taxAmount > taxLine.getMaxAmount() && taxLine.getMaxAmount() != 0) {
            taxAmount = taxLine.getMaxAmount();
        }

        taxAmount = taxAmount - taxLine.getPrebilledAmt();
        return taxAmount;
    }

    /**
     * True only when a product is given and the transaction is a type 703 or 706 charge while the
     * product has no loss charge tax, or a type 705 charge while the product has no damage charge
     * tax.
     */
    private boolean avoidTaxCalculationBasedOnProduct(CustomerProductDTO customerProductDTO, TransactionDTO tran) {
        return (customerProductDTO != null)
                && (((tran.getType().intValue() == 703 || tran.getType().intValue() == 706)
                && !customerProductDTO.isLossChargeTax()
                || (tran.getType().intValue() == 705 && !customerProductDTO.isDamageChargeTax())));
    }

    /**
     * Backs the triggering line's previous adjustment out of the totals, for extend lines only; a
     * zero amount takes the else branch but changes nothing.
     */
    public void addingOldAdjAmount(double oldAmt) {
        if (currentInvoiceLine.isExtend()) {
            if (oldAmt > 0) {
                totalPlusAdjustment -= oldAmt;
            } else {
                totalMinusAdjustment += oldAmt;
            }
        }
    }

    /**
     * Adds the triggering line's new adjustment into the totals, for extend lines only; zero
     * changes nothing.
     */
    public void addingNewAdjAmount(double newAmt) {
        if (currentInvoiceLine.isExtend()) {
            if (newAmt > 0) {
                totalPlusAdjustment += newAmt;
            } else if (newAmt < 0) {
                totalMinusAdjustment -= newAmt;
            }
        }
    }

    /**
     * Recomputes the minimum invoice amount line (type 17) so that the lines subject to the
     * minimum reach the invoice's minimum amount. The top-up is the shortfall, never below zero,
     * minus what the line already billed. Its old adjustment is backed out of the totals and the
     * new one added.
     */
    public void recalculateMininumInvoiceAmountLine(ArrayList<InvoiceLineDTO> listOfExtendedChargedLines,
                                                    ArrayList<TransactionDTO> listTransactions,
                                                    ReasonCodeDTO reasonCode) {
        ArrayList<InvoiceLineDTO> listMIAT = DatabaseHelper.getInstance().getInvoiceLineDbMgr().
                getInvoiceLineByLineType(RouteAssistantApp.getCurrentInvoiceID(), 17);

        InvoiceLineDTO invoiceMinimumAmountLine = null;
        // Works only when the invoice has exactly one such line; with none or several, nothing
        // changes.
        if (listMIAT.size() == 1) {
            invoiceMinimumAmountLine = listMIAT.get(0);
        }
        if (invoiceMinimumAmountLine == null) {
            return;
        }

        double amoint = currentInvoice.getMinInvoiceAmount();
        TransactionDTO transDTO = getTransactionFromList(listTransactions, invoiceMinimumAmountLine);
        double tranAmount = 0;
        if (transDTO != null) {
            tranAmount = transDTO.getDouble1();
        }

        if (tranAmount > 0) {
            totalPlusAdjustment -= tranAmount;
        } else if (tranAmount < 0) {
            totalMinusAdjustment += tranAmount;
        }

        double tempTotalForMIAT = 0;
        // Prebilled amounts of lines subject to the minimum, leaving out the minimum amount line
        // itself.
        for (InvoiceLineDTO line : listOfExtendedChargedLines) {
            if (line.getId() != invoiceMinimumAmountLine.getId() && line.isSubjectToMin()) {
                tempTotalForMIAT += line.getPrebilledAmt();
            }
        }

        for (TransactionDTO tran : listTransactions) {
            // Each transaction's line is refreshed from the database first, so its flags reflect
            // current data. A transaction with a null line is skipped.
            if (tran.getInvoiceLineDTO() == null) {
                continue;
            }
            DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh (tran.getInvoiceLineDTO());
            if (tran.getInvoiceLineDTO().isSubjectToMin()
                    && (tran.getType().intValue() == 702
                    || tran.getType().intValue() == 701
                    || tran.getType().intValue() == 703
                    || tran.getType().intValue() == 704
                    || tran.getType().intValue() == 705
                    || tran.getType().intValue() == 706)
                    && tran.getDouble1() != null && tran.getInvoiceLineDTO().isExtend()) {
                tempTotalForMIAT += tran.getDouble1();
            }
        }

        // With a minimum of 50 and lines totalling 35, the shortfall is 15; a total of 60 would
        // give -10, which is floored to 0 below.
        double differenceToSubtract = Utils.round((amoint - tempTotalForMIAT), noOfDecimalsAmount);

        if (differenceToSubtract < 0) {
            differenceToSubtract = 0;
        }

        // With a prebilled amount of 10, a shortfall of 15 gives an adjustment of 5, and a
        // shortfall of 0 gives -10, which removes what was billed before.
        double adjustAmt = differenceToSubtract - invoiceMinimumAmountLine.getPrebilledAmt();

        // The adjustment doubles as the over amount, so an existing transaction is deleted only
        // when the adjustment is zero and the line's over amount is also zero.
        addOrRemoveAdjustInfoToTransaction(listTransactions, transDTO, adjustAmt, invoiceMinimumAmountLine, reasonCode, adjustAmt);

        // The signs here match the rest of the class. A positive top-up
        // raises the plus total.
        if (adjustAmt < 0) {
            totalMinusAdjustment -= adjustAmt;
        } else if (adjustAmt > 0) {
            totalPlusAdjustment += adjustAmt;
        }
    }

    /**
     * Shortcut for an adjustment without the minimum amount step and without cancel scan return
     * handling.
     */
    public void recalculateInvoice(TransactionDTO trans, double oldAmt) {
        recalculateInvoice(trans, oldAmt, false, false);
    }

    /**
     * Runs the whole recalculation for one changed transaction, whose amount before the change is
     * oldAmt. The order is: totals for the triggering line, special charges, minimum amount, then
     * tax. On the non-Vertex path, tax is computed before the batch save. The Vertex path runs
     * after the save, because it deletes and reads transactions in the database. The invoice with
     * its new totals is saved last.
     */
    public void recalculateInvoice(TransactionDTO trans, double oldAmt, boolean isMinimumTransactionAmountModule, boolean isCancelScanReturn) {
        // The changed transaction must already hold its new amount in double1.
        double newAmt = trans.getDouble1();
        ArrayList<InvoiceLineDTO> listOfExtendedChargedLines = (ArrayList<InvoiceLineDTO>) DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesWithExtendYesPerInvoice(currentInvoice.getId());
        ArrayList<TransactionDTO> listTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForInvoice(currentInvoice.getId());
        // One reason code is chosen up front and reused for every derived transaction created in
        // this run.
        ReasonCodeDTO reasonCode = getReasonCodeDTO(listOfExtendedChargedLines, listTransactions);

        addingOldAdjAmount(oldAmt);
        // Runs between the back-out of the old amount and the add-in of the new one; the three
        // steps only add to the totals, so this sequence does not change the result.
        adjustSpecialCharge(oldAmt, newAmt, listTransactions, reasonCode);
        addingNewAdjAmount(newAmt);

        if (isMinimumTransactionAmountModule) {
            recalculateMininumInvoiceAmountLine(listOfExtendedChargedLines, listTransactions, reasonCode);
        }
        if(!RouteAssistantApp.hasModule("VERTEXTAX")) {
            calculateTax(listOfExtendedChargedLines, listTransactions, reasonCode, trans);
        }

        // Saves every created or changed transaction of the list in one batch; those deleted
        // earlier were already removed from the list.
        if(!Utils.isEmptyList(listTransactions)){
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdateListOfRecordsInBatch(listTransactions);
        }
        if(RouteAssistantApp.hasModule("VERTEXTAX")){
            createAdjustmentTransactionForTaxLine(trans, listTransactions, reasonCode, isCancelScanReturn);
        }

        DatabaseHelper.getInstance().getInvoiceDbMgr().update(currentInvoice);
    }

    /**
     * Folds the tax change of every not yet counted transaction into the running totals, then
     * marks it as counted so a later run skips it. The change is double6 minus double7, the tax
     * after and before the adjustment. Types 702, 703, 705 and 706 add it to the plus total, and
     * types 701 and 704 subtract it from the minus total.
     */
    private void calculateAdjustmentsForVertex(){
        List<TransactionDTO> transactions;
        // Tax lines are read grouped by line type, and for each one the current invoice's
        // transactions of that tax type are loaded.
        for(InvoiceLineDTO invoiceLineDTO : DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineGroupedByLineType(18)) {
            ArrayList<TransactionDTO> listTransactionsForTaxType = DatabaseHelper.getInstance()
            .getTransactionDBManager().getAllTransactionsForInvoiceForVertexTax(currentInvoice.getId(), invoiceLineDTO.getTaxType());
            transactions = new ArrayList<>();
            for (TransactionDTO transDTO : listTransactionsForTaxType) {
                // double20 marks transactions already counted
                if(transDTO.getDouble20() != null && transDTO.getDouble20() > 0){
                    continue;
                }
                transactions.add(transDTO);
                // A null double6 gives a difference of zero.
                double diff = transDTO.getDouble6() != null ? transDTO.getDouble6() - transDTO.getDouble7() : 0;
                // The mark is set before the type checks, so transactions of other types are also
                // marked and never counted.
                transDTO.setDouble20(1d);
                // With double6 1.30 and double7 1.00, type 702 adds 0.30 to the plus total; with
                // 0.70 and 1.00, type 701 raises the minus total by 0.30.
                if (transDTO != null && transDTO.getInvoiceLineDTO() != null &&
                        (transDTO.getType().intValue() == 702
                        || transDTO.getType().intValue() == 703
                        || transDTO.getType().intValue() == 705
                        || transDTO.getType().intValue() == 706)
                        && transDTO.getDouble6() != null) {
                    totalPlusAdjustment +=  diff;
                } else if(transDTO != null && transDTO.getInvoiceLineDTO() != null &&
                        (transDTO.getType().intValue() == 701
                        || transDTO.getType().intValue() == 704)){
                    totalMinusAdjustment -= diff;
                }
            }

            // Only transactions marked in this pass are saved, so their marks persist.
            if(!transactions.isEmpty()){
                DatabaseHelper.getInstance().getTransactionDBManager().updateListOfRecordsInBatch(transactions);
            }
            currentInvoice.setTotalPlusAdjustment(Utils.round(totalPlusAdjustment, noOfDecimalsAmount));
            currentInvoice.setTotalMinusAdjustment(Utils.round(totalMinusAdjustment, noOfDecimalsAmount));
        }
    }

    /**
     * Replaces the invoice's tax adjustment under Vertex. Existing 701 and 702 transactions on tax
     * lines are deleted, the Vertex totals are folded in, and the adjusted tax amount is asked
     * from VertexTaxHelper. A new transaction is created through the helper only when that amount
     * is non-zero and a tax line exists.
     */
    private void createAdjustmentTransactionForTaxLine(TransactionDTO trans,
                                                       ArrayList<TransactionDTO> listTransactions,
                                                       ReasonCodeDTO reasonCode,
                                                       boolean isCancelScanReturn){
        InvoiceLineDTO taxLineForDamage = null;
        if(!Utils.isEmptyList(listTransactions)) {
            // Every transaction in the list must have a non-null type and invoice line, since the
            // filter reads both.
            List<TransactionDTO> transactions = getAdjTransForInvoiceLineTax(listTransactions);
            // On a cancelled scan return, the triggering type 704 transaction gets its tax
            // recomputed and saved before the Vertex totals are taken.
            if (isCancelScanReturn && trans != null && trans.getType().intValue() == 704) {
                updateReturnedAdjustmentTransWhenCancelScanReturn(trans);
            }
            if (!Utils.isEmptyList(transactions)) {
                // The tax line of the first deleted transaction is remembered so the replacement
                // goes on the same line.
                taxLineForDamage = transactions.get(0).getInvoiceLineDTO();
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transactions);
            }
        }

        calculateAdjustmentsForVertex();

        // Falls back to the invoice's first tax line when nothing was deleted.
        InvoiceLineDTO taxLine = getTaxLine(taxLineForDamage);
        double calculatedAdjAmt = VertexTaxHelper.getInstance().calculateAdjustedAmount();

        if (calculatedAdjAmt != 0 && taxLine != null) {
            // The reason code falls back to one on the triggering line's own 701 or 702
            // transactions when none was chosen.
            VertexTaxHelper.getInstance().createAdjustmentTransactionForInvoiceLineTax(calculatedAdjAmt, taxLine, getReasonCode(listTransactions, reasonCode), getNewTransactionDTO());
        }
    }

    /**
     * Selects the 701 and 702 adjustment transactions that sit on tax lines (type 18).
     */
    private List<TransactionDTO> getAdjTransForInvoiceLineTax(List<TransactionDTO> listTransactions){
        return listTransactions.stream()
        .filter(t -> (t.getType().intValue() == 701
                     || t.getType().intValue() == 702)
                     && t.getInvoiceLineDTO().getLineType() == 18)
        .collect(Collectors.toList());
    }

    /**
     * Recomputes double6 of a returned transaction as (price times quantity in long1 plus the
     * prebilled amount) times the tax fraction. For line type 9, a zero tax percentage is replaced
     * by the loss tax percentage of the stop's first generated invoice, and a zero prebilled
     * amount by that of the line's loss adjustment transaction.
     */
    private void updateReturnedAdjustmentTransWhenCancelScanReturn(TransactionDTO trans){
        double taxPerc = currentInvoiceLine.getTaxPercentage();
        double preBilledAmt = currentInvoiceLine.getPrebilledAmt();

        if(currentInvoiceLine.getLineType() == 9) {
            if(taxPerc == 0){
                taxPerc = DatabaseHelper.getInstance().getInvoiceDbMgr()
                                        .getFirstGeneratedInvoiceForCurrentStop().getLossTaxPercentage();
            }
            if(preBilledAmt == 0) {
                preBilledAmt = DatabaseHelper.getInstance().getTransactionDBManager()
                        .getPreBilledAmountForLossAdjustmentTransactionForInvoiceLineID(currentInvoiceLine.getId());
            }
        }
        // A price of 2.50, a quantity of 4, a prebilled amount of 10 and a tax of 0.07 give (10 +
        // 10) times 0.07 = 1.40.
        double taxAmount = ((currentInvoiceLine.getPrice() * trans.getLong1()) + preBilledAmt) * taxPerc;

        trans.setDouble6(Utils.round(taxAmount, noOfDecimalsAmount));
        DatabaseHelper.getInstance().getTransactionDBManager().update(trans);
    }

    /**
     * Returns the given line, or else the invoice's first tax line, or null when the invoice has
     * none.
     */
    private InvoiceLineDTO getTaxLine(InvoiceLineDTO taxLine){
        if(taxLine == null){
            List<InvoiceLineDTO> list = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
            .getInvoiceLineByLineType(currentInvoice.getId(), 18);
            if (!list.isEmpty()) {
                taxLine = list.get(0);
            }
        }
        return taxLine;
    }

    /**
     * Keeps a reason code that was already chosen; otherwise takes the first reason found on a 701
     * or 702 transaction of the triggering line.
     */
    private ReasonCodeDTO getReasonCode(ArrayList<TransactionDTO> listTransactions, ReasonCodeDTO reasonCodeDTO){
        if(reasonCodeDTO == null){
            // if no valid reason code found then return null;
           reasonCodeDTO = listTransactions.stream()
            .filter(t -> (t.getType().intValue() == 701
                         || t.getType().intValue() == 702)
                         && t.getInvoiceLineDTO().getId() == currentInvoiceLine.getId())
           .map(TransactionDTO::getReasonCodeDTO).findFirst().orElse(null);
        }
        return reasonCodeDTO;
    }
}
