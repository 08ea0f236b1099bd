/*
 * Lets a route user swap a wearer's current inventory line for another product and size, chosen on
 * the previous screen and passed in as extras. onCreate loads the wearer, stop, customer, route
 * and current inventory by the IDs held in RouteAssistantApp, fills the finishing method, emblem
 * template, reason and grade spinners, and keeps max inventory and changes per week in step
 * through text watchers. Saving validates the form and opens either the buyout charge dialog or
 * the reason code dialog. A positive answer runs processStyleExchange, which in one database
 * transaction creates the new inventory and its transaction record and updates the old line's loss
 * status and quantity to be returned, then moves on to the returned items scan or back to the
 * wearer screens.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements the reason code dialog's listener so that the dialog's answer comes back through
 * onOkReasonCodeDialog or onNoReasonCodeDialog below.
 */
public class ExchangeStyleActivity extends Activity implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener{

    private  static final String TAG = ExchangeStyleActivity.class.getName();
    private TextView txtExchangeProduct;
    private TextView txtProductCode;
    private TextView txtProductDesc;
    private TextView txtSizeCode;
    private TextView txtWearerNumber;
    private TextView txtWearerName;
    private TextView txtAccountNumber;
    private TextView txtCustomerName;
    private Spinner spinnerFinishingMethod;
    private Spinner spinnerEmblemTemplate;
    private Spinner spinnerReason;
    private Spinner spinnerGrade;
    private EditText editMaxInventory;
    private EditText editChangesWeek;
    private EditText editRemark;
    private ArrayAdapter<FinishingMethodDTO> adapterFinMethod;
    private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
    private ArrayAdapter<GradeDTO> adapterGrade;
    private ProductDTO selectedProduct;
    private SizeDTO selectedSize;
    private FinishingMethodDTO selectedFm;
    private EmblemTemplateDTO selectedEmbTempl;
    private List<FinishingMethodDTO> finMethodList;
    private List<EmblemTemplateDTO> emblemTemplateList;
    private ReasonCodeDTO selectedReasonCode;
    private WearerDTO currentWearer;
    private ProductDTO currentProduct;
    private SizeDTO currentSize;
    private WearerInventoryDTO currentWearerInventory;
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private WearerFunctionDTO wearerFunctionDTO;
    private List<ReasonCodeDTO> reasonCodeList;
    private List<GradeDTO> gradeList;
    private GradeDTO defaultGrade;
    private GradeDTO selectedGrade;
    /**
     * Emblem template already recorded for this customer and inventory line by an earlier modify
     * transaction; when present it wins over the inventory's own template as the preselected
     * spinner entry.
     */
    private EmblemTemplateDTO emblemTemplateIfTransactionExists;

    private Button btnAddAnotherProduct;
    /**
     * Product ID from the "productID" extra; it is the product the wearer is switched to, not the
     * one currently held.
     */
    long selectedProductID;
    /**
     * Each required EditText mapped to the message text for it; the LinkedHashMap keeps the
     * insertion order, changes per week before max inventory.
     */
    private Map<EditText, String> requiredFields;
    /**
     * True when the MERCHANDISEBUYOUTCHARGE module is active; it gates both the choice of
     * confirmation dialog and the zeroed loss values in the transaction.
     */
    private boolean hasMerchandiseBuyoutCharge;
	/**
	 * Stays true unless the buyout module is on and the current inventory's customer product is
	 * flagged MBYO; when false, saving opens the buyout charge dialog instead of the reason code
	 * dialog.
	 */
	private boolean existNonMBYO;
	/**
	 * Re-read inside processStyleExchange before the transaction record is built, because
	 * createInventoryTransaction reads it to fill the long9 and long10 fields.
	 */
	private boolean isMBYO;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup is wrapped in one try, so any exception, such as a missing "productID"
		// extra unboxed to long, is logged and the remaining initialization after the failing step
		// is skipped.
		try{
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_wearer_exchangestyle);
		
