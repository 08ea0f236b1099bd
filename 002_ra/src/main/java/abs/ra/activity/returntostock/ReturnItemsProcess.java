/*
 * Shares the return-to-stock logic used by ReturnItemsActivity and ReturnWearerItemsActivity.
 * Static helpers set up the mode toggle, the action button's text and enabled state, and the
 * pieces or amount total from a list of ReturnItemsData rows, while an instance bills rows for
 * loss or undoes that billing. An instance captures the current route and stop when it is
 * constructed, and setValues must supply the parent activity (and the wearer, for wearer-side
 * undo) before processBillForLossNow is called. That method checks for a stop invoice and a reason
 * code, then asks for confirmation. On Yes, the bill or undo runs inside one ORMLite database
 * transaction and the parent activity's refreshData is called.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentProcess;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.MultiStateToggleButton;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/*************************************************************************************************
 * This class deals with similar logic on returning to stock items
 *************************************************************************************************/
public class ReturnItemsProcess {
	public static final String TAG = ReturnItemsProcess.class.getName();
	
	Activity parentActivity;
	/**
	 * Looked up once, when the object is created, from the app's current route and stop IDs, so
	 * they reflect the stop that was current at construction rather than at call time.
	 */
	RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
	StopDTO currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
	/**
	 * Set only by the two-argument setValues; undoBillForLossNow dereferences it when called from
	 * the wearer side.
	 */
	WearerDTO currentWearer;
	
