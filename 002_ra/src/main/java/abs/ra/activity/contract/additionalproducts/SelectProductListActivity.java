/*
 * Lists the current customer's contracts with an extra "see all" row on top and opens the products
 * screen for whichever row is tapped. Each onResume re-reads the customer and contracts from the
 * database, rebuilds the list and rebinds the RecyclerView. The "see all" row is a DTO built in
 * memory with id -999; that id is what click handling, the comma-separated id string and the early
 * return check to tell it apart from real contracts. When the customer has exactly one contract
 * the screen may hand off straight to the products screen and finish.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectProductListActivity extends Activity {
	 
	protected Activity currentAct;

	private static final String TAG = SelectProductListActivity.class.getName();
	private CustomerDTO customerDTO;
	private List<RSContractDTO> productLists;
	private RecyclerView listViewProductLists;
	private ProductListsAdapter productListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Failures while creating the screen are only logged, so the activity still reaches
    	// onResume.
    	try {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.activity_select_product_list);
    		
    	} catch (Exception e) {
    		 RaLog.e(TAG, "Failed to start SelectProductListActivity", e);
		}

    }
    
	@Override
	protected void onResume()
	{
    	super.onResume();
		// Data is reloaded on every resume so contract changes made on other screens appear on
		// return.
		currentAct = this;
		refreshData();		
	}

	/**
	 * The first call wires up the RecyclerView, layout, divider and tap handling; later calls keep
	 * that setup and only swap in a fresh adapter over the rebuilt list.
	 */
	private void initProductsListView() {
		if (productListAdapter == null) {
			productListAdapter = new ProductListsAdapter(getApplicationContext(), this, productLists);
			listViewProductLists = (RecyclerView) findViewById(R.id.listProductLists);
			listViewProductLists.setHasFixedSize(true);
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
			listViewProductLists.setLayoutManager(mLayoutManager);
			listViewProductLists.setItemAnimator(new DefaultItemAnimator());
			listViewProductLists.addItemDecoration(new DividerItemDecoration(this, 1));
			listViewProductLists.setAdapter(productListAdapter);
			listViewProductLists.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// The tapped row's id becomes the app-wide current contract, so tapping "see
					// all" stores -999.
					RouteAssistantApp.setCurrentContract(productListAdapter.getItemId(position));
					Intent i = new Intent(getApplicationContext(), NewProductsActivity.class);
					// the "see all" entry opens the products of every contract
					if(productListAdapter.getItemId(position) == -999){
						// For "see all" the products screen also gets every real contract id, e.g.
						// "12,15".
						i.putExtra("contractIds", getContractIds());
					}															
					startActivity(i);
				}

				@Override
				public void onItemLongPress(View view, int position) {
				}
			}));

		} else {
			// refreshData assigns a new list object each time, so the old adapter would still
			// point at the previous list.
			productListAdapter = new ProductListsAdapter(getApplicationContext(), this, productLists);
			listViewProductLists.setAdapter(productListAdapter);
		}
	}

	/**
	 * Row order is fixed: the "see all" entry at index 0, then the contracts in the order the
	 * database manager returns them.
	 */
	private void refreshData() {
		this.customerDTO =  DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		productLists = new ArrayList<>();		
		productLists.add(getDummySeeAllProducts());
		productLists.addAll(DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(this.customerDTO.getId(),customerDTO.isAllowNonContractProducts()));
		
		// Two entries means the "see all" row plus exactly one contract, so there is nothing to
		// choose between.
		if(productLists.size() == 2){
			returnToPreviousActivity();
		}
		
		// Runs even after returnToPreviousActivity has called finish, because finish does not stop
		// this method.
		initProductsListView();
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				productListAdapter.notifyDataSetChanged();
			}
		});
	}
	

	/**
	 * Built fresh on each refresh and never stored in the database; its id of -999 is the marker
	 * every check in this class relies on.
	 */
	public RSContractDTO getDummySeeAllProducts() {
		RSContractDTO seeAllDummy = new RSContractDTO();
		seeAllDummy.setId(-999L);
		seeAllDummy.setDescription(getResources().getString(R.string.txtSeeAll)); 
		return seeAllDummy;
	}
	
	/**
	 * Joins the ids of all real contracts with commas, skipping the -999 entry; with contracts 4
	 * and 9 the builder holds "4,9," and the trailing comma is removed to give "4,9". With no real
	 * contracts it returns "".
	 */
	public String getContractIds(){
		StringBuilder sb = new StringBuilder("");
		for(RSContractDTO rsContractDTO : productLists){
			if(rsContractDTO.getId() != -999){
				sb.append(rsContractDTO.getId());
				sb.append(",");				
			}
		}
		//delete last coma
		if(sb.length() > 0){
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();
	}
	
	/**
	 * Opens the products screen only when the stored current contract is not the "see all" marker,
	 * clearing activities above it; this screen finishes in either case.
	 */
	private void returnToPreviousActivity()
	{
		if(RouteAssistantApp.getCurrentContractId() != -999){
			Intent i = new Intent(getApplicationContext(), NewProductsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("contractIds", getContractIds());
			startActivity(i);	
		}			
		
		finish();
	}
}