		    Intent intentSelectProductActivity = getIntent();
		    selectedProductID = (Long)intentSelectProductActivity.getSerializableExtra("productID");
		    // -1 marks "no size extra given"; selectedSize then stays null and the size label
		    // falls back to the current size.
		    long selectedSizeID =-1;
		    if(intentSelectProductActivity.hasExtra("sizeID")){
		    	selectedSizeID = (Long)intentSelectProductActivity.getSerializableExtra("sizeID");
			}
		    // -1 marks "no replaceQty extra"; the max inventory field then shows the current
		    // inventory's max inventory instead.
		    int maxInv = -1;
		    if(intentSelectProductActivity.hasExtra("replaceQty")){
		    	maxInv = (Integer)intentSelectProductActivity.getSerializableExtra("replaceQty");
		    }
		    
		    
		    /* Initialize widgets */
		    txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		    txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		    txtWearerNumber = (TextView) findViewById(R.id.txtExchangeStyleWearerNumber);
		    txtWearerName = (TextView) findViewById(R.id.txtExchangeStyleWearerName);
		    txtExchangeProduct = (TextView) findViewById(R.id.txtExchangeStyleExchangeProduct);
		    txtProductDesc = (TextView) findViewById(R.id.txtExchangeStyleProductDesc);
		    txtProductCode = (TextView) findViewById(R.id.txtExchangeStyleProductCode);
		    txtSizeCode = (TextView) findViewById(R.id.txtExchangeStyleSizeCode);
		    spinnerFinishingMethod = (Spinner) findViewById(R.id.spinnerExchangeStyleFinMethod);
		    spinnerEmblemTemplate = (Spinner) findViewById(R.id.spinnerExchangeStyleEmblTemplate);
		    spinnerReason = (Spinner) findViewById(R.id.spinnerExchangeStyleReason);
		    spinnerGrade = (Spinner) findViewById(R.id.spinnerExchangeStyleGrade);
		    editChangesWeek = (EditText) findViewById(R.id.editExchangeStyleChgWeek);
		    editMaxInventory= (EditText) findViewById(R.id.editExchangeStyleMaxInv);
		    editRemark = (EditText) findViewById(R.id.editExchangeStyleRemark);
		    btnAddAnotherProduct = (Button)findViewById(R.id.btnAddAnotherProduct);

		
		    