	public void setValues(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	
	public void setValues(Activity parentActivity, WearerDTO currentWearer) {
		this.parentActivity = parentActivity;
		this.currentWearer = currentWearer;
	}
	
	/**
	 * Makes the toggle single-choice with the first state selected, matching
	 * getDefaultSelectedToggle returning true.
	 */
	public static void setupDynamicButton(MultiStateToggleButton myButton) {
		myButton.enableMultipleChoice(false);
		myButton.setStates(new boolean[]{ true, false });
	}
	
	/**
	 * Resets the button to enabled with its mode text, then only narrows that. In pieces mode it
	 * stays enabled unless the stop's chargeForLoss is "N" in any case. In loss mode it is
	 * disabled once the invoice is settled. Otherwise, when every row is billed, it is enabled
	 * only if a type-703 stop transaction exists with a status other than 2, and finally it is
	 * disabled whenever a full-credit transaction exists for the stop's invoice.
	 */
	public static void updateButtonState(StopDTO stopDTO, Button btnBill, List<ReturnItemsData> returnItemsList, boolean isPiecesShown) {
		btnBill.setText(isPiecesShown ? R.string.btnScanReturns : R.string.btnBillAllForLoss);
		btnBill.setEnabled(true);
		
		boolean isBilled = getBilledStatus(returnItemsList);
		boolean isInvoiceSettled = Utils.isInvoiceSettled();
		
		if("N".equalsIgnoreCase(stopDTO.getChargeForLoss())) { //No even though there is Billed For Loss trans 
			btnBill.setEnabled(false);
		} else if (!isPiecesShown) {
			if (!isInvoiceSettled) {
				TransactionDTO billLossTrans = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), 703);
				
				if(isBilled) {
					btnBill.setEnabled(billLossTrans != null && billLossTrans.getStatus().intValue() != 2);
					// The undo text appears whenever that transaction exists, even if its status
					// of 2 keeps the button disabled.
					btnBill.setText(billLossTrans != null ? R.string.btnUndoBillAllForLoss : R.string.btnBillAllForLoss);
				}
				
				InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(RouteAssistantApp.getCurrentStopID());
				boolean launchFullCreditInvoice = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoiceDTO.getId());
				
				btnBill.setEnabled(btnBill.isEnabled() && !launchFullCreditInvoice);
			} else {
				btnBill.setEnabled(false);
			}
		}
	}
	
	/**
	 * True only for a non-empty list in which every row has equal min and max loss statuses that
	 * are neither 1 nor 2; the first row that fails stops the loop. For example, rows (3,3),(3,3)
	 * give true, while (3,3),(1,1) or (3,1) give false, and a null or empty list gives false.
	 */
	public static boolean getBilledStatus(List<ReturnItemsData> returnItemsList) {
		boolean isBilled = false;
		
		if(returnItemsList == null || returnItemsList.size() == 0) {
			isBilled = false;
		} else {
			for(ReturnItemsData rid : returnItemsList) {
				if((rid.getMinLossStatus() == 1 && rid.getMaxLossStatus() == 1)
						|| (rid.getMinLossStatus() == 2 && rid.getMaxLossStatus() == 2)
						|| (rid.getMinLossStatus() != rid.getMaxLossStatus())) {
					isBilled = false;
					break;
				} else {
					isBilled = true;
				}
			}
		}
		
		return isBilled;
	}
	
	/**
	 * Sums each row's pieces to return in pieces mode, or its loss charge amount otherwise. For
	 * example, rows with 2 and 3 pieces show 5 with no decimals, while amounts use the app's
	 * amount decimals. A null list shows 0.
	 */
	public static void updateTotalAmount(TextView txtAmount, List<ReturnItemsData> returnItemsList, boolean isPiecesShown) {
		double amount = 0;
		
		if(returnItemsList != null) {
			for(ReturnItemsData rid : returnItemsList) {
				amount += isPiecesShown ? rid.getQtyToBeReturned() : rid.computeAmountBasedOnLossChargeInventoryType();
			}
		}
		
		int decimals = isPiecesShown ? 0 : RouteAssistantApp.getNoOfAmountDecimals();
		txtAmount.setText(Utils.formatDouble(amount, decimals));
	}
	
	/**
	 * Does nothing for a null or empty list. All billing runs in one ORMLite transaction, which
	 * rolls back if any step throws; the exception is then only logged, so callers get no failure
	 * signal.
	 */
	public void billForLossNow(final List<ReturnItemsData> returnItemsList, final boolean calledFromWearerSide) {	
		if(returnItemsList != null && returnItemsList.size() != 0) {			
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
				    new Callable<Void>() {
				        public Void call() throws Exception {
				        	WearerInventoryDTO wiDTO = null;
				        	
				        	for(ReturnItemsData rid : returnItemsList){
				        	
				        		// From the wearer side, each row is one inventory item, billed
				        		// directly by its ID. From the stop side, each row stands for a
				        		// wearer, and every inventory of that wearer returned by the
				        		// loss-status query is billed.
				        		if(calledFromWearerSide) { //activity is passing current wearer inventory to view
				        			//get wearer item to be billed
				        			wiDTO = (WearerInventoryDTO) DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(rid.getWearerInventoryDTO_id());
				        			billForLossProcess(wiDTO);
				        		} else {
				        			List<WearerInventoryDTO> wiDTOList = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesWithLossStatus(rid.getWearerDTO_id());
					        		if(wiDTOList != null && !wiDTOList.isEmpty()) {
					        			for(WearerInventoryDTO wi : wiDTOList) {
					        				billForLossProcess(wi);
					        			}
					        		}
				        		}        		
				        	}
				    		
				        	return null;
				        }
				      
				    });
			} catch (Exception e) {
				RaLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	protected void billForLossProcess(WearerInventoryDTO wiDTO) {
		// A fresh creation process is built per item with the codes 703 and 9, bound to the route
		// and stop captured at construction.
		InvoiceLineCreationProcess process = new InvoiceLineCreationProcess(703, 9);
		process.setValues(currentRoute, currentStop);
		process.billForLossProcess(wiDTO);
	}
	
	/**
	 * Reverses billing by walking type-703 transactions, either for the current wearer or for the
	 * whole current stop, inside one ORMLite transaction; like billForLossNow, it only logs a
	 * failure after the rollback.
	 */
	public void undoBillForLossNow(final boolean calledFromWearerSide) {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
			    new Callable<Void>() {
			        public Void call() throws Exception {
			        	List<TransactionDTO> transList = null;
			    		
			        	if(calledFromWearerSide) { //activity is passing current wearer to view
			        		transList = DatabaseHelper.getInstance().getTransactionDBManager().getAllWearerTransactionsByTransactionType(currentWearer.getId(), 703);
			        	} else {
			        		transList = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 703);
			        	}
			    		
			    		InvoiceLineAdjustmentProcess process = new InvoiceLineAdjustmentProcess();
			    		WearerInventoryDTO wiDTO = null;
			    		InvoiceLineDTO ilDTO = null;
			    		
			    		// Each inventory item gets back the billed count and loss status stored in
			    		// long3 and long4, and its quantity to return is rebuilt: for example,
			    		// long8 2 and long9 3 with 1 already returned gives 4.
			    		for(TransactionDTO trans : transList) {
			        		wiDTO = trans.getWearerInvDto();
			    			DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(wiDTO);
			        		
			        		if(wiDTO != null) {
			        			wiDTO.setNowBilled(trans.getLong3().intValue()); //set back to original value
			        			wiDTO.setLossStatus(trans.getLong4().intValue());
			        			//pieces, long8:minsize, long9:maxsize
				        		wiDTO.setQtyToBeReturned(trans.getLong8().intValue() + trans.getLong9().intValue() 
				        											- wiDTO.getNowReturned());
				        		
				        		// When the restored loss status is 1, both loss charge line
				        		// references go back to -1 and the linked scan-garment
				        		// transactions are detached from their invoice line.
				        		if(trans.getLong4().intValue() == 1) {
				        			wiDTO.setLossChargeInvoiceLine_ID(-1L);
				        			wiDTO.setExtLossChargeInvoiceLineID(-1L);
				        			
				        			//reset trans related to scan garment
				        			updateScanGarmentTransactions(wiDTO);
				        		}
				        		
				        		DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wiDTO);
			        			
				        		ilDTO = trans.getInvoiceLineDTO();
				        		
				        		// A restored status of 1 deletes the line. Stored statuses 2 and 3
				        		// restore its adjustment fields instead, and status 2 also
				        		// restores the prebilled values and clears extend.
				        		if(ilDTO != null) {
				        			if(wiDTO.getLossStatus() == 1) {
				        				DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(ilDTO);
				        			} else if (trans.getLong4().intValue() == 2
				        					|| trans.getLong4().intValue() == 3) { //revert to short/excess
				        				ilDTO.setAdjQty(trans.getLong5().intValue()); //new adj qty
						        		ilDTO.setAdjAmt(trans.getDouble4()); //new adj amount
						        		ilDTO.setAdjReason_id(trans.getLong7().intValue()); //previous adj reason
						        		
						        		if(trans.getLong4().intValue() == 2) {
						        			ilDTO.setPrebilledQty(trans.getLong6().intValue());
						        			ilDTO.setPrebilledAmt(trans.getDouble5());
						        			ilDTO.setExtend(false);
						        		}
						        		
				        				DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(ilDTO);
				        			}
				        			
				        			// The transaction is deleted only when it had an invoice line;
				        			// transactions without one are left in place.
				        			DatabaseHelper.getInstance().getTransactionDBManager().delete(trans);
				        			
				        			//delete Activate for New Wearer when loss for existing wearer
				        			if(ilDTO.getOriginal_id() == -1L) {
				        				TransactionDTO actTransDTO = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(ilDTO.getInvoice().getId(), ilDTO.getId(), 701, 702);
				        				
				        				DatabaseHelper.getInstance().getTransactionDBManager().delete(actTransDTO);
				        			}
				        			
				        			//recalculate invoice using the old loss adjustment amount
				            		double adjAmt = DatabaseHelper.getInstance().getTransactionDBManager().getOldAdjustmentAmountForLoss(ilDTO.getInvoice().getId(), ilDTO.getId(), 703);
				            		
				            		// The shared adjustment process is re-pointed at this line's
				            		// invoice before each recalculation.
				            		process.setValues(ilDTO.getInvoice(), ilDTO, currentRoute, currentStop);
				            		process.recalculateInvoice(trans, adjAmt, true, false);
				        		}	        			
			        		}
			    		}
			    		
			        	return null;
			        }	      
			    });
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
	}
	 
	/**
	 * Clears the invoice line ID, line reference and long2 on every type-804 garment transaction
	 * found for this inventory item, saving each one.
	 */
	protected void updateScanGarmentTransactions(WearerInventoryDTO wiDTO) {
		List<TransactionDTO> transList = DatabaseHelper.getInstance().getTransactionDBManager().getScannedGarmentsForTransactionType(804, wiDTO.getId(), false);
		
		if(transList != null && !transList.isEmpty()) {
			for(TransactionDTO trans : transList) { //revert scan garment transactions
				trans.setInvoiceLineID(null);
				trans.setInvoiceLineDTO(null);
				trans.setLong2(null);
				
				DatabaseHelper.getInstance().getTransactionDBManager().update(trans);
			}
		}
	}
	
	/**
	 * Requires setValues first. show() returns at once, so the bill or undo runs later, on Yes.
	 * The parent is then cast to ReturnWearerItemsActivity or ReturnItemsActivity according to
	 * calledFromWearerSide, so the flag must match the parent's type. No leaves the data
	 * untouched.
	 */
	public void showMessageDialog(final List<ReturnItemsData> returnItemsList, final boolean isBilled, final boolean calledFromWearerSide) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		
		String titleStr = parentActivity.getResources().getString(isBilled ? R.string.titleUndoBillForLoss : R.string.titleBillForLoss);
		String msg = parentActivity.getResources().getString(isBilled ? R.string.msgUndoBillForLoss : R.string.msgBillForLoss);
	    
	    builder.setTitle(titleStr);
	    builder.setMessage(msg);
	    builder.setCancelable(true);
	        
	    builder.setPositiveButton(parentActivity.getResources().getString(R.string.msgYes),
	      new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	           dialog.dismiss();

	           if(isBilled) {
	        	   undoBillForLossNow(calledFromWearerSide);
	           } else {
	        	   billForLossNow(returnItemsList, calledFromWearerSide);
	           }
	           
	           if(calledFromWearerSide) { //activity is passing current wearer to view
	        	   ((ReturnWearerItemsActivity) parentActivity).refreshData();
	           } else {
	        	   ((ReturnItemsActivity) parentActivity).refreshData();
	           }         
	         }
	      });

	    builder.setNegativeButton(parentActivity.getResources().getString(R.string.msgNo),
	      new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {

	           dialog.cancel();

	         }
	      });

	    builder.show();
	}
	
	/**
	 * False when there is no current stop; otherwise true if that stop has an invoice.
	 */
	public boolean existsInvoicePerStop() {
		if (currentStop == null) {
			return false;
		} else {
			InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId());
	        return (invoiceDTO != null) ? true : false;
		}
	}
	
	public boolean existsAdjustLossChargeReasonCode() {
		return RouteAssistantApp.getAdjustReturnedItemsReasonCode() != null;
	}
	
	/**
	 * The checks run in order, so a missing invoice is reported before a missing reason code; only
	 * when both exist is the confirmation dialog shown.
	 */
	public void processBillForLossNow(List<ReturnItemsData> returnItemsList, boolean isBilled, boolean calledFromWearerSide) {
		if(!existsInvoicePerStop()) {
			CustomToast.showLong(parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.msgNoInvoiceForLoss));
		} else if(!existsAdjustLossChargeReasonCode()) {
			CustomToast.showLong(parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.msgNoReasonCodeForLoss));
		} else {
			showMessageDialog(returnItemsList, isBilled, calledFromWearerSide);
		}
	}
	
	/**
	 * True selects the pieces view, which the activities map to toggle position 0.
	 */
	public static boolean getDefaultSelectedToggle() {
		return true; //pieces
	}
}
