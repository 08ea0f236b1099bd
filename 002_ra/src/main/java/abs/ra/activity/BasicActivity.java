package abs.ra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public abstract class BasicActivity extends Activity {

    protected Activity currentAct;

    /**
     * Subclasses call this from their own onCreate; the layout is set before init and
     * initListeners so both can look up views.
     */
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);

        currentAct = this;

        setContentView(layoutId);
        init();
        initListeners();
    }

    public boolean onCreateOptionsMenu(int menuId, Menu menu) {
        super.getMenuInflater().inflate(menuId, menu);
        return true;
    }
    
    /**
     * Runs on every return to the screen, so defaults are applied first and then the view is
     * refilled from current data each time.
     */
    @Override
	protected void onResume() {
		super.onResume();
		defaultValues();
		mapObjectToView();
	}

    /**
     * This method maps objects to their view correspondent.
     */
    public abstract void mapObjectToView();

    /**
     * This method maps views to their object correspondent.
     *
     * @return State Object.
     */
    public abstract Object mapViewToObject();

    /**
     * This method is used for grouping all the initialization of this class.
     */
    public abstract void init();

    /**
     * This method is used for grouping listener to their views.
     */
    public abstract void initListeners();

    /**
     * Default values for view.
     */
    public void defaultValues() {

    }


}