		    // All context objects are looked up by the IDs RouteAssistantApp holds, so the wearer,
		    // stop, customer, route and inventory screens must have set them before this activity
		    // starts.
		    currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
		            .queryForId(RouteAssistantApp.getCurrentWearerID());
		    currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		    currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		    currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		    currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
		            .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		    currentProduct = currentWearerInventory.getProductDTO();
		    currentSize = currentWearerInventory.getSizeDTO();
		    wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());
		    
		    selectedProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID);
		    if(selectedSizeID!=-1){
		    	selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID);
		    }
		    // Finishing methods are limited to those valid for this customer and the newly
		    // selected product, not the product being replaced.
		    finMethodList = DatabaseHelper.getInstance().getFinishingMethodDBMgr().getFmForCustomerAndProduct(currentCustomer.getId(), selectedProductID);
		    reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
		            .getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
		
		    emblemTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
		            .getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
		    // Looked up by customer and the current inventory ID; a non-null result decides the
		    // preselected template in refreshEmblemTemplateCombo.
		    emblemTemplateIfTransactionExists = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
		            .getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), currentWearerInventory.getId());
		
		    if (currentWearer != null && currentCustomer != null) {
		        txtCustomerName.setText(currentCustomer.getCustomerName());
		        txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		        txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
		        txtWearerName.setText(currentWearer.getFullName());
		    }
		
		    // The header shows the current size and product being exchanged, while the code,
		    // description and size fields show the replacement.
		    if (currentProduct != null && currentSize != null) {
		        txtExchangeProduct.setText(currentSize.getSizeDescription() + " " + currentProduct.getProductDescription());
		        txtProductDesc.setText(selectedProduct.getProductDescription());
		        txtProductCode.setText(selectedProduct.getProductCode());
		        txtSizeCode.setText(selectedSize!=null?selectedSize.getSizeDescription():currentSize.getSizeDescription());
		    }
		
		    adapterFinMethod = new ArrayAdapter<FinishingMethodDTO>(this, android.R.layout.simple_spinner_dropdown_item, finMethodList);
		    spinnerFinishingMethod.setAdapter(adapterFinMethod);
		    spinnerFinishingMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {
		            // The spinner fires this once after the adapter is set, so selectedFm holds
		            // the first finishing method even if the user never touches the spinner.
		            selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getItemAtPosition(pos);
		        }
		
		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {}
		    });
		
		    //IF no Active Emblem Templates (so no customer emblem templates at all), the layout is invisible
		    if (emblemTemplateList.isEmpty()) {
		        LinearLayout embTemplLayout = (LinearLayout) findViewById(R.id.layoutEmblemTemplate);
		        embTemplLayout.setVisibility(View.GONE);
		    } else {
		        refreshEmblemTemplateCombo();
		    }
		
		    // These setText calls run before initListeners registers the text watchers, so filling
		    // the initial values does not trigger the recalculation between the two fields.
		    editChangesWeek.setText(currentWearerInventory.getChangesPerWeek() + "");
		    // Max inventory is never edited directly; it is derived from changes per week, or for
		    // AUS from the replaceQty extra or the stored value.
		    editMaxInventory.setEnabled(false);
	        editRemark.requestFocus();
		    
            // For the AUS laundry code both fields end up disabled, and changes per week is
            // derived from max inventory by the watcher instead.
            if(CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())){
            	editChangesWeek.setEnabled(false);
            }
		    
		    if(maxInv > -1){
		    	editMaxInventory.setText(maxInv+"");
		    }else{
		    	editMaxInventory.setText(currentWearerInventory.getMaxInv()+"");
		    }
            reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
            // The reason spinner is filled before the grades, so its listener can recompute the
            // default grade each time a reason is picked.
            fillReasonCodesAndAddListener();
            gradeList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();
            // At this point selectedGrade is still null, so fillGradersWithData always ends by
            // choosing the default grade.
            fillGradersWithData();
            initListeners();
            // Built last so that validateObject has its map before the user can press save.
            createRequiredFieldsMap();
		    
	        hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
	        existNonMBYO = true;
	        if(hasMerchandiseBuyoutCharge){
	        	// Checks the product of the inventory being replaced; if that product is MBYO for
	        	// the customer, existNonMBYO becomes false.
	        	existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(), 
																	            				currentWearerInventory.getProductDTO().getId());
	        }
		}catch(Exception e){
			RaLog.e(TAG, "Failed to start ExchangeStyleActivity", e);
		}
	}

    /**
     * Wires the add-another-product button and the two text watchers that keep max inventory and
     * changes per week consistent; only one direction is active per laundry code, so the watchers
     * never set each other's fields in a loop.
     */
    private void initListeners() {
    	
        if(btnAddAnotherProduct!=null){
            btnAddAnotherProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), SelectProductActivity.class);
                    // The transaction type is set to 304 before the product selection screen
                    // opens, so the next activity runs under that type.
                    RouteAssistantApp.setCurrentTransactionType(304);
                    startActivity(intent);
                }
            });
        }
    	
		editMaxInventory.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // -1 means "no valid number"; empty or non-numeric text ends up here through the
                // caught NumberFormatException.
                int maxInventory =-1;
                if(editMaxInventory.getText()!=null){
                    try{
                        maxInventory = Integer.parseInt(s.toString());
                    }
                    catch(NumberFormatException e){
                        maxInventory = -1;
                    }
                }
				// formula for AUS: changePerWeek = floor(maxInventory / 2), but at least 1 for a max inventory of 1 or 2
				
				if(CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())){
					int changePerWeek = 0;
					if(maxInventory == 0){
						changePerWeek = 0;
					}else if(maxInventory <= 2){
						changePerWeek = 1;
					}else{
						if(maxInventory % 2 == 0){
							changePerWeek = (int)(maxInventory / 2);
						}else{
							changePerWeek = (int)((maxInventory -1) / 2);
						}
					}
					// With -1 the branch above still computes 1, but the field is cleared instead,
					// so invalid input leaves changes per week empty.
					editChangesWeek.setText(maxInventory > -1 ? String.valueOf(changePerWeek) : "");
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});


        // Registered only outside AUS; inside AUS the direction is reversed by the max inventory
        // watcher above.
        if(!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())){
            editChangesWeek.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

                    try{
                        // Example: 3 changes per week gives 2 * 3 + 1 = 7 as max inventory; empty
                        // or non-numeric text clears max inventory.
                        int changePerWeek = Integer.parseInt(s.toString());
                        // formula for other: maxInventory= 2*changePerWeek + 1
                        editMaxInventory.setText((2*changePerWeek) + 1+"");

                    }
                    catch(NumberFormatException e){
					editMaxInventory.setText("");
				}


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}


        });
        }
	}

    /**
     * Uses a one-item String adapter with the "no grade defined" text when no grades exist,
     * otherwise a GradeDTO adapter whose listener tracks selectedGrade; then selects either the
     * grade already chosen or the computed default.
     */
    private void fillGradersWithData() {
        if (gradeList.isEmpty()) {
            ArrayAdapter<String> adapterNoGrades = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapterNoGrades.add(getResources().getString(R.string.txtNoGradeDefined));
            spinnerGrade.setAdapter(adapterNoGrades);
            spinnerGrade.setSelection(0);
        } else {
            adapterGrade = new ArrayAdapter<GradeDTO>(this, android.R.layout.simple_spinner_dropdown_item, gradeList);
            spinnerGrade.setAdapter(adapterGrade);
            spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {
                    selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }
        // When AUSCUSTOM is active the default grade is always reapplied, whatever was selected
        // before.
        if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
            spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
        } else {
            determineAndSelectDefaultGrade();
        }
    }

    /**
     * With no reason codes, a placeholder String is shown; because it is not a ReasonCodeDTO,
     * validateObject blocks saving until a reason exists.
     */
    private void fillReasonCodesAndAddListener() {
        if (reasonCodeList.isEmpty()) {
            ArrayAdapter<String> adapterNoReason = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adapterNoReason.add(getResources().getString(R.string.txtNoReasonDefined));
            spinnerReason.setAdapter(adapterNoReason);
            spinnerReason.setSelection(0);
        } else {
            adapterReasonCode = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item, reasonCodeList);
            spinnerReason.setAdapter(adapterReasonCode);
            spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {
                    // Guards against the placeholder String item, leaving selectedReasonCode null
                    // in that case.
                    if (spinnerReason.getItemAtPosition(pos) instanceof ReasonCodeDTO) {
                        selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(pos);
                    } else {
                        selectedReasonCode = null;
                    }
                    // The default grade depends on the chosen reason, so each reason change resets
                    // the grade spinner to that default.
                    determineAndSelectDefaultGrade();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }
    }

    /**
     * The lifecycle overrides below only delegate to Activity and add no behaviour of their own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_exchangestyle_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


    /**
     * Fills the emblem template spinner and preselects the template from an existing modify
     * transaction, else the inventory's current template, else an added empty EmblemTemplateDTO
     * entry.
     */
    private void refreshEmblemTemplateCombo() {
        long idEmblTemplToBeSelected = -1;
        if (emblemTemplateIfTransactionExists != null) {
            idEmblTemplToBeSelected = emblemTemplateIfTransactionExists.getId();
        } else if (currentWearerInventory.getEmblemTemplateDTO() != null) {
            idEmblTemplToBeSelected = currentWearerInventory.getEmblemTemplateDTO().getId();
        }

        // With nothing to preselect, a fresh EmblemTemplateDTO is appended to the list so the user
        // can leave the template unset; createNewWearerInventory stores no template for an entry
        // whose ID is negative.
        if(idEmblTemplToBeSelected == -1){
            //add a dummy emblemTemplateDTO;
            emblemTemplateList.add(new EmblemTemplateDTO());
        }

        // Linear search for the first entry whose ID matches; if none matches, pos stays 0 and the
        // first template is selected.
        int i = 0;
        int pos = 0;
        for(EmblemTemplateDTO emblemTemplate: emblemTemplateList){
            if(emblemTemplate.getId() == idEmblTemplToBeSelected){
                pos = i;
                break;
            }
            i++;
        }
        ArrayAdapter<EmblemTemplateDTO> adapterEmbleTempl = new ArrayAdapter<EmblemTemplateDTO>(this, android.R.layout.simple_spinner_dropdown_item, emblemTemplateList);
        spinnerEmblemTemplate.setAdapter(adapterEmbleTempl);
        spinnerEmblemTemplate.setSelection(pos);

        // With the UNFCUSTOM module the spinner is shown in orange when the product's sort group
        // is non-empty and not 3 and no template was preselected, drawing attention to a missing
        // emblem.
        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            boolean isProductTypeTextile = !"".equals(selectedProduct.getProductSortGroup())
                    && !(Integer.valueOf(selectedProduct.getProductSortGroup()) == 3);
            if (!emblemTemplateList.isEmpty() && isProductTypeTextile && idEmblTemplToBeSelected == -1) {
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayoutSpinnerEmblemTemplate);
                layout.setBackgroundColor(Utils.getColor(R.color.textColorOrange));
            }
        }

        spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int pos, long arg3) {
                selectedEmbTempl = (EmblemTemplateDTO)spinnerEmblemTemplate.getItemAtPosition(pos);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false after handling save; the dialog answer, not this method, continues the
		// exchange.
		switch (item.getItemId()){
		case R.id.action_saveExchangeStyle:
		    if (!validateObject()) {
		        return false;
		    }
		    // Only when the buyout module is on and the replaced product is MBYO does the buyout
		    // charge dialog open; every other case goes through the reason code dialog.
		    if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
		    	showMerchaniseBuyoutChargeDialog();
		    } else {
		    	showQuestionReasonCodeDialog();
		    }
		    return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	

    /**
     * Runs every database write of the exchange inside one ORMLite transaction, so an exception
     * inside the callable rolls all of them back; the exception is then caught and only logged,
     * and the caller carries on.
     */
    protected void processStyleExchange() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The new inventory must exist first because the transaction record references
                    // it, and it is updated again afterwards to point back to that transaction.
                    WearerInventoryDTO newWearerInv = createNewWearerInventory();
                    isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(), 
                    																			currentWearerInventory.getProductDTO().getId());
                    TransactionDTO transaction = createInventoryTransaction(newWearerInv);
                    if (transaction == null) {
                        throw new IllegalStateException("Transaction record could not be created");
                    }
                    newWearerInv.setTransaction(transaction);
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(newWearerInv);
                    currentWearerInventory.setTransaction(transaction);
                    
                    // For an MBYO product under the buyout module the old line is not marked lost
                    // and nothing is expected back; otherwise loss status 1 is set and the whole
                    // circulating inventory is to be returned.
                    if(hasMerchandiseBuyoutCharge && isMBYO){
                    	currentWearerInventory.setLossStatus(0);
                    	currentWearerInventory.setQtyToBeReturned(0);
                	}else{
	                    currentWearerInventory.setLossStatus(1);
	                	currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
                	}
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
                    // Runs after the old inventory update so it works on the saved loss status and
                    // return quantity.
                    WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                    
                    return null;
                }
            });

        } catch (Exception e) {
	    	RaLog.e(TAG, e);	
        }

    }
	
    /**
     * Checks the required text fields through Utils first, then that a real ReasonCodeDTO is
     * selected; a placeholder reason entry shows a toast and fails.
     */
    public boolean validateObject() {
        if (!Utils.areAllRequiredFieldsFilled(requiredFields)) {
            return false;
        }
        if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }
        return true;
    }
    
    
    /**
     * Builds and saves the replacement inventory line from the form; it relies on validateObject
     * having run, since parseInt on an empty max inventory or changes per week field would throw.
     */
    public WearerInventoryDTO createNewWearerInventory(){
        // create new inventory (circulating inventory 0)
        WearerInventoryDTO wearerInventoryDTO = new WearerInventoryDTO();
        wearerInventoryDTO.setCustomerID(currentCustomer.getId());
        wearerInventoryDTO.setWearerDTO(currentWearer);
        wearerInventoryDTO.setWearerEmploymentID(currentWearer.getWearerEmploymentID());
        // The new line starts with wearer inventory ID 0 and circulating inventory 0; no items
        // have been issued for it yet.
        wearerInventoryDTO.setWearerInventoryID(0L);

        wearerInventoryDTO.setProductDTO(selectedProduct);
        wearerInventoryDTO.setSizeDTO(selectedSize);
        wearerInventoryDTO.setFinishingMethodDTO(selectedFm);
        // Only a template with a non-negative ID is stored, so the placeholder entry from
        // refreshEmblemTemplateCombo becomes no template.
        wearerInventoryDTO.setEmblemTemplateDTO(selectedEmbTempl != null && selectedEmbTempl.getId() >= 0 ? selectedEmbTempl : null);
        wearerInventoryDTO.setMaxInv(Integer.parseInt(editMaxInventory.getText().toString()));
        wearerInventoryDTO.setCircInv(0);
        wearerInventoryDTO.setChangesPerWeek(Integer.parseInt(editChangesWeek.getText().toString()));
        // The active date is the earlier of the route's driving date and today, so a route dated
        // in the future never activates the line later than today.
        wearerInventoryDTO.setDateActive(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ?
                ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
        wearerInventoryDTO.setDateInactive(ABSDateUtils.getMaxDateLong());

        // A grade is stored only when a real GradeDTO is selected; with the "no grade" placeholder
        // the special grade is left unset.
        if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
            selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
            wearerInventoryDTO.setSpecialGrade(selectedGrade);
        }

        wearerInventoryDTO.setRemark(editRemark.getText().toString());
        wearerInventoryDTO.setActiveYN(true);

        // Created here and updated later in processStyleExchange, once the transaction exists to
        // link to it.
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(wearerInventoryDTO);
        return wearerInventoryDTO;
    }
    
    
    /**
     * Writes the transaction record for the exchange: wearer inventory DTO from the new line,
     * wearer inventory ID from the old line, and the new product, size, finishing method,
     * template, max inventory and changes per week in the generic long fields. Any exception is
     * logged and null is returned.
     */
    private TransactionDTO createInventoryTransaction(WearerInventoryDTO newInv) {
        try {
            // The old inventory is re-read by the ID in RouteAssistantApp so its wearer inventory
            // ID goes into the record.
            WearerInventoryDTO oldInv = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

            CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr()
                    .getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), newInv);
            TransactionDTO transactionDTO = new TransactionDTO();

            transactionDTO.setType(RouteAssistantApp.getCurrentTransactionType());
            transactionDTO.setStatus(1);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // In off-cycle mode no stop is attached to the transaction.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transactionDTO.setStopID(currentStop.getOriginal_id());
                transactionDTO.setStopDto(currentStop);
            }
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setCustomerID(currentCustomer.getId());
            transactionDTO.setWearerDto(currentWearer);
            transactionDTO.setWearerID(currentWearer.getWearerID());
            transactionDTO.setWearerInvDto(newInv);
            transactionDTO.setWearerInvID(oldInv.getWearerInventoryID());

            if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
            }
            transactionDTO.setReasonCodeDTO(selectedReasonCode);
            transactionDTO.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ?
                    ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            transactionDTO.setLongDate2(ABSDateUtils.getMaxDateLong());
            // Rent price of the customer product for the new inventory, or 0.0 when there is no
            // customer product or no price.
            transactionDTO.setDouble1(customerProductDTO != null && customerProductDTO.getRentPrice() != null ?
                    customerProductDTO.getRentPrice().doubleValue() : 0.0);

            transactionDTO.setString7(newInv.getRemark());
            transactionDTO.setLong1(Long.valueOf(newInv.getMaxInv()));
            transactionDTO.setLong2(Long.valueOf(newInv.getChangesPerWeek()));
            transactionDTO.setLong3(newInv.getProductDTO().getId());
            transactionDTO.setLong4(newInv.getSizeDTO().getId());
            transactionDTO.setLong5(newInv.getFinishingMethodDTO() != null ? Long.valueOf(newInv.getFinishingMethodDTO().getID()) : null);
            transactionDTO.setLong6(newInv.getEmblemTemplateDTO() != null ? Long.valueOf(newInv.getEmblemTemplateDTO().getId()) : null);

            // long9 and long10 hold the quantity to be returned and loss status of the new line,
            // both forced to 0 under the buyout module for an MBYO product.
            if(hasMerchandiseBuyoutCharge && isMBYO){
            	transactionDTO.setLong9(0L);
            }else{
            	transactionDTO.setLong9(Long.valueOf(newInv.getQtyToBeReturned()));
            }
            
            if(hasMerchandiseBuyoutCharge && isMBYO){
            	transactionDTO.setLong10(0L);
            }else{
            	transactionDTO.setLong10(Long.valueOf(newInv.getLossStatus()));
            }

            // The grade ID is written to double3 only when it differs from defaultGrade; the
            // default grade leaves double3 unset.
            if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
                selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
                if (selectedGrade.getId() != defaultGrade.getId()) {
                    transactionDTO.setDouble3((double)selectedGrade.getId());
                }

            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
            return transactionDTO;

        } catch (Exception e) {
	    	RaLog.e(TAG, e);	
        }
        return null;
    }
    
    
    
	/**
	 * Handles the confirmation of the reason code dialog.
	 */
	@Override
	public void onOkReasonCodeDialog(ReasonCodeDTO reasonCodeDTO, boolean scanReturnedItemNow) {
		// The exchange is saved before navigating, whichever follow-up the user chose.
		processStyleExchange();
		// Scanning now switches the transaction type to 804 and opens the returned items scan for
		// the replaced inventory line, asking it to come back to the wearer screen afterwards.
		if(scanReturnedItemNow){
			RouteAssistantApp.setCurrentTransactionType(804);
			Intent intent = new Intent(this, ScanReturnedItemsActivity.class);
			intent.putExtra("backToWearerActivity", true);
			intent.putExtra("scanReturnedItems", true);
			intent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
			startActivity(intent);
		}else{
			openWearerScreen();
		}
	}

	@Override
	public void onNoReasonCodeDialog() {
		// Choosing No saves no exchange; it sets the status of the inventory's replace and damage
		// transactions to 0 and returns to the wearer product screen.
		WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 0);
		Intent intent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
		// CLEAR_TOP removes the activities above an existing ViewWearerProductActivity, and finish
		// closes this one as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Opens the buyout charge dialog with a title and a question naming the current and new
	 * product and size; without a selected size the current size is named as the new one.
	 */
	public void showMerchaniseBuyoutChargeDialog(){
        FragmentManager fm = getFragmentManager();
        MerchandiseBuyoutChargeDialog merchandiseBuyoutChargeDialog = new MerchandiseBuyoutChargeDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeStyle));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange) + " " +
        		currentProduct.getProductCode()  + " size " + currentSize.getSizeDescription() + " with " +
        		selectedProduct.getProductCode() + " size " + (selectedSize != null ? selectedSize : currentSize).getSizeDescription() + " for " +
        		currentWearer.getFullName() + "?");
        merchandiseBuyoutChargeDialog.setArguments(args);
        merchandiseBuyoutChargeDialog.show(fm, getResources().getString(R.string.titleExchangeStyle));
	}
	
	public void showQuestionReasonCodeDialog(){
        FragmentManager fm = getFragmentManager();
        QuestionReasonCodeDialog questionReasonCodeDialog = new QuestionReasonCodeDialog();
        // Configures the dialog for the exchange flow and its three button texts; the scan-now
        // button is hidden in off-cycle mode, where no stop is attached.
        questionReasonCodeDialog.setComesFromExchOrIncrActivity(true);
        questionReasonCodeDialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        questionReasonCodeDialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        questionReasonCodeDialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        questionReasonCodeDialog.setShowBtnYesScanNow(RouteAssistantApp.isOffCycleMode() ? false : true);
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeStyle));
        // The question lists the current product and size, then the replacement product and size,
        // then the wearer's name.
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange) + " " +
        		currentProduct.getProductCode()  + " size " + currentSize.getSizeDescription() + " with " +
        		selectedProduct.getProductCode() + " size " + (selectedSize != null ? selectedSize : currentSize).getSizeDescription() + " for " +
        		currentWearer.getFullName() + "?");
        questionReasonCodeDialog.setArguments(args);
        questionReasonCodeDialog.show(fm, getResources().getString(R.string.titleExchangeStyle));
	}
	
	/**
	 * Returns to the wearer inventory screen, clearing the activities above it, and closes this
	 * activity.
	 */
	public void openWearerScreen(){
		Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

    /**
     * Picks the default grade: the current inventory's special grade when set, otherwise the grade
     * the grade manager derives from customer, selected reason, wearer function and inventory;
     * selects it in the spinner and stores it in both defaultGrade and selectedGrade.
     */
    public void determineAndSelectDefaultGrade() {
        if (currentWearerInventory.getSpecialGrade() != null) {
            defaultGrade = currentWearerInventory.getSpecialGrade();
        } else {
            defaultGrade = DatabaseHelper.getInstance().getGradeDBManager()
                    .determineDefaultGrade(currentCustomer, selectedReasonCode, wearerFunctionDTO, currentWearerInventory);
        }
        // no grade adapter exists when no grades are defined
        if (adapterGrade != null) {
            spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
        }
        selectedGrade = defaultGrade;

        // Under AUSCUSTOM the grade is fixed to the default: the spinner is disabled and its
        // background removed.
        if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
            spinnerGrade.setEnabled(false);
            spinnerGrade.setBackground(null);
        }
    }

    /**
     * Both fields must be filled before saving, since createNewWearerInventory parses them as
     * integers.
     */
    private void createRequiredFieldsMap() {
        requiredFields = new LinkedHashMap<EditText, String>();
        requiredFields.put(editChangesWeek, getResources().getString(R.string.msgChgWeekFilled));
        requiredFields.put(editMaxInventory, getResources().getString(R.string.msgMaxInvFilled));
    }
}
