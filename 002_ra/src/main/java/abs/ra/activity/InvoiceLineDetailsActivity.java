/*
 * Shows one invoice line on screen: product and wearer data, prebilled, adjustment and adjusted
 * quantities and amounts, billing setup, and a panel that depends on the line type.
 * mapObjectToView reads the current line, invoice and stop IDs from RouteAssistantApp and loads
 * each record from DatabaseHelper into fields. It then fills the views and shows or hides whole
 * layouts based on the line type and on whether an adjustment transaction exists.
 * onPrepareOptionsMenu and the helper predicates read those same fields to decide whether the
 * ordering and adjust actions are enabled. The screen only displays data and writes nothing back.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.OrderingDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomerCode;
import abs.ra.util.Utils;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Read-only detail screen for the invoice line that RouteAssistantApp marks as current; the adjust
 * action and the ordering dialog are the only ways out to other flows.
 */
public class InvoiceLineDetailsActivity extends BasicActivity {

   /*********
    * FIELDS
    *********/

   private static final String TAG = InvoiceLineDetailsActivity.class.getName();
   /**
    * Separator used when joining a code with a description, such as the reason code and its text
    * or the tax code and its description.
    */
   public static final String SPACE = " ";
   public static final String NUMBER = "#";
   /**
    * Set in mapObjectToView; stays null until that runs, or when the stored ID matches no row.
    */
   private InvoiceLineDTO currentInvoiceLine;
   /**
    * Loaded next to the line. The menu reads its ID to look for full credit transactions.
    */
   private InvoiceDTO currentInvoice;
   /**
    * Header row above the adjustment columns of the first charges panel. It is visible only when
    * an adjustment transaction exists for the line.
    */
   LinearLayout layoutTitleAdjustments;
   /**
    * Same header role for the second charges panel, which the charge, tax and percentage line
    * types use.
    */
   LinearLayout layoutTitleAdjustments2;
   TextView txtProdAndWearerDetails;
   TextView txtInvLineDetailsProductName;
   TextView txtValueSize;
   TextView txtValueFinishingMethod;
   TextView txtValueProdCode;
   TextView txtValueWearerNo;
   TextView txtValueWeareName;
   TextView txtValueLocker;
   TextView txtInvLineDetailsBillingDetails;
   TextView txtPrebilledAmount;
   TextView txtValueAdjustmentQty;
   TextView txtValuePrebQty;
   TextView txtValueAdjustedQty;
   TextView txtValueUnitPrice;
   TextView txtValueAdjustmentAmount;
   TextView txtValuePrebAmount;
   TextView txtValueAdjustedAmount;
   TextView txtDeliveredQuantity;
   TextView txtValueAdjustmentDeliveredQty;
   TextView txtValuePrebDeliveredQty;
   TextView txtValueAdjustedDeliveredQty;
   TextView txtPrebTitle;
   TextView txtAdjustmentTitle;
   TextView txtAdjustedTitle;
   TextView txtAdjustmReason;
   TextView txtValueAdjustmReason;
   TextView txtValueBillingMethod;
   TextView txtValueFrequency;
   TextView txtValueInventoryQty;
   TextView txtMinimumQty;
   TextView txtValueMinimumQty;
   TextView txtValueTax;
   TextView txtValueTaxBilling;
   /**
    * Stop being served. Its access mode and customer ID drive both the ordering and the adjust
    * rules.
    */
   private StopDTO currentStop;



   /*******
    * INIT
    *******/

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Passes the layout to the BasicActivity overload. currentAct is inherited and is used later
      // as the context for date formatting.
      super.onCreate(savedInstanceState, R.layout.activity_invoicelinedetails);
      currentAct = this;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflation is delegated to the base class with this screen's own menu resource.
      return super.onCreateOptionsMenu(R.menu.activity_invoicelinedetails_menu, menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      // Computed once and shared by both menu decisions, because a full credit transaction
      // disables ordering as well as adjusting. It reads currentInvoice, which mapObjectToView
      // loads.
      boolean creditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());
      MenuItem ordering = menu.findItem(R.id.action_ordering);
      // checkCanOrder returns true for every stop, so the ordering item always stays in the menu
      // and only its enabled state changes.
      if (checkCanOrder()) {
        // Ordering is greyed out when the line is not orderable, when the stop's access mode is 3,
        // or when a full credit transaction exists.
        if (!isLineAvailableForOrder() || currentStop.getAccessMode() == 3 || creditTrans){
              ordering.setEnabled(false);
              // mutate() gives this icon its own drawable state, so lowering the alpha does not
              // dim other views that share the same resource. Alpha 95 of 255 leaves about 37
              // percent opacity.
              Drawable icon = ordering.getIcon();
              icon.mutate().setAlpha(95);
              ordering.setIcon(icon);
            }else ordering.setEnabled(true);
         }
      else menu.removeItem(ordering.getItemId());

