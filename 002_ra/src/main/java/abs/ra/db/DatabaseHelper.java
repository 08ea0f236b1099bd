package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConfigurationDetailDTO;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.LogDb;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ModificationDTO;
import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ProductSizeDTO;
import abs.ra.dao.RSCPerCustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdComplDelFreqDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.SoilTicketLineDTO;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatementLineDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransactionTypeReasonDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.dao.WearerAccountabilityDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;
import abs.ra.dao.WorkOrderDTO;
import abs.ra.dao.WorkOrderLineDTO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ORMLite's SQLite open helper. That base class supplies the connectionSource field and
 * getConnectionSource used throughout, and it forwards the platform's create, upgrade and open
 * callbacks to the overrides below.
 */
@SuppressWarnings("unused")
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
   /**
    * Log tag passed to each RaLog call in this class; it is the fully qualified class name.
    */
   public static final String TAG = DatabaseHelper.class.getName();

   /**
    * File name that SQLiteOpenHelper opens in the app's database directory. Renaming it would
    * start a new, empty database instead of upgrading the existing file.
    */
   public static final String DATABASE_NAME = "routeAssistDB";
   /**
    * SQLiteOpenHelper compares this with the version stored in the file. A higher value makes the
    * next open call onUpgrade. A lower value reaches onDowngrade, which is not overridden here and
    * whose platform default refuses the downgrade with an exception.
    */
   public static final int DATABASE_VERSION = 1036;

   /**
    * Set only by init. onUpgrade reads it when asking for the installed app version, and
    * getInstance does not touch it.
    */
   private static Context context;
   /**
    * The shared helper. init or getInstance creates it when it is null, and releaseHelper clears
    * it.
    */
   private static DatabaseHelper helperInstance;

   // DAOs for all of the classes that we want to persist
   private RouteDBManager routeDAO = null;
   /**
    * Like every DAO field here, this stays null until its getter first succeeds. A failed creation
    * leaves it null, so the next call to that getter tries again.
    */
   private StopDBManager stopDAO = null;
   private StopDataDBManager stopDataDAO = null;
   private InvoiceDBManager invoiceDAO = null;
   private InvoiceLineDBManager invoiceLineDAO = null;
   private ProductDBManager productDAO = null;
   private ContactPersonDBManager contactPersonDAO = null;
   private SafetyDBManager safetyDAO = null;
   private MobileDeviceDataDBManager mobileDeviceDataDAO = null;
   private DevicePreferencesDBManager devicePreferencesDAO = null;
   private ConfigurationDBManager configurationDAO = null;
   /**
    * Unlike its neighbours this is a plain ORMLite Dao keyed by Long, so callers get only the
    * generic DAO methods and no manager subclass.
    */
   private Dao<ConfigurationDetailDTO, Long> configDetailDAO = null;
   private BusinessHourDBManager businessHourDAO = null;
   private AdjustmentReasonDBManager adjustmentReasonDAO = null;
   private TransactionDBManager transactionDAO = null;
    private LogDbManager logDbDAO = null;
   private ContainerTypeDBManager containerTypeDAO = null;
   private ContainerDBManager containerDAO = null;
   private GlobalDBManager globalDAO = null;
   private TransportItemsDBManager transportItemsDAO = null;
   private ContactDBManager contactDAO = null;
   private ContactCategoryDBManager contactCategoryDAO = null;
   private ContactResolutionDBManager contactResolutionDAO = null;
   private ContactCauseDBManager contactCauseDAO = null;
   private ContactPhraseDBManager contactPhraseDAO = null;
   private TransactionTypeReasonDBManager transactionTypeReasonDAO = null;
   private ConsumptionPointDBManager consumptionPointDAO = null;
   private DeliveryNoteDBManager deliveryNoteDAO = null;
   private DeliveryPointDBManager deliveryPointDAO = null;
   private DeliveryPickUpDBManager deliveryPickUpDAO = null;
   private ReliefDriverDBManager reliefDriverDAO = null;
   private StatusDBManager statusDAO = null;
   private WorkOrderDBManager workOrderDAO = null;
   private WorkOrderLineDBManager workOrderLineDAO = null;
   private UniqueIdConfigurationDBManager uniqueIdConfigDAO = null;
   private InactiveWearerDBManager inactiveWearerDAO = null;
   private SoilTicketLineDBManager soilTicketLineDAO = null;
   private WearerAccountabilityDBManager wearerAccountabilityDAO = null;
   private StatementDBManager statementDAO = null;
   private StatementLineDBManager statementLineDAO = null;
   private OpenInvoiceDBManager openInvoiceDAO = null;
   private ModificationGroupDBManager modificationGroupDAO = null;
   private ModificationDBManager modificationDAO = null;
   private WearerInventoryModDBManager wearerInventoryModDAO = null;
   
   /**
    * This group and the ones below are filled lazily by getters further down. A released helper
    * keeps the DAOs it already built, but the helper that getInstance builds next starts with all
    * of these null.
    */
   private RSCPerCustomerDBManager rscPerCustomerDAO = null;
   private FirstDeliverySchemeDBManager firstDeliverySchemeDAO = null;
   private DeliveryFrequencyDBManager deliveryFrequencyDAO = null;
   private RSContractProdQMGLDBManager rsContractProdQmglDAO = null;
   private ContactFollowUpNoteDBManager contactFollowUpNoteDAO = null;
   private RSContractProdComplDelFreqDBManager rsContractProdComplDelFreqDAO = null;
   
   private ProductSizeDBManager productSizeDAO = null;
   /**
    * Its getter turns the object cache off. Only five getters do this: the ones for custProdDAO,
    * wearerInventoryDAO, globalDAO, openInvoiceDAO and customerProdChngDAO.
    */
   private CustomerProductDBManager custProdDAO = null;
   private WearerDBManager wearerDAO = null;
   private WearerInventoryDBManager wearerInventoryDAO = null;
   private LockerDBManager lockerDAO = null;
   private EmblemTemplateDBManager emblemTemplateDAO = null;
   private FinishingMethodDBManager finishingMethodDAO = null;
   private DepartmentDBManager departmentDAO = null;
   private WearerFunctionDBManager wearerFunctionDAO = null;
   private FlagDBManager flagsDAO = null;
   private SizeDBManager sizeDAO = null;
   private GradeDBManager gradeDAO = null;
   private GarmentIDDBManager garmentIDDAO = null;
   private StandardInventoryDBManager standardInventoryDAO = null;
   private ContactPersonFunctionDBManager contactPersonFunctionDAO = null;
   private CustomerDBManager customerDAO = null;
   
   private CustomerProdChngDBManager customerProdChngDAO = null;
   private CustomerProdDelFDBManager customerProdDelFDAO = null;
   private CustomerProdInsPDBManager customerProdInsPDAO = null;
   private ConsumpPointProdDBManager consumpPointProdDAO = null;
   private ConsumpPointProdDelDBManager consumpPointProdDelDAO = null;
   
   private RSContractDBManager contractDAO = null;
   private RSContractProdDBManager contractProdDAO = null;
   private RSContractProdChngDBManager contractProdChngDAO = null;
   private RSContractProdDelFDBManager contractProdDelFDAO = null;
   private RSContractProdInsPDBManager contractProdInsPDAO = null;
   
   private DeliveryPointImageDBManager deliveryPointImageDAO = null;
   
   private UISItemDBManager uisItemDAO = null;
   private UISContentDBManager uisContentDAO = null;
   
   /**
    * Backs CustomerSBCHistoryDTO. Its getter logs a failure with the exception alone, without a
    * message.
    */
   private CustomerSBCHistoryDBManager customerSBCHistoryDBManagerDAO = null;
    
   /**
    * Passing null as the cursor factory keeps the platform default. The file is not opened here
    * but on the first readable or writable access, which is when onCreate, onUpgrade and onOpen
    * run.
    */
   public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
   }

	public static void init(Context ctx) {
		// The context is recorded on every call, even when the helper already exists.
		context = ctx;
		// The helper is built only once. A later call with another context keeps the helper made
		// with the first one and only replaces the stored context.
		if (helperInstance == null) {
			helperInstance = new DatabaseHelper(ctx);
		}
	}

   /**
    * Returns singleton database helper instance
    */
   public static DatabaseHelper getInstance() {

		if (helperInstance == null) {

			// Falls back to the application context from RouteAssistantApp when init has not built
			// a helper. This path leaves the static context as it is.
			helperInstance = new DatabaseHelper(RouteAssistantApp.getContext());

		}
      return helperInstance;
   }

	/**
	 * Releases helper instance.
	 * After released, calling getInstance() will create new instance of helper class.
	 */
	public void releaseHelper(){

		// The null check makes repeated calls harmless. The helper is closed only once
		// per instance.
		if(helperInstance != null) {
			// close() from ORMLite's helper closes the connection source and the open database.
			// Any DAO already handed out still refers to that closed connection source.
			helperInstance.close();
			// DaoManager caches DAOs per connection source, so the helper that getInstance builds
			// next, with its own connection source, gets fresh DAOs rather than ones bound to the
			// closed one.
			helperInstance = null;
		}

	}

   /**
    * Creates database tables
    */
   @Override
   public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
      // SQLiteOpenHelper calls this only when the file has no stored version, and runs it inside
      // its own transaction. A new DTO table must also go into createTablesIfNotExist, or upgraded
      // installs never get it; it also belongs in the drop and clear lists if those should cover
      // it.
      try {
         // Plain createTable issues CREATE TABLE without IF NOT EXISTS and so fails on a table
         // that already exists. Here the file is new, so no table exists yet.
         TableUtils.createTable(connectionSource, MobileDeviceDataDTO.class);
         TableUtils.createTable(connectionSource, RouteDTO.class);
         TableUtils.createTable(connectionSource, CustomerDTO.class);
			TableUtils.createTable(connectionSource, StopDTO.class);
			TableUtils.createTable(connectionSource, StopDataDTO.class);
			TableUtils.createTable(connectionSource, InvoiceDTO.class);
			TableUtils.createTable(connectionSource, InvoiceLineDTO.class);
			TableUtils.createTable(connectionSource, ProductDTO.class);
			TableUtils.createTable(connectionSource, ContactPersonDTO.class);
			TableUtils.createTable(connectionSource, SafetyDTO.class);
			// DevicePreferences is created here along with the rest. The rebuild path in onUpgrade
			// is the one that keeps this table while dropping the others.
			TableUtils.createTable(connectionSource, DevicePreferences.class);
			TableUtils.createTable(connectionSource, ConfigurationDTO.class);
			TableUtils.createTable(connectionSource, ConfigurationDetailDTO.class);
			TableUtils.createTable(connectionSource, BusinessHoursDTO.class);
			TableUtils.createTable(connectionSource, ReasonCodeDTO.class);
			TableUtils.createTable(connectionSource, TransactionDTO.class);
		   TableUtils.createTable(connectionSource, LogDb.class);
			TableUtils.createTable(connectionSource, ContainerTypeDTO.class);
			TableUtils.createTable(connectionSource, TransportItemDTO.class);
			TableUtils.createTable(connectionSource, ContactDTO.class);
			TableUtils.createTable(connectionSource, ContactCategoryDTO.class);
			TableUtils.createTable(connectionSource, ContactResolutionDTO.class);
			TableUtils.createTable(connectionSource, ContactCauseDTO.class);
			TableUtils.createTable(connectionSource, ContactPhraseDTO.class);
			TableUtils.createTable(connectionSource, TransactionTypeReasonDTO.class);
			TableUtils.createTable(connectionSource, DepartmentDTO.class);
			TableUtils.createTable(connectionSource, WearerFunctionDTO.class);
			TableUtils.createTable(connectionSource, EmblemTemplateDTO.class);
			TableUtils.createTable(connectionSource, FinishingMethodDTO.class);
			TableUtils.createTable(connectionSource, SizeDTO.class);
			TableUtils.createTable(connectionSource, ProductSizeDTO.class);
			TableUtils.createTable(connectionSource, CustomerProductDTO.class);
			TableUtils.createTable(connectionSource, WearerDTO.class);
			TableUtils.createTable(connectionSource, WearerInventoryDTO.class);
			TableUtils.createTable(connectionSource, LockerDTO.class);
			TableUtils.createTable(connectionSource, FlagDTO.class);
			TableUtils.createTable(connectionSource, GarmentIDDTO.class);
			TableUtils.createTable(connectionSource, StandardInventoryDTO.class);
			TableUtils.createTable(connectionSource, ContactPersonFunctionDTO.class);
			TableUtils.createTable(connectionSource, ContainerDTO.class);
			TableUtils.createTable(connectionSource, GlobalDTO.class);
			TableUtils.createTable(connectionSource, ConsumptionPointDTO.class);
			TableUtils.createTable(connectionSource, DeliveryNoteDTO.class);
			TableUtils.createTable(connectionSource, DeliveryPointDTO.class);
			TableUtils.createTable(connectionSource, DeliveryPickUpDTO.class);
			TableUtils.createTable(connectionSource, ReliefDriverDTO.class);
			TableUtils.createTable(connectionSource, StatusDTO.class);
			TableUtils.createTable(connectionSource, WorkOrderDTO.class);
			TableUtils.createTable(connectionSource, WorkOrderLineDTO.class);
			TableUtils.createTable(connectionSource, UniqueIdConfigurationDTO.class);
			TableUtils.createTable(connectionSource, InactiveWearerDTO.class);
			TableUtils.createTable(connectionSource, SoilTicketLineDTO.class);
			TableUtils.createTable(connectionSource, WearerAccountabilityDTO.class);
			TableUtils.createTable(connectionSource, StatementDTO.class);
			TableUtils.createTable(connectionSource, StatementLineDTO.class);
			TableUtils.createTable(connectionSource, OpenInvoiceDTO.class);
			TableUtils.createTable(connectionSource, ModificationGroupDTO.class);
			TableUtils.createTable(connectionSource, ModificationDTO.class);
			TableUtils.createTable(connectionSource, WearerInventoryModDTO.class);
			
			TableUtils.createTable(connectionSource, GradeDTO.class);
			TableUtils.createTable(connectionSource, CustomerProdChngDTO.class);
			TableUtils.createTable(connectionSource, CustomerProdDelFDTO.class);
			TableUtils.createTable(connectionSource, CustomerProdInsPDTO.class);
			TableUtils.createTable(connectionSource, ConsumpPointProdDTO.class);
			TableUtils.createTable(connectionSource, ConsumpPointProdDelDTO.class);
			
			TableUtils.createTable(connectionSource, RSContractDTO.class);
			TableUtils.createTable(connectionSource, RSContractProdDTO.class);
			TableUtils.createTable(connectionSource, RSContractProdChngDTO.class);
			TableUtils.createTable(connectionSource, RSContractProdDelFDTO.class);
			TableUtils.createTable(connectionSource, RSContractProdInsPDTO.class);			
			
			TableUtils.createTable(connectionSource, RSCPerCustomerDTO.class);
			TableUtils.createTable(connectionSource, FirstDeliverySchemeDTO.class);
			TableUtils.createTable(connectionSource, DeliveryFrequencyDTO.class);			
			TableUtils.createTable(connectionSource, RSContractProdQMGLDTO.class);
			TableUtils.createTable(connectionSource, ContactFollowUpNoteDTO.class);
			TableUtils.createTable(connectionSource, RSContractProdComplDelFreqDTO.class);
			
			TableUtils.createTable(connectionSource, DeliveryPointImageDTO.class);
			TableUtils.createTable(connectionSource, UISItemDTO.class);
			TableUtils.createTable(connectionSource, UISContentDTO.class);
			TableUtils.createTable(connectionSource, CustomerSBCHistoryDTO.class);

      } catch (SQLException ex) {
         // Logs the error and rethrows it unchecked. The open then fails, and because the platform
         // transaction is never marked successful, nothing created in onCreate is kept and no
         // version is stored.
         RaLog.e(TAG, "Can't create database", ex);
         throw new RuntimeException(ex);
      }
		catch(Exception ex){

			RaLog.e(TAG, "Can't create database", ex);
		}
   }

	/**
	 * Empties tables but keeps their schemas. Among the tables not listed, and so keeping their
	 * rows, are DevicePreferences, MobileDeviceDataDTO and the two configuration tables. Any
	 * exception is logged and ends the sequence, so every table after the failing one keeps its
	 * data.
	 */
	public void deleteAllDataFromAllTables(){
		try {
			// clearTable deletes every row with no condition. Foreign keys are on for writable
			// connections from onOpen, so deleting parent rows also removes child rows declared
			// with on delete cascade, such as the consumption points and transactions added by the
			// upgrade pass.
			TableUtils.clearTable(connectionSource, RouteDTO.class);
			TableUtils.clearTable(connectionSource, UISItemDTO.class);
			TableUtils.clearTable(connectionSource, CustomerDTO.class);
			TableUtils.clearTable(connectionSource, StopDTO.class);
			TableUtils.clearTable(connectionSource, StopDataDTO.class);
			TableUtils.clearTable(connectionSource, InvoiceDTO.class);
			TableUtils.clearTable(connectionSource, InvoiceLineDTO.class);
			TableUtils.clearTable(connectionSource, ProductDTO.class);
			TableUtils.clearTable(connectionSource, ContactPersonDTO.class);
			TableUtils.clearTable(connectionSource, SafetyDTO.class);
			TableUtils.clearTable(connectionSource, BusinessHoursDTO.class);
			TableUtils.clearTable(connectionSource, ReasonCodeDTO.class);
			TableUtils.clearTable(connectionSource, TransactionDTO.class);
			TableUtils.clearTable(connectionSource, LogDb.class);
			TableUtils.clearTable(connectionSource, ContainerTypeDTO.class);
			TableUtils.clearTable(connectionSource, TransportItemDTO.class);
			TableUtils.clearTable(connectionSource, ContactDTO.class);
			TableUtils.clearTable(connectionSource, ContactCategoryDTO.class);
			TableUtils.clearTable(connectionSource, ContactResolutionDTO.class);
			TableUtils.clearTable(connectionSource, ContactCauseDTO.class);
			TableUtils.clearTable(connectionSource, ContactPhraseDTO.class);
			TableUtils.clearTable(connectionSource, TransactionTypeReasonDTO.class);
			TableUtils.clearTable(connectionSource, DepartmentDTO.class);
			TableUtils.clearTable(connectionSource, WearerFunctionDTO.class);
			TableUtils.clearTable(connectionSource, EmblemTemplateDTO.class);
			TableUtils.clearTable(connectionSource, FinishingMethodDTO.class);
			TableUtils.clearTable(connectionSource, SizeDTO.class);
			TableUtils.clearTable(connectionSource, ProductSizeDTO.class);
			TableUtils.clearTable(connectionSource, CustomerProductDTO.class);
			TableUtils.clearTable(connectionSource, WearerDTO.class);
			TableUtils.clearTable(connectionSource, WearerInventoryDTO.class);
			TableUtils.clearTable(connectionSource, LockerDTO.class);
			TableUtils.clearTable(connectionSource, FlagDTO.class);
			TableUtils.clearTable(connectionSource, GarmentIDDTO.class);
			TableUtils.clearTable(connectionSource, StandardInventoryDTO.class);
			TableUtils.clearTable(connectionSource, ContactPersonFunctionDTO.class);
			TableUtils.clearTable(connectionSource, GlobalDTO.class);
			TableUtils.clearTable(connectionSource, ConsumptionPointDTO.class);
			TableUtils.clearTable(connectionSource, DeliveryNoteDTO.class);
			TableUtils.clearTable(connectionSource, DeliveryPointDTO.class);
			TableUtils.clearTable(connectionSource, DeliveryPickUpDTO.class);
			TableUtils.clearTable(connectionSource, ReliefDriverDTO.class);
			TableUtils.clearTable(connectionSource, StatusDTO.class);
			TableUtils.clearTable(connectionSource, WorkOrderDTO.class);
			TableUtils.clearTable(connectionSource, WorkOrderLineDTO.class);
			TableUtils.clearTable(connectionSource, UniqueIdConfigurationDTO.class);
			TableUtils.clearTable(connectionSource, InactiveWearerDTO.class);
			TableUtils.clearTable(connectionSource, SoilTicketLineDTO.class);
			TableUtils.clearTable(connectionSource, WearerAccountabilityDTO.class);
			TableUtils.clearTable(connectionSource, StatementDTO.class);
			TableUtils.clearTable(connectionSource, StatementLineDTO.class);
			TableUtils.clearTable(connectionSource, OpenInvoiceDTO.class);
			TableUtils.clearTable(connectionSource, ModificationGroupDTO.class);
			TableUtils.clearTable(connectionSource, ModificationDTO.class);
			TableUtils.clearTable(connectionSource, WearerInventoryModDTO.class);

			TableUtils.clearTable(connectionSource, GradeDTO.class);
			TableUtils.clearTable(connectionSource, CustomerProdChngDTO.class);
			TableUtils.clearTable(connectionSource, CustomerProdDelFDTO.class);
			TableUtils.clearTable(connectionSource, CustomerProdInsPDTO.class);
			TableUtils.clearTable(connectionSource, ConsumpPointProdDTO.class);
			TableUtils.clearTable(connectionSource, ConsumpPointProdDelDTO.class);
			
			TableUtils.clearTable(connectionSource, RSContractDTO.class);
			TableUtils.clearTable(connectionSource, RSContractProdDTO.class);
			TableUtils.clearTable(connectionSource, RSContractProdChngDTO.class);
			TableUtils.clearTable(connectionSource, RSContractProdDelFDTO.class);
			TableUtils.clearTable(connectionSource, RSContractProdInsPDTO.class);			
			
			TableUtils.clearTable(connectionSource, RSCPerCustomerDTO.class);
			TableUtils.clearTable(connectionSource, FirstDeliverySchemeDTO.class);
			TableUtils.clearTable(connectionSource, DeliveryFrequencyDTO.class);			
			TableUtils.clearTable(connectionSource, RSContractProdQMGLDTO.class);
			TableUtils.clearTable(connectionSource, ContactFollowUpNoteDTO.class);
			TableUtils.clearTable(connectionSource, RSContractProdComplDelFreqDTO.class);
			
			TableUtils.clearTable(connectionSource, DeliveryPointImageDTO.class);
			TableUtils.clearTable(connectionSource, UISContentDTO.class);
			TableUtils.clearTable(connectionSource, CustomerSBCHistoryDTO.class);
		}
		catch (Exception e){
			RaLog.e(TAG, e);
		}
	}

	/**
	 * If the stored app version differs from the installed one (ignoring the revision number),
	 * all tables except the devicepreferences are dropped and created again.
	 * Otherwise missing tables are created and the missing columns are added.
	 */
   @Override
   public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
   {
   		// Runs inside the platform's upgrade transaction. Neither oldVersion nor newVersion is
   		// read, so the choice between rebuild and patch rests on the app version strings alone.
   		try {
			DevicePreferences devicePrefs = RouteAssistantApp.getDevicePreferences();
			// With no stored preferences, or an empty stored version, the comparison is skipped
			// and the patch path further down runs.
			if ( devicePrefs != null && devicePrefs.getAppVersion() != null && !devicePrefs.getAppVersion().isEmpty() ) {
				//Remove the decimal points and divide by 100 to eliminate revision #. Eg. 2.3.10 to 23.
				int savedVersionNum = (int) (Long.valueOf(devicePrefs.getAppVersion().replace(".", "")) / 100);
				// Long.valueOf throws on any part that is not a digit once the dots are removed.
				// That exception reaches the generic catch, so neither the rebuild nor the column
				// patching happens, and the upgrade fails.
				int appInternalVersionNum = (int) (Long.valueOf(RouteAssistantApp.retreiveInternalApplicationVersion(context).replace(".", "")) / 100);
				// Example: a stored 2.3.15 gives 2315 / 100 = 23, and an installed 2.3.10 gives
				// 23, so only the revisions differ and the patch path runs. An installed 2.4.10
				// gives 24, which differs from 23 and triggers the rebuild.
				if (appInternalVersionNum != savedVersionNum) {
					// Dropping removes the rows as well as the schemas of those tables. Device
					// preferences survive only because their table is left out of the drop list.
					dropTablesExceptDevicePreferences(connectionSource);
					// Create-if-missing leaves the kept DevicePreferences table alone and builds
					// the rest from the current DTO definitions, which already carry every column.
					// The return then skips the column patching.
					createTablesIfNotExist(connectionSource);
					return;
				}
			}
			createTablesIfNotExist(connectionSource);
			List<String> allUpgradeStatements = getAllUpdgradeStatements(database);
			// Each ALTER runs in a transaction nested in the open helper's. An exception skips the
			// rest and is logged and rethrown below, so the whole upgrade is rolled back, the old
			// version stays stored, and the next open tries the upgrade again.
			for (String statement : allUpgradeStatements) {
				database.beginTransaction();
				try {
					database.execSQL(statement);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		}
		catch(SQLException ex){

			// Both catches log the error and wrap it in IllegalStateException, so it escapes the
			// open call that triggered the upgrade.
			RaLog.e(TAG,"SQLException during onUpgrade",ex);
			throw new IllegalStateException(ex);
		}
		catch (Exception e){
			RaLog.e(TAG,"Exception during onUpgrade",e);
			throw new IllegalStateException(e);
		}
   }

	/**
	 * Passing true as ignoreErrors lets ORMLite go past SQL errors on a drop, such as a table that
	 * is already missing, so a partly built schema can still be torn down. ConfigurationDTO and
	 * ConfigurationDetailDTO are dropped here, although deleteAllDataFromAllTables leaves them
	 * alone.
	 */
	private void dropTablesExceptDevicePreferences(ConnectionSource connectionSource){

		try {

			TableUtils.dropTable(connectionSource, MobileDeviceDataDTO.class, true);
            TableUtils.dropTable(connectionSource, RouteDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerDTO.class, true);
			TableUtils.dropTable(connectionSource, StopDTO.class, true);
            TableUtils.dropTable(connectionSource, StopDataDTO.class, true);
            TableUtils.dropTable(connectionSource, InvoiceDTO.class, true);
            TableUtils.dropTable(connectionSource, InvoiceLineDTO.class, true);
            TableUtils.dropTable(connectionSource, ProductDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPersonDTO.class, true);
            TableUtils.dropTable(connectionSource, SafetyDTO.class, true);
            TableUtils.dropTable(connectionSource, ConfigurationDTO.class, true);
            TableUtils.dropTable(connectionSource, ConfigurationDetailDTO.class, true);
            TableUtils.dropTable(connectionSource, BusinessHoursDTO.class, true);
            TableUtils.dropTable(connectionSource, ReasonCodeDTO.class, true);
            TableUtils.dropTable(connectionSource, TransactionDTO.class, true);
			TableUtils.dropTable(connectionSource, LogDb.class, true);
            TableUtils.dropTable(connectionSource, ContainerTypeDTO.class, true);
            TableUtils.dropTable(connectionSource, TransportItemDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactCategoryDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactResolutionDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactCauseDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPhraseDTO.class, true);
            TableUtils.dropTable(connectionSource, TransactionTypeReasonDTO.class, true);
            TableUtils.dropTable(connectionSource, DepartmentDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerFunctionDTO.class, true);
            TableUtils.dropTable(connectionSource, EmblemTemplateDTO.class, true);
            TableUtils.dropTable(connectionSource, FinishingMethodDTO.class, true);
            TableUtils.dropTable(connectionSource, SizeDTO.class, true);
            TableUtils.dropTable(connectionSource, ProductSizeDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProductDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryDTO.class, true);
            TableUtils.dropTable(connectionSource, LockerDTO.class, true);
            TableUtils.dropTable(connectionSource, FlagDTO.class, true);
            TableUtils.dropTable(connectionSource, GarmentIDDTO.class, true);
            TableUtils.dropTable(connectionSource, StandardInventoryDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPersonFunctionDTO.class, true);
            TableUtils.dropTable(connectionSource, ContainerDTO.class, true);
            TableUtils.dropTable(connectionSource, GlobalDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumptionPointDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryNoteDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryPointDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryPickUpDTO.class, true);
            TableUtils.dropTable(connectionSource, ReliefDriverDTO.class, true);
            TableUtils.dropTable(connectionSource, StatusDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderLineDTO.class, true);
            TableUtils.dropTable(connectionSource, UniqueIdConfigurationDTO.class, true);
            TableUtils.dropTable(connectionSource, InactiveWearerDTO.class, true);
            TableUtils.dropTable(connectionSource, SoilTicketLineDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerAccountabilityDTO.class, true);
            TableUtils.dropTable(connectionSource, StatementDTO.class, true);
            TableUtils.dropTable(connectionSource, StatementLineDTO.class, true);
            TableUtils.dropTable(connectionSource, OpenInvoiceDTO.class, true);
            TableUtils.dropTable(connectionSource, ModificationGroupDTO.class, true);
            TableUtils.dropTable(connectionSource, ModificationDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryModDTO.class, true);
            
            TableUtils.dropTable(connectionSource, GradeDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdChngDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdDelFDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdInsPDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumpPointProdDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumpPointProdDelDTO.class, true);
            
            TableUtils.dropTable(connectionSource, RSContractDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdChngDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdDelFDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdInsPDTO.class, true);			            
            
            TableUtils.dropTable(connectionSource, RSCPerCustomerDTO.class, true);
            TableUtils.dropTable(connectionSource, FirstDeliverySchemeDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryFrequencyDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdQMGLDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactFollowUpNoteDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdComplDelFreqDTO.class, true);
            
            TableUtils.dropTable(connectionSource, DeliveryPointImageDTO.class, true);
            TableUtils.dropTable(connectionSource, UISItemDTO.class, true);
            TableUtils.dropTable(connectionSource, UISContentDTO.class, true);
			TableUtils.dropTable(connectionSource, CustomerSBCHistoryDTO.class, true);
		} catch (SQLException ex) {
			// A thrown android.database.SQLException is logged and rethrown unchecked, so
			// onUpgrade's catch turns it into a failed upgrade.
			RaLog.e(TAG, "Can't drop tables - dropTablesExceptDevicePreferences", ex);
			throw new RuntimeException(ex);
		}
		catch (Exception e){
			RaLog.e(TAG, "Can't drop tables - dropTablesExceptDevicePreferences", e);
		}
	}

	private void createTablesIfNotExist(ConnectionSource connectionSource){
		try {

			TableUtils.createTableIfNotExists(connectionSource, MobileDeviceDataDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RouteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerDTO.class);
			TableUtils.createTableIfNotExists(connectionSource, StopDTO.class);
			TableUtils.createTableIfNotExists(connectionSource, StopDataDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InvoiceDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InvoiceLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ProductDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPersonDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SafetyDTO.class);
            // Listed here so that a missing preferences table is created, even though the drop
            // helper never removes it.
            TableUtils.createTableIfNotExists(connectionSource, DevicePreferences.class);
            TableUtils.createTableIfNotExists(connectionSource, ConfigurationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConfigurationDetailDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, BusinessHoursDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ReasonCodeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransactionDTO.class);
			TableUtils.createTableIfNotExists(connectionSource, LogDb.class);
            TableUtils.createTableIfNotExists(connectionSource, ContainerTypeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransportItemDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactCategoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactResolutionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactCauseDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPhraseDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransactionTypeReasonDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DepartmentDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerFunctionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, EmblemTemplateDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FinishingMethodDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SizeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ProductSizeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProductDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerInventoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LockerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FlagDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GarmentIDDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StandardInventoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPersonFunctionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContainerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumptionPointDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryNoteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPointDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPickUpDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ReliefDriverDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatusDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WorkOrderDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WorkOrderLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UniqueIdConfigurationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InactiveWearerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SoilTicketLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerAccountabilityDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatementDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatementLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, OpenInvoiceDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ModificationGroupDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ModificationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerInventoryModDTO.class);

            TableUtils.createTableIfNotExists(connectionSource, GradeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdChngDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdDelFDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdInsPDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumpPointProdDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumpPointProdDelDTO.class);
            
            TableUtils.createTableIfNotExists(connectionSource, RSContractDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdChngDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdDelFDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdInsPDTO.class);			            
            
            TableUtils.createTableIfNotExists(connectionSource, RSCPerCustomerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FirstDeliverySchemeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryFrequencyDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdQMGLDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactFollowUpNoteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdComplDelFreqDTO.class);
            
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPointImageDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UISItemDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UISContentDTO.class);
			TableUtils.createTableIfNotExists(connectionSource, CustomerSBCHistoryDTO.class);
		} catch (SQLException ex) {
			RaLog.e(TAG, "Can't create database - createTablesIfNotExist", ex);
			throw new RuntimeException(ex);
		}
		catch (Exception e){
			RaLog.e(TAG, "Can't create database - createTablesIfNotExist", e);
		}

	}

   private List<String> getAllUpdgradeStatements(SQLiteDatabase db) {
	   String tableName;
	   Cursor cur;
	   List<String> statements = new ArrayList<>();

	   tableName = "ConsumptionPointDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // SQLite requires a non-NULL default when an added column is NOT NULL, hence DEFAULT 0 for
	   // the existing rows. SQLite would also reject this REFERENCES column's non-NULL default if
	   // foreign keys were being enforced. They are not enforced here, because onOpen runs only
	   // after onUpgrade has finished.
	   alterTableIfColumnDoesNotExist(statements, cur, "deliveryPointID", "alter table ConsumptionPointDTO add column `deliveryPointID` LONG not null DEFAULT 0 references DeliveryPointDTO(id) on delete cascade");

	   cur.close();
	   tableName = "ConsumpPointProdDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "maxCircInventory", "alter table ConsumpPointProdDTO add column 'maxCircInventory' INTEGER");

	   cur.close();
	   tableName = "ContactDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // Rows already in the table get NULL here, because no default is given and the column
	   // allows NULL.
	   alterTableIfColumnDoesNotExist(statements, cur, "messageViewed", "alter table ContactDTO add column `messageViewed` BOOLEAN");
	   alterTableIfColumnDoesNotExist(statements, cur, "active_YN", "alter table ContactDTO add column `active_YN` SMALLINT");
	   // LONG is not a SQLite storage type. The name gives the column NUMERIC affinity, so whole
	   // numbers are stored as integers.
	   alterTableIfColumnDoesNotExist(statements, cur, "followUpDate", "alter table ContactDTO add column 'followUpDate' LONG not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "blockDepartureOnStop", "alter table ContactDTO add column 'blockDepartureOnStop' SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "checkBeforeRouteStart", "alter table ContactDTO add column 'checkBeforeRouteStart' SMALLINT not null DEFAULT 0");

	   cur.close();
	   tableName = "ContactPersonDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "invoiceContactPersonYN", "alter table ContactPersonDTO add column `invoiceContactPersonYN` SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "CustomerDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // Several columns are checked against one open cursor. isFieldExist rewinds it for each
	   // check, so the order of these calls does not change which statements are queued. This
	   // table can gain up to eighteen columns in one upgrade.
	   alterTableIfColumnDoesNotExist(statements, cur, "tooManyWearersYN", "alter table CustomerDTO add column `tooManyWearersYN` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "daysSpecialGrade", "alter table CustomerDTO add column `daysSpecialGrade` INTEGER not null DEFAULT 0");
	   // The three grade columns reference GradeDTO and are added with DEFAULT 0, so every
	   // existing customer gets 0 in each of them.
	   alterTableIfColumnDoesNotExist(statements, cur, "firstDayGrade_id", "alter table CustomerDTO add column `firstDayGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)");
	   alterTableIfColumnDoesNotExist(statements, cur, "firstIssueGrade_id", "alter table CustomerDTO add column `firstIssueGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)");
	   alterTableIfColumnDoesNotExist(statements, cur, "nextIssueGrade_id", "alter table CustomerDTO add column `nextIssueGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)");
	   alterTableIfColumnDoesNotExist(statements, cur, "dateActive", "alter table CustomerDTO add column `dateActive` LONG not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "email", "alter table CustomerDTO add column `email` VARCHAR(300)");
	   alterTableIfColumnDoesNotExist(statements, cur, "minDeliveryFrequency", "alter table CustomerDTO add column `minDeliveryFrequency` INTEGER not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "sizeBillingGroup", "alter table CustomerDTO add column `sizeBillingGroup` SMALLINT not null DEFAULT 0");
	   // VARCHAR(7) gives the column TEXT affinity, and SQLite does not enforce the length.
	   alterTableIfColumnDoesNotExist(statements, cur, "garmentRouteDays", "alter table CustomerDTO add column `garmentRouteDays` VARCHAR(7)");
	   alterTableIfColumnDoesNotExist(statements, cur, "insuranceType", "alter table CustomerDTO add column `insuranceType` SMALLINT DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "linenDfltReturnSchedule", "alter table CustomerDTO add column `linenDfltReturnSchedule` INTEGER not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "garmentDfltReturnSchedule", "alter table CustomerDTO add column `garmentDfltReturnSchedule` INTEGER not null DEFAULT 0");	   
	   alterTableIfColumnDoesNotExist(statements, cur, "allowNonContractProducts", "alter table CustomerDTO add column `allowNonContractProducts` SMALLINT");
	   alterTableIfColumnDoesNotExist(statements, cur, "allowBillDamageNow", "alter table CustomerDTO add column 'allowBillDamageNow' SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "contractQMGroupId", "alter table CustomerDTO add column 'contractQMGroupId' LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "onSiteDeliveryScanAllowed", "alter table CustomerDTO add column 'onSiteDeliveryScanAllowed' SMALLINT not null DEFAULT 0");
       alterTableIfColumnDoesNotExist(statements, cur, "useLockerObligated", "alter table CustomerDTO add column 'useLockerObligated' SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "CustomerProductDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // This table gets the longest list of patched columns. The price columns are DOUBLE, which
	   // takes REAL affinity, and existing rows get NULL in them because no default is given.
	   alterTableIfColumnDoesNotExist(statements, cur, "customCode", "alter table CustomerProductDTO add column `customCode` VARCHAR(12)");
	   alterTableIfColumnDoesNotExist(statements, cur, "customDescription", "alter table CustomerProductDTO add column `customDescription` VARCHAR(30)");
	   alterTableIfColumnDoesNotExist(statements, cur, "confirmOnPDAYN", "alter table CustomerProductDTO add column `confirmOnPDAYN` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "straightEvenReturnYN", "alter table CustomerProductDTO add column `straightEvenReturnYN` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "enterPickUpQtyYN", "alter table CustomerProductDTO add column `enterPickUpQtyYN` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "rentPrice", "alter table CustomerProductDTO add column `rentPrice` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "washPrice", "alter table CustomerProductDTO add column `washPrice` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "salesPrice", "alter table CustomerProductDTO add column `salesPrice` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "replacementPrice", "alter table CustomerProductDTO add column `replacementPrice` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "sysReplPerc", "alter table CustomerProductDTO add column `sysReplPerc` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "minimumTurnAround", "alter table CustomerProductDTO add column `minimumTurnAround` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "sizeBillingGroup", "alter table CustomerProductDTO add column `sizeBillingGroup` SMALLINT");
	   alterTableIfColumnDoesNotExist(statements, cur, "billingScreenId", "alter table CustomerProductDTO add column `billingScreenId` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "deliveryScreenId", "alter table CustomerProductDTO add column `deliveryScreenId` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "mountedProduct", "alter table CustomerProductDTO add column `mountedProduct` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "returnSchedule", "alter table CustomerProductDTO add column `returnSchedule` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "merchandiseBuyoutCharge", "alter table CustomerProductDTO add column `merchandiseBuyoutCharge` SMALLINT");
	   alterTableIfColumnDoesNotExist(statements, cur, "shouldEnableIncreaseDecreaseBtn", "alter table CustomerProductDTO add column `shouldEnableIncreaseDecreaseBtn` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "damageInsurance", "alter table CustomerProductDTO add column 'damageInsurance' INTEGER not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "contractProductId", "alter table CustomerProductDTO add column 'contractProductId' LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "damageChargeTax", "alter table CustomerProductDTO add column 'damageChargeTax' SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossChargeTax", "alter table CustomerProductDTO add column 'lossChargeTax' SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossInsurance", "alter table CustomerProductDTO add column 'lossInsurance' INTEGER not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "productConvertedId", "alter table CustomerProductDTO add column 'productConvertedId' LONG not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "DeliveryNoteDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "deliveryIdCode", "alter table DeliveryNoteDTO add column `deliveryIdCode` VARCHAR(30)");
	   
	   cur.close();
	   tableName = "DepartmentDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // Existing departments get the text '1' as serviceDays, not NULL, because of the quoted
	   // default.
	   alterTableIfColumnDoesNotExist(statements, cur, "serviceDays", "alter table DepartmentDTO add column `serviceDays` VARCHAR(7) not null DEFAULT '1'");

	   cur.close();
	   tableName = "DevicePreferences";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // On the patch path these add preference columns to the existing table without touching the
	   // stored preference rows.
	   alterTableIfColumnDoesNotExist(statements, cur, "restWebService", "alter table DevicePreferences add column `restWebService` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "uhfTagReaderType", "alter table DevicePreferences add column `uhfTagReaderType` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "blueToothDeviceAddress", "alter table DevicePreferences add column `blueToothDeviceAddress` VARCHAR(20)");
	   alterTableIfColumnDoesNotExist(statements, cur, "antennaPower", "alter table DevicePreferences add column `antennaPower` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "soundNotification", "alter table DevicePreferences add column `soundNotification` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "scanMultiReadAllCust", "alter table DevicePreferences add column `scanMultiReadAllCust` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "multiread", "alter table DevicePreferences add column `multiread` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "secureConnection", "alter table DevicePreferences add column `secureConnection` BOOLEAN");
	   alterTableIfColumnDoesNotExist(statements, cur, "checkOnSiteSoilScan", "alter table DevicePreferences add column `checkOnSiteSoilScan` SMALLINT");
	   
	   cur.close();
	   tableName = "GarmentIDDTO";
	   cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "secondaryidCode", "alter table GarmentIDDTO add column `secondaryidCode` VARCHAR(30)");
	   alterTableIfColumnDoesNotExist(statements, cur, "returned", "alter table GarmentIDDTO add column `returned` VARCHAR(1)");
	   alterTableIfColumnDoesNotExist(statements, cur, "tobereturned", "alter table GarmentIDDTO add column `tobereturned` VARCHAR(1)");

	   cur.close();
	   tableName = "InactiveWearerDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "activeYN", "alter table InactiveWearerDTO add column `activeYN` SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "InvoiceDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "lossTaxPercentage", "alter table InvoiceDTO add column `lossTaxPercentage` DOUBLE not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "damageTaxPercentage", "alter table InvoiceDTO add column `damageTaxPercentage` DOUBLE not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "InvoiceLineDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "lossWeeksToGo", "alter table InvoiceLineDTO add column `lossWeeksToGo` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossSpecialCharge", "alter table InvoiceLineDTO add column `lossSpecialCharge` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "extWearerInventoryID", "alter table InvoiceLineDTO add column `extWearerInventoryID` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "wearerInventoryID", "alter table InvoiceLineDTO add column `wearerInventoryID` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "suppressStateTax", "alter table InvoiceLineDTO add column `suppressStateTax` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "invoiceLineSubtype", "alter table InvoiceLineDTO add column `invoiceLineSubtype` LONG not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "totalTax", "alter table InvoiceLineDTO add column `totalTax` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "taxPercentage", "alter table InvoiceLineDTO add column `taxPercentage` DOUBLE");
	   
	   cur.close();
	   tableName = "OpenInvoiceDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "invoiceYN", "alter table OpenInvoiceDTO add column `invoiceYN` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "overPayment", "alter table OpenInvoiceDTO add column `overPayment` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "miscellaneousTransaction", "alter table OpenInvoiceDTO add column `miscellaneousTransaction` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "deltocustomer_id", "alter table OpenInvoiceDTO add column `deltocustomer_id` LONG not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "ProductDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "productSortGroup", "alter table ProductDTO add column `productSortGroup` VARCHAR(1)");
	   
	   cur.close();
	   tableName = "ReasonCodeDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "firstIssueReason", "alter table ReasonCodeDTO add column `firstIssueReason` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "gainLostReason", "alter table ReasonCodeDTO add column `gainLostReason` VARCHAR(1)");
	   alterTableIfColumnDoesNotExist(statements, cur, "bypasscustomerinsurance", "alter table ReasonCodeDTO add column 'bypasscustomerinsurance' SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "RouteDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // Existing routes get 0 as originalDrivingDate, the same as every other column here added
	   // as LONG not null DEFAULT 0.
	   alterTableIfColumnDoesNotExist(statements, cur, "originalDrivingDate", "alter table RouteDTO add column `originalDrivingDate` LONG not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "routeCode", "alter table RouteDTO add column `routeCode` VARCHAR(2)");
	   alterTableIfColumnDoesNotExist(statements, cur, "paymentCollectionConf", "alter table RouteDTO add column `paymentCollectionConf` SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "RSContractProdDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "isUniquelyCoded", "alter table RSContractProdDTO add column `isUniquelyCoded` SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "StopDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "returnItemsVisited", "alter table StopDTO add column `returnItemsVisited` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossChargeTaxType", "alter table StopDTO add column `lossChargeTaxType` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "chargeForLoss", "alter table StopDTO add column `chargeForLoss` VARCHAR(1)");
	   alterTableIfColumnDoesNotExist(statements, cur, "soilCountBtnVisited", "alter table StopDTO add column `soilCountBtnVisited` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "fullPaymentOnDelivery", "alter table StopDTO add column `fullPaymentOnDelivery` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "confirmPODMsg", "alter table StopDTO add column `confirmPODMsg` SMALLINT");
	   alterTableIfColumnDoesNotExist(statements, cur, "routeStopCode", "alter table StopDTO add column `routeStopCode` VARCHAR(6)");
	   alterTableIfColumnDoesNotExist(statements, cur, "damageChargeTaxType", "alter table StopDTO add column 'damageChargeTaxType' INTEGER not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "nextCreditCardPayment", "alter table StopDTO add column 'nextCreditCardPayment' LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "blockUndeliverable", "alter table StopDTO add column `blockUndeliverable` SMALLINT not null DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "deliveryPointID", "alter table StopDTO add column `deliveryPointID` LONG");
	   
	   cur.close();
	   tableName = "SoilTicketLineDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "autoSoil", "alter table SoilTicketLineDTO add column 'autoSoil' SMALLINT not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "TransactionDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   // The numbered long and double columns are checked one by one. A table that already has
	   // long11 through long13 therefore gains only long14 to long16.
	   alterTableIfColumnDoesNotExist(statements, cur, "long11", "alter table TransactionDTO add column `long11` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "long12", "alter table TransactionDTO add column `long12` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "long13", "alter table TransactionDTO add column `long13` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "long14", "alter table TransactionDTO add column `long14` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "long15", "alter table TransactionDTO add column `long15` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "long16", "alter table TransactionDTO add column `long16` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "double11", "alter table TransactionDTO add column `double11` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double12", "alter table TransactionDTO add column `double12` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double13", "alter table TransactionDTO add column `double13` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double14", "alter table TransactionDTO add column `double14` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double15", "alter table TransactionDTO add column `double15` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double16", "alter table TransactionDTO add column `double16` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double17", "alter table TransactionDTO add column `double17` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double18", "alter table TransactionDTO add column `double18` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double19", "alter table TransactionDTO add column `double19` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "double20", "alter table TransactionDTO add column `double20` DOUBLE");	   
	   // These two columns reference other tables with on delete cascade. Once onOpen turns on
	   // foreign keys, deleting a ConsumpPointProdDTO or CustomerProductDTO row also deletes the
	   // transactions that point at it; a NULL value points at nothing.
	   alterTableIfColumnDoesNotExist(statements, cur, "consumpPointProdDto_id", "alter table TransactionDTO add column `consumpPointProdDto_id` LONG references ConsumpPointProdDTO(id) on delete cascade");
	   alterTableIfColumnDoesNotExist(statements, cur, "customerProduct_id", "alter table TransactionDTO add column `customerProduct_id` LONG references CustomerProductDTO(id) on delete cascade");
	   // BLOB keeps the bytes exactly as stored, and existing transactions get NULL.
	   alterTableIfColumnDoesNotExist(statements, cur, "image1", "alter table TransactionDTO add column `image1` BLOB");
	   
	   cur.close();
	   tableName = "TransactionTypeReasonDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "sequenceNumber", "alter table TransactionTypeReasonDTO add column 'sequenceNumber' LONG not null DEFAULT 0");
	   
	   cur.close();
	   tableName = "WearerFunctionDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "specialMinGrade_id", "alter table WearerFunctionDTO add column `specialMinGrade_id` LONG references GradeDTO(id)");
	   alterTableIfColumnDoesNotExist(statements, cur, "specialMaxGrade_id", "alter table WearerFunctionDTO add column `specialMaxGrade_id` LONG references GradeDTO(id)");
	   
	   cur.close();
	   tableName = "WearerInventoryDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	   alterTableIfColumnDoesNotExist(statements, cur, "qtyToBeReturned", "alter table WearerInventoryDTO add column `qtyToBeReturned` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "extLossChargeInvoiceLineID", "alter table WearerInventoryDTO add column `extLossChargeInvoiceLineID` LONG DEFAULT 0");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossChargeInvoiceLine_ID", "alter table WearerInventoryDTO add column `lossChargeInvoiceLine_ID` LONG");
	   alterTableIfColumnDoesNotExist(statements, cur, "nowReturned", "alter table WearerInventoryDTO add column `nowReturned` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "nowBilled", "alter table WearerInventoryDTO add column `nowBilled` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "replacementPrice", "alter table WearerInventoryDTO add column `replacementPrice` DOUBLE");
	   alterTableIfColumnDoesNotExist(statements, cur, "lossStatus", "alter table WearerInventoryDTO add column `lossStatus` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "originalLossStatus", "alter table WearerInventoryDTO add column `originalLossStatus` INTEGER");
	   alterTableIfColumnDoesNotExist(statements, cur, "specialGrade_id", "alter table WearerInventoryDTO add column `specialGrade_id` LONG references GradeDTO(id)");
	   alterTableIfColumnDoesNotExist(statements, cur, "suppressStateTaxLoss", "alter table WearerInventoryDTO add column `suppressStateTaxLoss` BOOLEAN not null DEFAULT 0");

	   cur.close();
	   tableName = "StatusDTO";
		cur = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		// Existing status rows receive 'WO' as statusType, which satisfies the new NOT NULL
		// constraint.
		alterTableIfColumnDoesNotExist(statements, cur, "statusType", "alter table StatusDTO add column `statusType` VARCHAR(2) not null DEFAULT 'WO'");
		cur.close();
	

       // An empty list means every checked column already exists, and onUpgrade then runs no
       // ALTER.
       return statements;
   }

   /**
    * Queues the given statement only when the cursor lacks the column. It runs no SQL and does not
    * close the cursor, which stays with the caller.
    */
   private void alterTableIfColumnDoesNotExist(
		   List<String> statements, Cursor cur, String fieldName, String alterStatement) {
	   if (!isFieldExist(cur, fieldName)) {
		   statements.add(alterStatement);
	   }
   }
   
   /**
    * Starts by rewinding with moveToFirst, which lets one cursor serve several checks in a row.
    */
   private boolean isFieldExist(Cursor cur, String fieldName) {
	   cur.moveToFirst();
       // With an empty cursor, such as for a table that does not exist, getString is called on an
       // invalid position and throws, because the loop body runs before moveToNext is checked.
       // SQLite column names ignore case, and so does this check.
       do {
           if(cur.getString(1).equalsIgnoreCase(fieldName)) {
               return true;
           }
       } while (cur.moveToNext());
       return false;
   }

	/**
	 * SQLiteOpenHelper calls this after onCreate or onUpgrade has finished, so foreign-key
	 * enforcement is not active while tables are created or altered.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite keeps foreign_keys per connection and off by default, so it is set again on each
		// open. Read-only connections skip it.
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	
	/**
	 * DaoManager picks the DAO class from RouteDTO's table configuration. Its generic return is
	 * cast to RouteDBManager at the assignment, so a mismatched class throws ClassCastException
	 * inside the try, which the catch logs before the method returns null.
	 */
	public RouteDBManager getRouteDbMgr(){
		if (routeDAO == null) {
			try {
				routeDAO = DaoManager.createDao(getConnectionSource(), RouteDTO.class);
				// With the object cache on, ORMLite returns the same instance for an id while that
				// instance stays cached, so a change made through one reference is seen by every
				// holder of it.
				routeDAO.setObjectCache(true);
			} catch (Exception e) {
				// A failure is logged with an empty message and leaves routeDAO null, so callers
				// must handle null and the next call tries again.
				RaLog.e(TAG, "", e);
			}
		}
		return routeDAO;
	}
	/**
	 * Built the same way over StopDTO. On older installs, newer columns such as routeStopCode and
	 * deliveryPointID come from the upgrade pass.
	 */
	public StopDBManager getStopDbMgr(){
		
		if (stopDAO == null) {
			try {
				stopDAO = DaoManager.createDao(getConnectionSource(), StopDTO.class);
				stopDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}		
		return stopDAO;
	}

	/**
	 * Returns the StopDataDTO DAO, creating it at most once per helper as long as creation
	 * succeeds.
	 */
	public StopDataDBManager getStopDataDbMgr(){

		if (stopDataDAO == null) {
			try {
				stopDataDAO = DaoManager.createDao(getConnectionSource(), StopDataDTO.class);
				stopDataDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return stopDataDAO;
	}
	
	/**
	 * InvoiceDTO DAO. On older installs lossTaxPercentage and damageTaxPercentage reach this table
	 * through the upgrade pass, with 0 for existing rows.
	 */
	public InvoiceDBManager getInvoiceDbMgr(){
		
		if (invoiceDAO == null) {
			try {
				invoiceDAO = DaoManager.createDao(getConnectionSource(), InvoiceDTO.class);
				invoiceDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}		
		return invoiceDAO;
	}
	
	/**
	 * InvoiceLineDTO DAO with caching on. The upgrade pass adds the two wearer inventory id
	 * columns as plain LONG with no REFERENCES clause, so foreign-key checks do not cover them.
	 */
	public InvoiceLineDBManager getInvoiceLineDbMgr(){
		
		if (invoiceLineDAO == null) {
			try {
				invoiceLineDAO = DaoManager.createDao(getConnectionSource(), InvoiceLineDTO.class);
				invoiceLineDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}		
		return invoiceLineDAO;
	}

	/**
	 * ProductDTO DAO. productSortGroup, which the upgrade pass adds as VARCHAR(1), is NULL on
	 * products stored before it existed.
	 */
	public ProductDBManager getProductDbMgr(){
		
		if (productDAO == null) {
			try {
				productDAO = DaoManager.createDao(getConnectionSource(), ProductDTO.class);
				productDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}		
		return productDAO;
	}

	/**
	 * ContactPersonDTO DAO. Existing rows get 0 for invoiceContactPersonYN when the upgrade adds
	 * that column.
	 */
	public ContactPersonDBManager getContactPersonDbMgr() {
		if (contactPersonDAO == null) {
			try {
				contactPersonDAO = DaoManager.createDao(getConnectionSource(), ContactPersonDTO.class);
				contactPersonDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactPersonDAO;
	}

	/**
	 * SafetyDTO DAO. The upgrade pass adds no columns to this table, so its schema changes reach
	 * installs only through the rebuild path or a fresh create.
	 */
	public SafetyDBManager getSafetyDbMgr() {
		if (safetyDAO == null) {
			try {
				safetyDAO = DaoManager.createDao(getConnectionSource(), SafetyDTO.class);
				safetyDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return safetyDAO;
		
	}

	/**
	 * MobileDeviceDataDTO DAO. The rebuild path drops and recreates this table, while
	 * deleteAllDataFromAllTables leaves its rows.
	 */
	public MobileDeviceDataDBManager getMobileDeviceDataDbManager() {
		if (mobileDeviceDataDAO == null) {
			try {
				mobileDeviceDataDAO = DaoManager.createDao(getConnectionSource(), MobileDeviceDataDTO.class);
				mobileDeviceDataDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return mobileDeviceDataDAO;
	}

	/**
	 * DAO over DevicePreferences, the one table the rebuild path keeps. Its new columns come from
	 * the patch path of the upgrade.
	 */
	public DevicePreferencesDBManager getDevicePreferencesDbManager() {
		if (devicePreferencesDAO == null) {
			try {
				devicePreferencesDAO = DaoManager.createDao(getConnectionSource(), DevicePreferences.class);
				devicePreferencesDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return devicePreferencesDAO;
	}

	/**
	 * ConfigurationDTO DAO. Configuration rows survive deleteAllDataFromAllTables but not the
	 * rebuild path, which drops the table.
	 */
	public ConfigurationDBManager getConfigurationDbManager() {
		if (configurationDAO == null) {
			try {
				configurationDAO = DaoManager.createDao(getConnectionSource(), ConfigurationDTO.class);
				configurationDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return configurationDAO;
	}

	/**
	 * Returns a plain Dao keyed by Long rather than a manager subclass, created and cached the
	 * same way as the others.
	 */
	public Dao<ConfigurationDetailDTO, Long> getConfigDetailDBManager() {
		if (configDetailDAO == null) {
			try {
				configDetailDAO = DaoManager.createDao(getConnectionSource(), ConfigurationDetailDTO.class);
				configDetailDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return configDetailDAO;
	}

	public BusinessHourDBManager getBusinessHourDbManager() {
		if (businessHourDAO == null) {
			try {
				businessHourDAO = DaoManager.createDao(getConnectionSource(), BusinessHoursDTO.class);
				businessHourDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return businessHourDAO;
	}

	/**
	 * Built over ReasonCodeDTO. On older installs the firstIssueReason, gainLostReason and
	 * bypasscustomerinsurance columns of that table come from the upgrade pass.
	 */
	public AdjustmentReasonDBManager getAdjustmentReasonDBManager() {

		if (adjustmentReasonDAO == null) {
			try {
				adjustmentReasonDAO = DaoManager.createDao(getConnectionSource(), ReasonCodeDTO.class);
				adjustmentReasonDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return adjustmentReasonDAO;
	}

	/**
	 * TransactionDTO DAO with caching on. Cascade deletes triggered through the
	 * ConsumpPointProdDTO and CustomerProductDTO references happen inside SQLite, not through this
	 * DAO, so its object cache is not told about them.
	 */
	public TransactionDBManager getTransactionDBManager() {

		if (transactionDAO == null) {
			try {
				transactionDAO = DaoManager.createDao(getConnectionSource(), TransactionDTO.class);
				transactionDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return transactionDAO;
	}

	/**
	 * LogDb DAO. Log rows are cleared by deleteAllDataFromAllTables and dropped by the rebuild
	 * path.
	 */
	public LogDbManager getLogDbManager(){
	    if(logDbDAO == null){
	        try {
                logDbDAO = DaoManager.createDao(getConnectionSource(),LogDb.class);
                logDbDAO.setObjectCache(true);
            }
            catch (Exception e){
	            RaLog.e(TAG,"",e);
            }
        }
        return logDbDAO;
    }

	public ContainerTypeDBManager getContainerTypeDBManager() {

		if (containerTypeDAO == null) {
			try {
				containerTypeDAO = DaoManager.createDao(getConnectionSource(), ContainerTypeDTO.class);
				containerTypeDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return containerTypeDAO;
	}

	/**
	 * ContainerDTO DAO. The rebuild path drops and recreates this table, while
	 * deleteAllDataFromAllTables does not list it.
	 */
	public ContainerDBManager getContainerDBManager() {

		if (containerDAO == null) {
			try {
				containerDAO = DaoManager.createDao(getConnectionSource(), ContainerDTO.class);
				containerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return containerDAO;
	}

	public TransportItemsDBManager getTransportItemsDBManager() {

		if (transportItemsDAO == null) {
			try {
				transportItemsDAO = DaoManager.createDao(getConnectionSource(), TransportItemDTO.class);
				transportItemsDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return transportItemsDAO;
	}

	/**
	 * ContactDTO DAO. The upgrade pass adds followUpDate, blockDepartureOnStop and
	 * checkBeforeRouteStart with 0 for existing rows, and messageViewed and active_YN as NULL.
	 */
	public ContactDBManager getContactDBManager() {
		if (contactDAO == null) {
			try {
				contactDAO = DaoManager.createDao(getConnectionSource(), ContactDTO.class);
				contactDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactDAO;
	}

	/**
	 * The category, resolution, cause and phrase DAOs below follow the same pattern over their own
	 * DTO tables. None of those tables is patched by the upgrade pass.
	 */
	public ContactCategoryDBManager getContactCategoryDBManager() {
		if (contactCategoryDAO == null) {
			try {
				contactCategoryDAO = DaoManager.createDao(getConnectionSource(), ContactCategoryDTO.class);
				contactCategoryDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactCategoryDAO;
	}

	public ContactResolutionDBManager getContactResolutionDBManager() {
		if (contactResolutionDAO == null) {
			try {
				contactResolutionDAO = DaoManager.createDao(getConnectionSource(), ContactResolutionDTO.class);
				contactResolutionDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactResolutionDAO;
	}

	public ContactCauseDBManager getContactCauseDBManager() {
		if (contactCauseDAO == null) {
			try {
				contactCauseDAO = DaoManager.createDao(getConnectionSource(), ContactCauseDTO.class);
				contactCauseDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactCauseDAO;
	}

	public ContactPhraseDBManager getContactPhraseDBManager() {
		if (contactPhraseDAO == null) {
			try {
				contactPhraseDAO = DaoManager.createDao(getConnectionSource(), ContactPhraseDTO.class);
				contactPhraseDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactPhraseDAO;
	}

	/**
	 * TransactionTypeReasonDTO DAO. sequenceNumber is added as LONG default 0, so every row stored
	 * before the upgrade reads the same value, 0.
	 */
	public TransactionTypeReasonDBManager getTransTypeReasonDBMgr() {
		if (transactionTypeReasonDAO == null) {
			try {
				transactionTypeReasonDAO = DaoManager.createDao(getConnectionSource(), TransactionTypeReasonDTO.class);
				transactionTypeReasonDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return transactionTypeReasonDAO;
	}
	
	public DepartmentDBManager getDepartmentDBMgr() {
		if (departmentDAO == null) {
			try {
				departmentDAO = DaoManager.createDao(getConnectionSource(), DepartmentDTO.class);
				departmentDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return departmentDAO;
	}

	/**
	 * WearerFunctionDTO DAO. The two special grade columns added by the upgrade reference GradeDTO
	 * and stay NULL on existing rows, and a NULL value never breaks a foreign key.
	 */
	public WearerFunctionDBManager getWearerFunctionDBMgr() {
		if (wearerFunctionDAO == null) {
			try {
				wearerFunctionDAO = DaoManager.createDao(getConnectionSource(), WearerFunctionDTO.class);
				wearerFunctionDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return wearerFunctionDAO;
	}

	public EmblemTemplateDBManager getEmblemTemplateDBMgr() {
		if (emblemTemplateDAO == null) {
			try {
				emblemTemplateDAO = DaoManager.createDao(getConnectionSource(), EmblemTemplateDTO.class);
				emblemTemplateDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return emblemTemplateDAO;
	}
	public FinishingMethodDBManager getFinishingMethodDBMgr() {
		if (finishingMethodDAO == null) {
			try {
				finishingMethodDAO = DaoManager.createDao(getConnectionSource(), FinishingMethodDTO.class);
				finishingMethodDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return finishingMethodDAO;
	}
	public FlagDBManager getFlagDBMgr() {
		if (flagsDAO == null) {
			try {
				flagsDAO = DaoManager.createDao(getConnectionSource(), FlagDTO.class);
				flagsDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return flagsDAO;
	}
	
	public SizeDBManager getSizeDBMgr() {
		if (sizeDAO == null) {
			try {
				sizeDAO = DaoManager.createDao(getConnectionSource(), SizeDTO.class);
				sizeDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return sizeDAO;
	}
	
	/**
	 * ProductSizeDTO DAO, cached on the helper and returned as null while its creation keeps
	 * failing.
	 */
	public ProductSizeDBManager getProductSizeDBMgr() {
		if (productSizeDAO == null) {
			try {
				productSizeDAO = DaoManager.createDao(getConnectionSource(), ProductSizeDTO.class);
				productSizeDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return productSizeDAO;
	}
	
	/**
	 * Caching is off here, so each query builds new CustomerProductDTO objects. A change to one
	 * copy is not seen through another until it is saved and read again.
	 */
	public CustomerProductDBManager getCustProdDBMgr() {
		if (custProdDAO == null) {
			try {
				custProdDAO = DaoManager.createDao(getConnectionSource(), CustomerProductDTO.class);
				custProdDAO.setObjectCache(false);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return custProdDAO;
	}
	
	/**
	 * WearerDTO DAO with caching on, unlike the wearer inventory DAO that follows.
	 */
	public WearerDBManager getWearerDBMgr() {
		if (wearerDAO == null) {
			try {
				wearerDAO = DaoManager.createDao(getConnectionSource(), WearerDTO.class);
				wearerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return wearerDAO;
	}
	
	/**
	 * Caching is off, as for the customer product DAO. The columns that the upgrade adds to this
	 * table, such as lossStatus and nowReturned, are NULL on existing rows unless a default is
	 * given.
	 */
	public WearerInventoryDBManager getWearerInventoryDBMgr() {
		if (wearerInventoryDAO == null) {
			try {
				wearerInventoryDAO = DaoManager.createDao(getConnectionSource(), WearerInventoryDTO.class);
				wearerInventoryDAO.setObjectCache(false);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return wearerInventoryDAO;
	}
	
	public LockerDBManager getLockerDBMgr() {
		if (lockerDAO == null) {
			try {
				lockerDAO = DaoManager.createDao(getConnectionSource(), LockerDTO.class);
				lockerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return lockerDAO;
	}

	/**
	 * GarmentIDDTO DAO. returned and tobereturned are added as one-character text columns with no
	 * default, so older rows read NULL.
	 */
	public GarmentIDDBManager getGarmentIDDBMgr() {
		if (garmentIDDAO == null) {
			try {
				garmentIDDAO = DaoManager.createDao(getConnectionSource(), GarmentIDDTO.class);
				garmentIDDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return garmentIDDAO;
	}

	public StandardInventoryDBManager getStandardInventoryDBMgr() {
		if (standardInventoryDAO == null) {
			try {
				standardInventoryDAO = DaoManager.createDao(getConnectionSource(), StandardInventoryDTO.class);
				standardInventoryDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return standardInventoryDAO;
	}
	
	public ContactPersonFunctionDBManager getContactPersonFunctionDBMgr() {
		if (contactPersonFunctionDAO == null) {
			try {
				contactPersonFunctionDAO = DaoManager.createDao(getConnectionSource(), ContactPersonFunctionDTO.class);
				contactPersonFunctionDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactPersonFunctionDAO;
	}

	/**
	 * Caching is off for GlobalDTO, so each read builds its objects from the table as it stands,
	 * not from an earlier cached instance.
	 */
	public GlobalDBManager getGlobalDbManager() {
		if (globalDAO == null) {
			try {
				globalDAO = DaoManager.createDao(getConnectionSource(), GlobalDTO.class);
				globalDAO.setObjectCache(false);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return globalDAO;
	}

	/**
	 * ConsumptionPointDTO DAO. Its deliveryPointID column, when added by the upgrade, cascades
	 * deletes from DeliveryPointDTO once foreign keys are on.
	 */
	public ConsumptionPointDBManager getConsumptionPointDBManager() {

		if (consumptionPointDAO == null) {
			try {
				consumptionPointDAO = DaoManager.createDao(getConnectionSource(), ConsumptionPointDTO.class);
				consumptionPointDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return consumptionPointDAO;
	}

	public DeliveryNoteDBManager getDeliveryNoteDBManager() {

		if (deliveryNoteDAO == null) {
			try {
				deliveryNoteDAO = DaoManager.createDao(getConnectionSource(), DeliveryNoteDTO.class);
				deliveryNoteDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return deliveryNoteDAO;
	}

	/**
	 * DeliveryPointDTO DAO. Deleting a delivery point here also removes the consumption points
	 * that reference it through the upgraded cascade column.
	 */
	public DeliveryPointDBManager getDeliveryPointDBManager() {

		if (deliveryPointDAO == null) {
			try {
				deliveryPointDAO = DaoManager.createDao(getConnectionSource(), DeliveryPointDTO.class);
				deliveryPointDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return deliveryPointDAO;
	}

	public DeliveryPickUpDBManager getDeliveryPickUpDBManager() {

		if (deliveryPickUpDAO == null) {
			try {
				deliveryPickUpDAO = DaoManager.createDao(getConnectionSource(), DeliveryPickUpDTO.class);
				deliveryPickUpDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return deliveryPickUpDAO;
	}

	public ReliefDriverDBManager getReliefDriverDBManager() {

		if (reliefDriverDAO == null) {
			try {
				reliefDriverDAO = DaoManager.createDao(getConnectionSource(), ReliefDriverDTO.class);
				reliefDriverDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return reliefDriverDAO;
	}

	/**
	 * StatusDTO DAO. statusType, added NOT NULL with default 'WO', is the last column the upgrade
	 * pass checks.
	 */
	public StatusDBManager getStatusDBManager() {

		if (statusDAO == null) {
			try {
				statusDAO = DaoManager.createDao(getConnectionSource(), StatusDTO.class);
				statusDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return statusDAO;
	}

	/**
	 * WorkOrderDTO DAO. Both the work order and work order line tables are dropped and recreated
	 * empty by dropAndCreateWearerRelatedTables.
	 */
	public WorkOrderDBManager getWorkOrderDBManager() {

		if (workOrderDAO == null) {
			try {
				workOrderDAO = DaoManager.createDao(getConnectionSource(), WorkOrderDTO.class);
				workOrderDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return workOrderDAO;
	}

	public WorkOrderLineDBManager getWorkOrderLineDBManager() {

		if (workOrderLineDAO == null) {
			try {
				workOrderLineDAO = DaoManager.createDao(getConnectionSource(), WorkOrderLineDTO.class);
				workOrderLineDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return workOrderLineDAO;
	}

	public UniqueIdConfigurationDBManager getUniqueIdConfigDBManager() {

		if (uniqueIdConfigDAO == null) {
			try {
				uniqueIdConfigDAO = DaoManager.createDao(getConnectionSource(), UniqueIdConfigurationDTO.class);
				uniqueIdConfigDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return uniqueIdConfigDAO;
	}

	/**
	 * InactiveWearerDTO DAO. Older rows get activeYN 0 from the upgrade pass, and the table is
	 * also rebuilt empty by dropAndCreateWearerRelatedTables.
	 */
	public InactiveWearerDBManager getInactiveWearerDBManager() {

		if (inactiveWearerDAO == null) {
			try {
				inactiveWearerDAO = DaoManager.createDao(getConnectionSource(), InactiveWearerDTO.class);
				inactiveWearerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return inactiveWearerDAO;
	}

	/**
	 * CustomerDTO DAO. On older installs this table gets up to eighteen columns from the upgrade
	 * pass.
	 */
	public CustomerDBManager getCustomerDBManager() {
	
		if (customerDAO == null) {
			try {
				customerDAO = DaoManager.createDao(getConnectionSource(), CustomerDTO.class);
				customerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return customerDAO;
	}
	
	/**
	 * SoilTicketLineDTO DAO. autoSoil reads 0 on lines stored before the upgrade added it.
	 */
	public SoilTicketLineDBManager getSoilTicketLineDBManager() {
	
		if (soilTicketLineDAO == null) {
			try {
				soilTicketLineDAO = DaoManager.createDao(getConnectionSource(), SoilTicketLineDTO.class);
				soilTicketLineDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return soilTicketLineDAO;
	}

	public WearerAccountabilityDBManager getWearerAccountabilityDBManager() {

		if (wearerAccountabilityDAO == null) {
			try {
				wearerAccountabilityDAO = DaoManager.createDao(getConnectionSource(), WearerAccountabilityDTO.class);
				wearerAccountabilityDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return wearerAccountabilityDAO;
	}

	public StatementDBManager getStatementDBManager() {

		if (statementDAO == null) {
			try {
				statementDAO = DaoManager.createDao(getConnectionSource(), StatementDTO.class);
				statementDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return statementDAO;
	}

	public StatementLineDBManager getStatementLineDBManager() {

		if (statementLineDAO == null) {
			try {
				statementLineDAO = DaoManager.createDao(getConnectionSource(), StatementLineDTO.class);
				statementLineDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return statementLineDAO;
	}

	/**
	 * Caching is off for OpenInvoiceDTO, so reads build their objects from the table each time.
	 */
	public OpenInvoiceDBManager getOpenInvoiceDBManager() {

		if (openInvoiceDAO == null) {
			try {
				openInvoiceDAO = DaoManager.createDao(getConnectionSource(), OpenInvoiceDTO.class);
				openInvoiceDAO.setObjectCache(false);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return openInvoiceDAO;
	}

	public ModificationGroupDBManager getModificationGroupDBManager() {

		if (modificationGroupDAO == null) {
			try {
				modificationGroupDAO = DaoManager.createDao(getConnectionSource(), ModificationGroupDTO.class);
				modificationGroupDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return modificationGroupDAO;
	}

	public ModificationDBManager getModificationDBManager() {

		if (modificationDAO == null) {
			try {
				modificationDAO = DaoManager.createDao(getConnectionSource(), ModificationDTO.class);
				modificationDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return modificationDAO;
	}

	/**
	 * WearerInventoryModDTO DAO. Its table is one of those that dropAndCreateWearerRelatedTables
	 * rebuilds.
	 */
	public WearerInventoryModDBManager getWearerInventoryModDBManager() {

		if (wearerInventoryModDAO == null) {
			try {
				wearerInventoryModDAO = DaoManager.createDao(getConnectionSource(), WearerInventoryModDTO.class);
				wearerInventoryModDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return wearerInventoryModDAO;
	}
	/**
	 * GradeDTO DAO. Upgraded columns in CustomerDTO, WearerFunctionDTO and WearerInventoryDTO
	 * reference this table with no ON DELETE action, so with foreign keys on, deleting a grade
	 * that a non-NULL column still points at fails.
	 */
	public GradeDBManager getGradeDBManager() {

		if (gradeDAO == null) {
			try {
				gradeDAO = DaoManager.createDao(getConnectionSource(), GradeDTO.class);
				gradeDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return gradeDAO;
	}
	
	/**
	 * Caching is off; this is the fifth and last DAO here built that way.
	 */
	public CustomerProdChngDBManager getCustomerProdChngDBManager() {

		if (customerProdChngDAO == null) {
			try {
				customerProdChngDAO = DaoManager.createDao(getConnectionSource(), CustomerProdChngDTO.class);
				customerProdChngDAO.setObjectCache(false);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return customerProdChngDAO;
	}
	
	public CustomerProdDelFDBManager getCustomerProdDelFDBManager() {

		if (customerProdDelFDAO == null) {
			try {
				customerProdDelFDAO = DaoManager.createDao(getConnectionSource(), CustomerProdDelFDTO.class);
				customerProdDelFDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return customerProdDelFDAO;
	}
	
	public CustomerProdInsPDBManager getCustomerProdInsPDBManager() {

		if (customerProdInsPDAO == null) {
			try {
				customerProdInsPDAO = DaoManager.createDao(getConnectionSource(), CustomerProdInsPDTO.class);
				customerProdInsPDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return customerProdInsPDAO;
	}
	
	/**
	 * ConsumpPointProdDTO DAO. maxCircInventory is added as a nullable INTEGER, and deleting a row
	 * here cascades to the transactions that reference it.
	 */
	public ConsumpPointProdDBManager getConsumpPointProdDBManager() {

		if (consumpPointProdDAO == null) {
			try {
				consumpPointProdDAO = DaoManager.createDao(getConnectionSource(), ConsumpPointProdDTO.class);
				consumpPointProdDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return consumpPointProdDAO;
	}
	
	public ConsumpPointProdDelDBManager getConsumpPointProdDelDBManager() {

		if (consumpPointProdDelDAO == null) {
			try {
				consumpPointProdDelDAO = DaoManager.createDao(getConnectionSource(), ConsumpPointProdDelDTO.class);
				consumpPointProdDelDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return consumpPointProdDelDAO;
	}
	
	public RSContractDBManager getContractDBManager() {
		if (contractDAO == null) {
			try {
				contractDAO = DaoManager.createDao(getConnectionSource(), RSContractDTO.class);
				contractDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contractDAO;
	}

	/**
	 * RSContractProdDTO DAO. isUniquelyCoded reads 0 for products stored before the upgrade added
	 * it.
	 */
	public RSContractProdDBManager getContractProdDBManager() {
		
		if (contractProdDAO == null) {
			try {
				contractProdDAO = DaoManager.createDao(getConnectionSource(), RSContractProdDTO.class);
				contractProdDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contractProdDAO;
	}
	
	public RSContractProdChngDBManager getContractProdChngDBManager() {
		
		if (contractProdChngDAO == null) {
			try {
				contractProdChngDAO = DaoManager.createDao(getConnectionSource(), RSContractProdChngDTO.class);
				contractProdChngDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contractProdChngDAO;
	}
	
	public RSContractProdDelFDBManager getContractProdDelFDBManager() {
		
		if (contractProdDelFDAO == null) {
			try {
				contractProdDelFDAO = DaoManager.createDao(getConnectionSource(), RSContractProdDelFDTO.class);
				contractProdDelFDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contractProdDelFDAO;
	}
	
	public RSContractProdInsPDBManager getContractProdInsPDBManager() {
		
		if (contractProdInsPDAO == null) {
			try {
				contractProdInsPDAO = DaoManager.createDao(getConnectionSource(), RSContractProdInsPDTO.class);
				contractProdInsPDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contractProdInsPDAO;
	}
	
	public RSCPerCustomerDBManager getRSCPerCustomerDBManager(){
		
		if (rscPerCustomerDAO == null) {
			try {
				rscPerCustomerDAO = DaoManager.createDao(getConnectionSource(), RSCPerCustomerDTO.class);
				rscPerCustomerDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return rscPerCustomerDAO;
	}
	
	public FirstDeliverySchemeDBManager getFirstDeliverySchemeDBManager(){
		
		if (firstDeliverySchemeDAO == null) {
			try {
				firstDeliverySchemeDAO = DaoManager.createDao(getConnectionSource(), FirstDeliverySchemeDTO.class);
				firstDeliverySchemeDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return firstDeliverySchemeDAO;
	}
	
	public DeliveryFrequencyDBManager getDeliveryFrequencyDBManager(){
		
		if (deliveryFrequencyDAO == null) {
			try {
				deliveryFrequencyDAO = DaoManager.createDao(getConnectionSource(), DeliveryFrequencyDTO.class);
				deliveryFrequencyDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return deliveryFrequencyDAO;
	}
	
	public RSContractProdQMGLDBManager getRSContractProdQmglDBManager(){
		
		if (rsContractProdQmglDAO == null) {
			try {
				rsContractProdQmglDAO = DaoManager.createDao(getConnectionSource(), RSContractProdQMGLDTO.class);
				rsContractProdQmglDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return rsContractProdQmglDAO;
	}
	
	public ContactFollowUpNoteDBManager getContactFollowUpNoteDBManager() {
		if (contactFollowUpNoteDAO == null) {
			try {
				contactFollowUpNoteDAO = DaoManager.createDao(getConnectionSource(), ContactFollowUpNoteDTO.class);
				contactFollowUpNoteDAO.setObjectCache(true);
			} catch (Exception e) {
				RaLog.e(TAG, "", e);
			}
		}
		return contactFollowUpNoteDAO;
	}	
	
	public RSContractProdComplDelFreqDBManager getRSContractProdComplDelFreqDBManager(){
		if(rsContractProdComplDelFreqDAO == null){
			try{
				rsContractProdComplDelFreqDAO = DaoManager.createDao(getConnectionSource(), RSContractProdComplDelFreqDTO.class);
				rsContractProdComplDelFreqDAO.setObjectCache(true);
			}catch(Exception e){
				RaLog.e(TAG, "", e);
			}
		}
		return rsContractProdComplDelFreqDAO;
	}
	
	/**
	 * Logs a failure with the exception alone, where most getters pass an empty message. Either
	 * way the field stays null.
	 */
	public DeliveryPointImageDBManager getDeliveryPointImageDBManager(){
		if(deliveryPointImageDAO == null){
			try{
				deliveryPointImageDAO = DaoManager.createDao(getConnectionSource(), DeliveryPointImageDTO.class);
				deliveryPointImageDAO.setObjectCache(true);
			}catch(Exception e){
				RaLog.e(TAG, e);
			}
		}
		return deliveryPointImageDAO;
	}
	
	public UISItemDBManager getUISItemDBManager(){
		if(uisItemDAO == null){
			try{
				uisItemDAO = DaoManager.createDao(getConnectionSource(), UISItemDTO.class);
				uisItemDAO.setObjectCache(true);
			}
			catch(Exception e){
				RaLog.e(TAG, "", e);
			}
		}
		return uisItemDAO;
	}
	
	public UISContentDBManager getUISContentDBManager(){
		if(uisContentDAO == null){
			try{
				uisContentDAO = DaoManager.createDao(getConnectionSource(), UISContentDTO.class);
				uisContentDAO.setObjectCache(true);
			}
			catch(Exception e){
				RaLog.e(TAG, "", e);
			}
		}
		return uisContentDAO;
	}

	/**
	 * Discards every row in the transaction, wearer inventory modification, wearer inventory, work
	 * order line, work order, wearer and inactive wearer tables by dropping and recreating them
	 * from the current DTO definitions, which also gives them any new columns. TransactionDTO is
	 * dropped first. A java.sql.SQLException is logged and stops the sequence, so tables after the
	 * failing step may be left dropped and not yet created. The method is package-private, so only
	 * classes in this package can call it.
	 */
	void dropAndCreateWearerRelatedTables(){
		try{
			// Passing true lets a drop go past SQL errors, so a table that is already missing does
			// not stop the sequence.
			TableUtils.dropTable(connectionSource, TransactionDTO.class, true);
			TableUtils.dropTable(connectionSource, WearerInventoryModDTO.class, true);
			TableUtils.dropTable(connectionSource, WearerInventoryDTO.class, true);
			TableUtils.dropTable(connectionSource, WorkOrderLineDTO.class, true);
			TableUtils.dropTable(connectionSource, WorkOrderDTO.class, true);
			TableUtils.dropTable(connectionSource, WearerDTO.class, true);
			TableUtils.dropTable(connectionSource, InactiveWearerDTO.class, true);
			
			// Plain createTable would fail on a table that still exists; each of these was dropped
			// just above.
			TableUtils.createTable(connectionSource, WearerDTO.class);
			TableUtils.createTable(connectionSource, WearerInventoryDTO.class);
			TableUtils.createTable(connectionSource, WearerInventoryModDTO.class);
			TableUtils.createTable(connectionSource, WorkOrderDTO.class);
			TableUtils.createTable(connectionSource, WorkOrderLineDTO.class);
			TableUtils.createTable(connectionSource, TransactionDTO.class);
			TableUtils.createTable(connectionSource, InactiveWearerDTO.class);
			
		}
		catch (java.sql.SQLException ex) {
			RaLog.e(TAG, ex);
		}
	}
	
	/**
	 * CustomerSBCHistoryDTO DAO. Like the delivery point image getter, it logs a failure with the
	 * exception alone and returns null until a later call succeeds.
	 */
	public CustomerSBCHistoryDBManager getCustomerSBCHistoryDBManager(){
		if(customerSBCHistoryDBManagerDAO == null){
			try{
				customerSBCHistoryDBManagerDAO = DaoManager.createDao(getConnectionSource(), CustomerSBCHistoryDTO.class);
				customerSBCHistoryDBManagerDAO.setObjectCache(true);
			}
			catch(Exception e){
				RaLog.e(TAG, e);
			}
		}
		return customerSBCHistoryDBManagerDAO;
	}

}