      // The adjust item stays in the menu and is only enabled or dimmed, the same way as ordering.
      MenuItem adjust = menu.findItem(R.id.action_adjustInvoiceLine);
      if (isAdjustButtonDisabled(creditTrans)) {
         adjust.setEnabled(false);
         Drawable icon = adjust.getIcon();
         icon.mutate().setAlpha(95);
         adjust.setIcon(icon);
      }
      else
         adjust.setEnabled(true);

      return true;
   }



   /**
    * Any one condition disables adjusting: a stop whose access mode is not 0, an invoice with
    * status 1, a line that fails isLineAdjustable, the PDA invoice adjust setting turned off, a
    * full credit transaction, or, with the UNFCUSTOM module, a line of type 9 that already has a
    * lost adjust transaction. A null stop or invoice does not disable the action by itself.
    */
   private boolean isAdjustButtonDisabled(boolean existFullCreditTrans){
      return (currentStop != null && currentStop.getAccessMode() != 0)
            || (currentInvoice != null && currentInvoice.getStatus() == 1)
            || !isLineAdjustable()
            || !RouteAssistantApp.isPdaInvoiceAdjust()
            || existFullCreditTrans
            || (RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine.getLineType() == 9 &&
            DatabaseHelper.getInstance().getTransactionDBManager().existLostAdjustTransactionForCurrentInvoiceLine());
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Only the two screen-specific actions are handled here. Every other item goes to
      // BasicActivity.
      switch (item.getItemId()) {
         case R.id.action_adjustInvoiceLine:
            // No extras are placed on this intent.
            Intent i = new Intent(getApplicationContext(), InvoiceLineAdjustmentActivity.class);
            startActivity(i);
            return true;
         case R.id.action_ordering:
            // The dialog gets the line's code, size code and description as string arguments under
            // fixed keys, and is shown with the tag "OrderingDialog".
            FragmentManager fm = getFragmentManager();
            OrderingDialog orderingDialog = new OrderingDialog();
            Bundle b = new Bundle();
            // Invoice Line Details
            b.putString("PARAM_LINE_CODE", currentInvoiceLine.getCode());
            b.putString("PARAM_SIZE_CODE", currentInvoiceLine.getSizeCode());
            b.putString("PARAM_LINE_DESC", currentInvoiceLine.getDescription());
            orderingDialog.setArguments(b);
            orderingDialog.show(fm, "OrderingDialog");
            return true;
            // Items this screen does not own fall through to the base handler, which decides the
            // return value.
            default:
         return super.onOptionsItemSelected(item);
      }
   }



   @Override
   public void init() {
      // Binds the views used on every line type. Views that only some line types use are looked up
      // on demand inside mapObjectToView.
      txtProdAndWearerDetails = (TextView)findViewById(R.id.txtInvLineDetailsProductDetails);
      txtInvLineDetailsProductName = (TextView)findViewById(R.id.txtInvLineDetailsProductName);
      txtValueSize = (TextView)findViewById(R.id.txtValueSize);
      txtValueFinishingMethod = (TextView)findViewById(R.id.txtValueFM);
      txtValueProdCode = (TextView)findViewById(R.id.txtValueCode);
      txtValueWearerNo = (TextView)findViewById(R.id.txtValueWearerNo);
      txtValueWeareName = (TextView)findViewById(R.id.txtValueWeareName);
      txtValueLocker = (TextView)findViewById(R.id.txtValueLocker);
      txtInvLineDetailsBillingDetails = (TextView)findViewById(R.id.txtInvLineDetailsBillingDetails);
      txtPrebilledAmount = (TextView)findViewById(R.id.txtPrebilledAmount);
      txtValueAdjustmentQty = (TextView)findViewById(R.id.txtValueAdjustmentQty);
      txtValuePrebQty = (TextView)findViewById(R.id.txtValuePrebQty);
      txtValueAdjustedQty = (TextView)findViewById(R.id.txtValueAdjustedQty);
      txtPrebTitle = (TextView)findViewById(R.id.txtPrebTitle);
      txtAdjustmentTitle = (TextView)findViewById(R.id.txtAdjustmentTitle);
      txtAdjustedTitle = (TextView)findViewById(R.id.txtAdjustedTitle);
      layoutTitleAdjustments = (LinearLayout)findViewById(R.id.layoutTitleAdjustments);
      layoutTitleAdjustments2 = (LinearLayout)findViewById(R.id.layoutTitleAdjustments2);
      txtValueUnitPrice = (TextView)findViewById(R.id.txtValueUnitPrice);
      txtValueAdjustmentAmount = (TextView)findViewById(R.id.txtValueAdjustmentAmount);
      txtValuePrebAmount = (TextView)findViewById(R.id.txtValuePrebAmount);
      txtValueAdjustedAmount = (TextView)findViewById(R.id.txtValueAdjustedAmount);
      txtDeliveredQuantity = (TextView)findViewById(R.id.txtDeliveredQuantity);
      txtValueAdjustmentDeliveredQty = (TextView)findViewById(R.id.txtValueAdjustmentDeliveredQty);
      txtValuePrebDeliveredQty = (TextView)findViewById(R.id.txtValuePrebDeliveredQty);
      txtValueAdjustedDeliveredQty = (TextView)findViewById(R.id.txtValueAdjustedDeliveredQty);
      txtAdjustmReason = (TextView)findViewById(R.id.txtAjustmentReason);
      txtValueAdjustmReason = (TextView)findViewById(R.id.txtValueAdjustmReason);
      txtValueBillingMethod = (TextView)findViewById(R.id.txtValueBillingMethod);
      txtValueFrequency = (TextView)findViewById(R.id.txtValueFrequency);
      txtValueInventoryQty = (TextView)findViewById(R.id.txtValueInventoryQty);
      txtMinimumQty = (TextView)findViewById(R.id.txtMinimumQty);
      txtValueMinimumQty = (TextView)findViewById(R.id.txtValueMinimumQty);
      txtValueTax = (TextView)findViewById(R.id.txtValueTax);
      txtValueTaxBilling = (TextView)findViewById(R.id.txtValueTaxBilling);
   }

   @Override
   public void initListeners() {
      // Not used
   }

   /**
    * The work runs in a fixed order. Records are loaded first, then the common rows are filled,
    * then the adjustment columns are filled or hidden, and last the switch on line type chooses
    * which panels stay visible. Later steps overwrite text and visibility set earlier, so this
    * order matters.
    */
   @Override
   public void mapObjectToView() {

      /*******
       * INIT
       *******/

      int amountDec = RouteAssistantApp.getNoOfAmountDecimals();
      // Amounts are formatted with amountDec and unit prices with priceDec, so the two kinds of
      // value can show different precision.
      int priceDec = RouteAssistantApp.getNoOfPriceDecimals();
      // Each record is loaded by an ID that RouteAssistantApp holds. A missing row gives null.
      long currentInvoiceLineId = RouteAssistantApp.getCurrentInvoiceLineID();
      currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(currentInvoiceLineId);
      long currentInvoiceId = RouteAssistantApp.getCurrentInvoiceID();
      currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(currentInvoiceId);
      currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
      DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

      // With no line, every field keeps its layout default and nothing below runs.
      if (currentInvoiceLine == null) return ;
      txtValueProdCode.setText(currentInvoiceLine.getCode());
      txtValueSize.setText(currentInvoiceLine.getSizeCode());
      txtValueFinishingMethod.setText(currentInvoiceLine.getFinMethodCode());
      // The wearer number is always written, even 0. The default branch uses a value above 0 to
      // decide whether to show the wearer section.
      txtValueWearerNo.setText(Long.toString(currentInvoiceLine.getWearerNumber()));
      txtValueWeareName.setText(currentInvoiceLine.getWearerName());
      txtValueLocker.setText(currentInvoiceLine.getWearerLocker());
      // isExtend picks the heading and the amount label. An extended line shows charges on this
      // invoice and a prebilled amount; otherwise it shows future charges and an amount still to
      // be billed.
      txtInvLineDetailsBillingDetails.setText(getResources().getString(currentInvoiceLine.isExtend() ? R.string.chargesThisInvoice : R.string.chargesFutureInvoice));
      txtPrebilledAmount.setText(getResources().getString(currentInvoiceLine.isExtend() ? R.string.prebilledAmount : R.string.toBeBilledAmount));

      // Starts at zero; it is replaced by the per-line quantity adjustment computed just below.
      long invoiceLineAdjustmentQty = 0L;

      // A transaction of type 701 or 706 for this invoice and line. Whether it is null decides
      // whether the adjustment columns show. Its long2 holds the delivered quantity change,
      // double1 an adjustment amount, and double2 an adjusted base amount.
      TransactionDTO adjTrans = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(currentInvoice.getId(), currentInvoiceLine.getId(), 701, 706);
      // The amount and quantity totals come from the transaction manager per line, not from
      // adjTrans, so they are computed even when adjTrans is null.
      double invoiceLineAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentAmountPerInvoiceLine(currentInvoiceLine.getId());
      invoiceLineAdjustmentQty = DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentQtyPerInvoiceLine(currentInvoiceLine.getId());
      // The adjustment is rounded to amountDec before it is added. A prebilled amount of 50.0 with
      // an adjustment of -12.3 gives 37.7.
      double adjustedAmount = currentInvoiceLine.getPrebilledAmt() + Utils.round(invoiceLineAdjustmentAmount, amountDec);
      int adjustedQty;
      // Starts equal to the prebilled quantity and changes only inside the adjustment branch.
      adjustedQty = currentInvoiceLine.getPrebilledQty() ;
      int deliveredQty = currentInvoiceLine.getDelQty();

      // adjustedQty still equals the prebilled quantity at this point, so this cell shows the
      // prebilled value.
      txtValuePrebQty.setText(Long.toString(adjustedQty));
      txtValuePrebAmount.setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), amountDec));
      txtValuePrebDeliveredQty.setText(Long.toString(currentInvoiceLine.getDelQty()));

      //regular
      if (adjTrans != null) {
         // With an adjustment present, three columns are shown: prebilled, adjustment and
         // adjusted, plus the reason row.
         layoutTitleAdjustments.setVisibility(View.VISIBLE);
         txtValuePrebQty.setVisibility(View.VISIBLE);
         txtValueAdjustmentQty.setVisibility(View.VISIBLE);
         txtValueAdjustedQty.setVisibility(View.VISIBLE);
         txtValuePrebAmount.setVisibility(View.VISIBLE);
         txtValueAdjustmentAmount.setVisibility(View.VISIBLE);
         txtValueAdjustedAmount.setVisibility(View.VISIBLE);
         txtValuePrebDeliveredQty.setVisibility(View.VISIBLE);
         txtValueAdjustmentDeliveredQty.setVisibility(View.VISIBLE);
         txtValueAdjustedDeliveredQty.setVisibility(View.VISIBLE);
         txtAdjustmReason.setVisibility(View.VISIBLE);
         txtValueAdjustmReason.setVisibility(View.VISIBLE);

   		 // A positive delivered quantity change gets " +". A negative one gets a single space, and
   		 // Long.toString supplies its minus sign. Null or zero leaves the cell empty. So 3 shows
   		 // as " +3" and -2 as " -2".
   		 String operator = (adjTrans.getLong2() != null && adjTrans.getLong2() > 0) ? " +" : " ";
   		 txtValueAdjustmentDeliveredQty.setText(adjTrans.getLong2() != null && adjTrans.getLong2() != 0 ? operator + Long.toString(adjTrans.getLong2()) : "");
   			
         // Zero and positive amounts both get a "+$" prefix. Negative amounts get only "$", with
         // the sign coming from formatDouble. A zero quantity shows nothing, but a zero amount is
         // still printed.
         if (invoiceLineAdjustmentAmount >= 0)
      		 txtValueAdjustmentAmount.setText(SPACE + "+$" + Utils.formatDouble(invoiceLineAdjustmentAmount, amountDec));
   		 else
   			 txtValueAdjustmentAmount.setText(SPACE + "$" + Utils.formatDouble(invoiceLineAdjustmentAmount, amountDec));
      		 
   		 // Same sign rule as for delivered quantity: 4 shows as " +4", -1 as " -1", and 0 as an
   		 // empty cell.
   		 operator = invoiceLineAdjustmentQty > 0 ? " +" : " ";
   		 txtValueAdjustmentQty.setText(invoiceLineAdjustmentQty != 0 ? operator + Long.toString(invoiceLineAdjustmentQty) : "");
   		 
         // The reason text is looked up by the ID on the transaction. If that ID matches no row,
         // the view keeps its layout text. Only a missing reason on the transaction shows the
         // not-exist message.
         if (adjTrans.getReasonCodeDTO() != null) {
            ReasonCodeDTO adjustmentReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(adjTrans.getReasonCodeDTO().getReasonCodeID());
            if(adjustmentReason != null) txtValueAdjustmReason.setText(adjustmentReason.getCode() + SPACE + adjustmentReason.getDescription());
         }
         else
            txtValueAdjustmReason.setText(getResources().getString(R.string.adjReasonNotExist));
         // Both totals change only when long2 is set. Prebilled 10, a quantity adjustment of 2,
         // delivered 8 and long2 of 1 give an adjusted quantity of 12 and a delivered total of 9.
         // The cast narrows the long sum back to int.
         if (adjTrans.getLong2() != null) {
            deliveredQty += adjTrans.getLong2();
            adjustedQty = (int)(adjustedQty + invoiceLineAdjustmentQty);
         }
      }
      else {
         // Without an adjustment only the prebilled values stay visible. The adjustment and
         // adjusted cells and the reason row are removed from the layout.
         layoutTitleAdjustments.setVisibility(View.GONE);
         txtValueAdjustmentQty.setVisibility(View.GONE);
         txtValueAdjustedQty.setVisibility(View.GONE);
         txtValueAdjustmentAmount.setVisibility(View.GONE);
         txtValueAdjustedAmount.setVisibility(View.GONE);
         txtValueAdjustmentDeliveredQty.setVisibility(View.GONE);
         txtValueAdjustedDeliveredQty.setVisibility(View.GONE);
         txtAdjustmReason.setVisibility(View.GONE);
         txtValueAdjustmReason.setVisibility(View.GONE);
      }
      // The adjusted values are written in both branches. When there is no adjustment, their views
      // are already hidden.
      txtValueAdjustedQty.setText(Long.toString(adjustedQty));
      txtValueUnitPrice.setText("$ " + Utils.formatDouble(currentInvoiceLine.getPrice(), priceDec));
      txtValueAdjustedAmount.setText("$" + Utils.formatDouble(adjustedAmount, amountDec));
      txtValueAdjustedDeliveredQty.setText(Integer.toString(deliveredQty));
      // Line type 8 has no delivered quantity row, so all four of its cells are hidden.
      if (currentInvoiceLine.getLineType() == 8) {
         txtDeliveredQuantity.setVisibility(View.GONE);
         txtValueAdjustmentDeliveredQty.setVisibility(View.GONE);
         txtValuePrebDeliveredQty.setVisibility(View.GONE);
         txtValueAdjustedDeliveredQty.setVisibility(View.GONE);
      }
      txtValueBillingMethod.setText(currentInvoiceLine.getBillingMethodDescription(getApplicationContext()));
      txtValueFrequency.setText(currentInvoiceLine.getFrequencyCode());
      txtValueInventoryQty.setText(Integer.toString(currentInvoiceLine.getInvQty()));
      // The minimum quantity row applies only to billing method 2. Both values are cast to int,
      // which drops any fraction, so 12.7 and 80.0 print as "12 (80%)".
      if (currentInvoiceLine.getBillingMethod() != 2) {
         txtMinimumQty.setVisibility(View.GONE);
         txtValueMinimumQty.setVisibility(View.GONE);
      }
      else {
         txtValueMinimumQty.setText(Integer.toString((int)currentInvoiceLine.getMinQty()) + " (" + Integer.toString((int)currentInvoiceLine.getMinPerc()) + "%)");
      }
      // The same tax type description fills the tax row and the tax billing row. The tax line case
      // writes the tax row again later.
      txtValueTax.setText(currentInvoiceLine.getTaxTypeDescription(getApplicationContext()));
      txtValueTaxBilling.setText(currentInvoiceLine.getTaxTypeDescription(getApplicationContext()));

      // These layouts are looked up here because only the switch below uses them, to toggle whole
      // sections.
      LinearLayout layoutProduct = (LinearLayout)findViewById(R.id.layoutProduct);
      LinearLayout layoutWearer = (LinearLayout)findViewById(R.id.layoutWearer);
      LinearLayout layoutLine = (LinearLayout)findViewById(R.id.layoutLine);
      LinearLayout layoutChargesThisInvoice1 = (LinearLayout)findViewById(R.id.layoutChargesThisInvoice_1);
      LinearLayout layoutChargesThisInvoice2 = (LinearLayout)findViewById(R.id.layoutChargesThisInvoice_2);
      LinearLayout layoutBillingSetup = (LinearLayout)findViewById(R.id.layoutBillingSetup);
      LinearLayout layoutDeliveredQty = (LinearLayout)findViewById(R.id.layoutDeliveredQty);
      LinearLayout layoutCashDelay = (LinearLayout)findViewById(R.id.layoutCashDelay);
      LinearLayout layoutBilledQty = (LinearLayout)findViewById(R.id.layoutBilledQty);
      LinearLayout layoutPrice = (LinearLayout)findViewById(R.id.layoutPrice);

      // Hidden by default. Only the cash delay case shows it again.
      layoutCashDelay.setVisibility(View.GONE);

      // Each case sets the title and the visibility of every section it uses. The default case
      // covers product lines.
      switch (currentInvoiceLine.getLineType()) {
         case 13: // Charge line
            txtInvLineDetailsProductName.setText(currentInvoiceLine.getDescription());
            txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
            layoutProduct.setVisibility(View.GONE);
            layoutWearer.setVisibility(View.GONE);
            layoutLine.setVisibility(View.GONE);
            layoutBillingSetup.setVisibility(View.GONE);
            layoutChargesThisInvoice1.setVisibility(View.GONE);
            layoutChargesThisInvoice2.setVisibility(View.VISIBLE);
            
            // The base amount comes from the adjustment's double2 when both exist, otherwise from
            // the line's overAmt. The tax and percentage cases use the same rule.
            double adjustedBaseAmount = adjTrans != null && adjTrans.getDouble2() != null ? adjTrans.getDouble2() : currentInvoiceLine.getOverAmt();
            ((TextView)findViewById(R.id.txtValueBaseAmount)).setText(getString( R.string.txtDollarAmount, Utils.formatDouble(adjustedBaseAmount, amountDec)));
            // The rate is printed raw with String.valueOf and no decimal formatting, so 7.5 shows
            // as "7.5 %".
            double percentage = currentInvoiceLine.getPercentage();
            ((TextView)findViewById(R.id.txtValueRate)).setText(String.valueOf(percentage) + " %");
            ((TextView)findViewById(R.id.txtValuePrebillAmount2)).setText(getString( R.string.txtDollarAmount, Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), amountDec)));
            ((TextView)findViewById(R.id.txtValueAdjustedAmount2)).setText(getString( R.string.txtDollarAmount, Utils.formatDouble(adjustedAmount, amountDec)));
            
            // For charge lines the reason row is reused to show the transaction date. The stored
            // long is turned into a LocalDate at start of day and formatted with the device
            // settings. A value of 0 hides the row.
            if(currentInvoiceLine.getTransactionDate() != 0) {
            	((TextView)findViewById(R.id.txtAjustReason)).setText(getResources().getString(R.string.txtTransactionDate));

               String fDate = ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDate(currentInvoiceLine.getTransactionDate()).atStartOfDay(), false);
               
               ((TextView)findViewById(R.id.txtValueAdjustReason)).setText(fDate);
            }
            else {
            	((TextView)findViewById(R.id.txtAjustReason)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustReason)).setVisibility(View.GONE);
            }
            
            // Without an adjustment, the adjustment header and both adjustment amount cells are
            // hidden, leaving the base amount, rate and prebilled amount.
            if(adjTrans == null) {
            	layoutTitleAdjustments2.setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustedAmount2)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(View.GONE);
            }
            
            break;
            
         case 16: // Tax line
            // The title joins the code and the description with a space, such as code "T1" and
            // description "Tax" giving "T1 Tax".
            txtInvLineDetailsProductName.setText(currentInvoiceLine.getCode() + SPACE + currentInvoiceLine.getDescription());
            txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
            layoutProduct.setVisibility(View.GONE);
            layoutWearer.setVisibility(View.GONE);
            layoutLine.setVisibility(View.VISIBLE);
            layoutBillingSetup.setVisibility(View.GONE);
            // A tax line has no delivered quantity, so that row is removed.
            layoutDeliveredQty.setVisibility(View.GONE);
            layoutChargesThisInvoice1.setVisibility(View.GONE);
            layoutChargesThisInvoice2.setVisibility(View.VISIBLE);
            
            ((TextView)findViewById(R.id.txtTaxCode)).setText(getResources().getString(R.string.code));
            ((TextView)findViewById(R.id.txtValueTaxCode)).setText(currentInvoiceLine.getCode());
            ((TextView)findViewById(R.id.txtValueTax)).setText(currentInvoiceLine.getTaxTypeDescription(this));
            // The adjusted amount is made visible here, and the branch without an adjustment below
            // hides it again.
            TextView amTxt = ((TextView)findViewById(R.id.txtValueAdjustedAmount2));
            amTxt.setText("$ " + Utils.formatDouble(adjustedAmount, amountDec));
            amTxt.setVisibility(View.VISIBLE);
            
            // A percentage tax shows a base amount and a rate. A fixed-amount charge relabels
            // those two rows as billed quantity and price. The quantity is formatted with
            // amountDec decimals, and the price with priceDec.
            if (!currentInvoiceLine.getIsFixedAmountSpecialCharge()) {
            	double adjustedBaseAm = adjTrans != null && adjTrans.getDouble2() != null ? adjTrans.getDouble2() : currentInvoiceLine.getOverAmt();
            	((TextView)findViewById(R.id.txtValueBaseAmount)).setText("$ " + Utils.formatDouble(adjustedBaseAm, amountDec));
                double percent = currentInvoiceLine.getPercentage();
                ((TextView)findViewById(R.id.txtValueRate)).setText(Utils.formatDouble(percent, amountDec) + " %");
			}
            else {
            	((TextView)findViewById(R.id.txtBaseAmount)).setText(getResources().getString(R.string.billqty));
            	((TextView)findViewById(R.id.txtValueBaseAmount)).setText(Utils.formatDouble(adjustedQty,amountDec));
            	((TextView)findViewById(R.id.txtRate)).setText(getResources().getString(R.string.price));
            	((TextView)findViewById(R.id.txtValueRate)).setText("$ " + Utils.formatDouble(currentInvoiceLine.getPrice(), priceDec));
            }
            // The prebilled amount is always visible for tax lines.
            final TextView tValPr = (TextView)findViewById(R.id.txtValuePrebillAmount2);
            tValPr.setVisibility(View.VISIBLE);
            tValPr.setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), amountDec));
            
            // Adjustment details appear only when the transaction's double1, the adjustment
            // amount, is nonzero. The same zero-inclusive sign rule as above puts "+$" before
            // values of 0 or more.
            if (adjTrans != null && adjTrans.getDouble1() != 0) {
               layoutTitleAdjustments2.setVisibility(View.VISIBLE);
               final TextView tvAdAm = (TextView)findViewById(R.id.txtValueAdjustmentAmount2);
               tvAdAm.setVisibility(View.VISIBLE);
               if(adjTrans.getDouble1() >= 0)
                  tvAdAm.setText("+$" + Utils.formatDouble(adjTrans.getDouble1(), amountDec));
               else
                  tvAdAm.setText("$" + Utils.formatDouble(adjTrans.getDouble1(), amountDec));
                  
               

               // Writes the reason into the shared reason row. If the lookup returns null, the row
               // keeps its earlier text.
               if (adjTrans.getReasonCodeDTO() != null) {
        			 ReasonCodeDTO adjustmentReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(adjTrans.getReasonCodeDTO().getReasonCodeID());
        			 if(adjustmentReason != null)
        			    ((TextView)findViewById(R.id.txtValueAdjustReason)).setText(adjustmentReason.getCode() + SPACE + adjustmentReason.getDescription());
        		 }
            }
            else {
            	// Hides every adjustment view, including the adjusted amount made visible just
            	// above.
            	layoutTitleAdjustments2.setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustedAmount2)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtAjustReason)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustReason)).setVisibility(View.GONE);
            }
            break;
            
         case 17: // Minimum invoice amount line
            // The unit price row is relabelled to show the account's minimum invoice amount from
            // the invoice. The line's own unit price written earlier is overwritten.
            txtInvLineDetailsProductName.setText(currentInvoiceLine.getDescription());
            ((TextView)findViewById(R.id.txtUnitPrice)).setText(getResources().getString(R.string.accountMinInvAmount));
            ((TextView)findViewById(R.id.txtValueUnitPrice)).setText("$ " + Utils.formatDouble(currentInvoice.getMinInvoiceAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

            // The prebilled amount label shows the line description instead.
            txtPrebilledAmount.setText(currentInvoiceLine.getDescription());
            layoutProduct.setVisibility(View.GONE);
            layoutWearer.setVisibility(View.GONE);
            layoutLine.setVisibility(View.GONE);
            // Only the first charges panel and the price row stay visible. The billed quantity,
            // delivered quantity, billing setup, product, wearer and line sections are all hidden.
            layoutChargesThisInvoice1.setVisibility(View.VISIBLE);
            layoutChargesThisInvoice2.setVisibility(View.GONE);
            layoutBillingSetup.setVisibility(View.GONE);
            layoutDeliveredQty.setVisibility(View.GONE);
            layoutBilledQty.setVisibility(View.GONE);
            layoutPrice.setVisibility(View.VISIBLE);
            break;
            
         case 18: // Percentage charge line
            // Avoids printing the code twice: code "PC" with description "PC Fuel" stays "PC
            // Fuel", and "Fuel" becomes "PC Fuel".
            if (!currentInvoiceLine.getDescription().startsWith(currentInvoiceLine.getCode()))
               txtInvLineDetailsProductName.setText(currentInvoiceLine.getCode() + SPACE + currentInvoiceLine.getDescription());
            else txtInvLineDetailsProductName.setText(currentInvoiceLine.getDescription());
            txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
            layoutProduct.setVisibility(View.GONE);
            layoutWearer.setVisibility(View.GONE);
            layoutLine.setVisibility(View.VISIBLE);
            layoutChargesThisInvoice1.setVisibility(View.GONE);
            layoutChargesThisInvoice2.setVisibility(View.VISIBLE);
            layoutBillingSetup.setVisibility(View.GONE);
            layoutDeliveredQty.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtValueTaxCode)).setText(currentInvoiceLine.getCode());
            ((TextView)findViewById(R.id.txtValueTax)).setText(currentInvoiceLine.getTaxTypeDescription(this));

            // The base amount follows the same rule as the charge case: the adjustment's double2
            // if set, otherwise overAmt.
            double adjustedAmt = adjTrans != null && adjTrans.getDouble2() != null ? adjTrans.getDouble2() : currentInvoiceLine.getOverAmt();
            ((TextView)findViewById(R.id.txtValueBaseAmount)).setText("$ " + Utils.formatDouble(adjustedAmt, amountDec));
            // The rate is formatted to amountDec decimals with "%" attached directly, unlike the
            // charge case.
            double percentgae = currentInvoiceLine.getPercentage();
            ((TextView)findViewById(R.id.txtValueRate)).setText(Utils.formatDouble(percentgae, amountDec) + "%");
            ((TextView)findViewById(R.id.txtValueAdjustedAmount2)).setText("$ " + Utils.formatDouble(adjustedAmount, amountDec));
            // The prebilled amount, the adjustment amount and the reason are filled only when
            // double1 is nonzero. Otherwise the else branch hides them, and the adjusted amount
            // written just above stays visible.
            if (adjTrans != null && adjTrans.getDouble1() != 0) {
            	((TextView)findViewById(R.id.txtValuePrebillAmount2)).setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), amountDec));
            	final TextView tAdAmm = ((TextView)findViewById(R.id.txtValueAdjustmentAmount2));
            	if(adjTrans.getDouble1() >= 0)
            		tAdAmm.setText("+$" + Utils.formatDouble(adjTrans.getDouble1(), amountDec));
                  else
                    tAdAmm.setText("$" + Utils.formatDouble(adjTrans.getDouble1(), amountDec));
            	if (adjTrans.getReasonCodeDTO() != null) {
      			 ReasonCodeDTO adjustmentReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(adjTrans.getReasonCodeDTO().getReasonCodeID());
      			 if(adjustmentReason != null)
      			    ((TextView)findViewById(R.id.txtValueAdjustReason)).setText(adjustmentReason.getCode() + SPACE + adjustmentReason.getDescription());
        		}
            }
            else {
            	layoutTitleAdjustments2.setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValuePrebillAmount2)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtAjustReason)).setVisibility(View.GONE);
            	((TextView)findViewById(R.id.txtValueAdjustReason)).setVisibility(View.GONE);
            }
            break;
            
         case 14: // Cash Delay
            // The cash delay layout reuses the invoice date row. Its label becomes a description
            // label and its value becomes the line description, while the amount due shows
            // adjustedAmount.
            txtInvLineDetailsProductName.setText(getResources().getString(R.string.cashDelays));
            txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
            layoutCashDelay.setVisibility(View.VISIBLE);
            layoutProduct.setVisibility(View.GONE);
            layoutWearer.setVisibility(View.GONE);
            layoutLine.setVisibility(View.GONE);
            layoutBillingSetup.setVisibility(View.GONE);
            layoutDeliveredQty.setVisibility(View.GONE);
            layoutChargesThisInvoice1.setVisibility(View.GONE);
            layoutChargesThisInvoice2.setVisibility(View.GONE);

            ((TextView)findViewById(R.id.txtValueInvoiceNo)).setText(Long.toString(currentInvoice.getInvoicenumber()));
            ((TextView)findViewById(R.id.txtInvoiceDate)).setText(getResources().getString(R.string.description));
            ((TextView)findViewById(R.id.txtValueInvoiceDate)).setText(currentInvoiceLine.getDescription());
            ((TextView)findViewById(R.id.txtValueAmountDue)).setText("$ " + Utils.formatDouble(adjustedAmount, amountDec));
            break;

         // Any type not listed above is treated as a product line. It uses the first charges
         // panel, the billing setup and the delivered quantity, and shows the wearer section only
         // when the wearer number is above 0.
         default: // Product lines
            layoutChargesThisInvoice2.setVisibility(View.GONE);
            txtInvLineDetailsProductName.setText(NUMBER + String.valueOf(currentInvoiceLine.getLineNumber()) + SPACE + currentInvoiceLine.getDescription());
            if (currentInvoiceLine.getWearerNumber() > 0) {
               txtProdAndWearerDetails.setText(getResources().getString(R.string.productWearerDetails));
               layoutProduct.setVisibility(View.VISIBLE);
               layoutWearer.setVisibility(View.VISIBLE);
               layoutLine.setVisibility(View.GONE);
            }
            else {
               txtProdAndWearerDetails.setText(getResources().getString(R.string.productDetails));
               layoutProduct.setVisibility(View.VISIBLE);
               layoutWearer.setVisibility(View.GONE);
               layoutLine.setVisibility(View.GONE);
            }
            layoutBillingSetup.setVisibility(View.VISIBLE);
            layoutDeliveredQty.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public Object mapViewToObject() {
      // Returns null because the screen never builds an object from its views.
      return null;
   }


   /***********
    * HELPERS
    ***********/

   private boolean isLineAvailableForOrder() {
      // Only line types 1, 2, 5 and 22 with a null or empty wearer name can be ordered. The QMG
      // check runs last, so its database query happens only when the earlier tests pass.
      return currentInvoiceLine != null && (currentInvoiceLine.getLineType() == 1
            || currentInvoiceLine.getLineType() == 2
            || currentInvoiceLine.getLineType() == 5
            || currentInvoiceLine.getLineType() == 22)
                  && (currentInvoiceLine.getWearerName() == null || currentInvoiceLine.getWearerName().equals(""))
            && isProductNotQMGControlled();
   }

   /**
    * Looks up the contract product group limit for the stop's customer and this line. No record,
    * or a maximum delivery quantity of 0, counts as not controlled and allows ordering.
    */
   private boolean isProductNotQMGControlled() {
      RSContractProdQMGLDTO contractProd = DatabaseHelper.getInstance().getRSContractProdQmglDBManager().retrieveContractProdQMGroupLimitForWearerInventory(currentStop.getCustomerID(), currentInvoiceLine);
      return contractProd == null || contractProd.getMaxDeliveryQuantity() == 0;
   }


   /**
    * Returns true for every stop. The status 4 test has an empty body and changes nothing.
    */
   private boolean checkCanOrder() {
      if(currentStop != null && currentStop.getStatus() == 4){
      }
      return true;
   }

   /**
    * With the UNFCUSTOM module, a negative prebilled quantity blocks adjusting and a tax line
    * (type 16) is always allowed, ahead of the general rule that would exclude it. Otherwise the
    * AUS laundry blocks type 9. Every other path falls to the general rule. So UNFCUSTOM with type
    * 16 and a prebilled quantity of 2 returns true.
    */
   public boolean isLineAdjustable() {
      if (RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine != null) {
    		  if (currentInvoiceLine.getPrebilledQty() < 0) return false;
    		  if (currentInvoiceLine.getLineType() == 16) return true;
      }
      else if (CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {
         if (currentInvoiceLine != null && currentInvoiceLine.getLineType() == 9) return false;
      }
      return isCurrentInvoiceLineAdjustable();
   }

   /**
    * The line must exist and be extended, must not be type 14, 33 or 16 to 18, and must not have
    * size code "*". Type 13 passes only when its type description is exactly "Cash Delay Charge".
    * For example, type 17 fails and type 5 with size "M" passes.
    */
   private boolean isCurrentInvoiceLineAdjustable() {
      return currentInvoiceLine != null && currentInvoiceLine.isExtend() &&
            (currentInvoiceLine.getLineType() != 14 &&
                  (currentInvoiceLine.getLineType() != 13 ||
                        "Cash Delay Charge".equals(currentInvoiceLine.getLineTypeDesc())) &&
                  currentInvoiceLine.getLineType() != 33 &&
                  (currentInvoiceLine.getLineType() < 16 ||
                        currentInvoiceLine.getLineType() > 18) &&
                  !"*".equals(currentInvoiceLine.getSizeCode()));
   }

}
