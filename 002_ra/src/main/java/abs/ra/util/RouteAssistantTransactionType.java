/*
 * Defines the int codes that tag each kind of transaction, grouped by hundreds: 1xx route, 2xx
 * stop, 3xx inventory, 4xx delivery, 5xx contract, 6xx form and unique-item, 7xx invoice and
 * payment, 8xx service-item and garment scan. No two constants share a value, so a code alone
 * identifies its type. The blocks are not in numeric order and some ranges are split across the
 * class, so a new code must be checked against every block before it is picked.
 */
package abs.ra.util;

/**
 * Holds only static final int fields; each is a compile-time constant, so Java inlines its value
 * into calling classes and changing a number means recompiling those callers too.
 */
public class RouteAssistantTransactionType {

    // ---------------------------RouteTransactionType
    public final static int ROUTE_TRANSACTION_START_ROUTE = 100;
    /**
     * Route codes continue at 102 and 103 in the block at the end of the class.
     */
    public final static int ROUTE_TRANSACTION_END_ROUTE = 101;


    // ---------------------------StopTransactionType
    public final static int STOP_TRANSACTION_ARRIVE_AT_STOP = 200;
    /**
     * Stop codes 200 to 222 are spread over this block and the later blocks for POV, contact
     * person, delivery images, moves and on-site soil scan; 218 and 219 are unused.
     */
    public final static int STOP_TRANSACTION_DEPART_FROM_STOP = 201;

    // POV
    public final static int STOP_TRANSACTION_POV_SCAN = 206;
    public final static int STOP_TRANSACTION_SIGNATURE_CAPTURE = 207;
    /**
     * Jumps to 220; the values 208 to 217 are declared in later blocks.
     */
    public final static int STOP_TRANSACTION_CONSPOINT_POV_SCAN = 220;

    // ------------------Contact Person---------------------
    public final static int STOP_TRANSACTION_UPDATE_CONTACTPERSON = 215;
    public final static int STOP_TRANSACTION_REPLACE_CONTACTPERSON = 216;
    /**
     * Declared out of order: new is 214, below update 215 and replace 216.
     */
    public final static int STOP_TRANSACTION_NEW_CONTACTPERSON = 214;
    // ------------------Contact Person end---------------------

    // ---------------------Delivery POV images
    public final static int STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE = 221;
    /**
     * With 220 above, these make 220 to 222 the top of the stop range.
     */
    public final static int STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE = 222;

    // ---------------------------StopTransactionType End

    // ---------------------------InventoryTransactionType
    public final static int INVENTORY_TRANSACTION_ADD_WEARER = 300;
    public final static int INVENTORY_TRANSACTION_QUIT_WEARER = 301;
    public final static int INVENTORY_TRANSACTION_ADD_PRODUCT = 302;
    public final static int INVENTORY_TRANSACTION_QUIT_PRODUCT = 303;
    public final static int INVENTORY_TRANSACTION_STYLE_EXCHANGE = 304;
    public final static int INVENTORY_TRANSACTION_SIZE_EXCHANGE = 305;
    public final static int INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY = 306;
    public final static int INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY = 307;
    public final static int INVENTORY_TRANSACTION_DECREASE_INVENTORY = 308;
    public final static int INVENTORY_TRANSACTION_INCREASE_INVENTORY = 309;
    public final static int INVENTORY_TRANSACTION_ONE_TIME_ORDER = 310;
    public final static int INVENTORY_TRANSACTION_MODIFY_WEARER = 311;

    public final static int INVENTORY_TRANSACTION_REPLACE_WEARER_INVENTORY = 312;
    public final static int INVENTORY_TRANSACTION_LOSS_REPLACEMENT_WEARER_INVENTORY = 313;
    public final static int INVENTORY_TRANSACTION_MODIFY_WEARER_INVENTORY = 314;
    /**
     * Transfer stands apart at 350; the other inventory codes fill 300 to 314 without gaps.
     */
    public final static int INVENTORY_TRANSACTION_TRANSFER_WEARER = 350;

    // ---------------------------InventoryTransactionType End

    // ---------------------------TopUp Order Transaction

    public final static int SERVICEITEM_TOPUP_ORDER = 850;
    /**
     * Service-item codes run 850 to 856, above the garment scan codes 800 to 808 declared next.
     */
    public final static int SERVICEITEM_INSTALL = 851;
    public final static int SERVICEITEM_MODIFY = 852;
    public final static int SERVICEITEM_DELETE = 853;
    public final static int SERVICEITEM_CONFIRM_REMOVAL = 854;
    public final static int SERVICEITEM_SERVICE_SCAN = 855;
    public final static int SERVICEITEM_SERVICE_DELIVERY = 856;

    // ---------------------------TopUp Order Transaction End

    // ---------------------------ScanGarment Transaction
    public final static int SCAN_GARMENT_PLACE_FLAG = 800;
    public final static int SCAN_GARMENT_REPLACE = 801;
    public final static int SCAN_GARMENT_RAG = 802;
    public final static int SCAN_GARMENT_SOIL = 803;
    public final static int SCAN_GARMENT_RETURNED = 804;
    /**
     * 805 is not used; abuse takes 806.
     */
    public final static int SCAN_GARMENT_ABUSE = 806;
    public final static int SCAN_GARMENT_ABUSE_CHANGE_GRADE = 807;
    public final static int SCAN_GARMENT_DELIVERY = 808;
    // ---------------------------ScanGarmentTransactionType End

    // ---------------------------StopTransactionType
    // ------------------------------START----------------------------------------
    public final static int STOP_TRANSACTION_MOVE_STOP_PERMANENT = 203;
    /**
     * Undeliverable (202) is declared after move-permanent (203); the order here does not follow
     * the numbers.
     */
    public final static int STOP_TRANSACTION_UNDELIVERABLE_STOP = 202;
    public final static int STOP_TRANSACTION_ADD_NEW_CONTACT_MESSAGE = 204;
    public final static int STOP_TRANSACTION_UPDATE_EXISTING_CONTACT_MESSAGE = 205;
    public final static int STOP_TRANSACTION_CHANGE_GPS_COORDINATES = 209;
    public final static int STOP_TRANSACTION_RETURN_CONTAINER_SCAN = 213;
    public final static int STOP_TRANSACTION_MOVE_STOP_TEMPORARILY = 208;
    /**
     * Combined move is 217, next to the contact person codes rather than next to 203 and 208.
     */
    public final static int STOP_TRANSACTION_MOVE_STOP_COMBINED = 217;
    // ------------------------------END----------------------------------------

    // --------------------------On Site Soil Scan
    public final static int STOP_TRANSACTION_ONSITE_SOIL_SCAN = 210;
    /**
     * STOP_TRANSACTION_ONSITE_SOIL_SCAN (210) is a different code from
     * ONSITE_SOIL_SCAN_TRANSACTION (600) further down.
     */
    public final static int STOP_TRANSACTION_SOIL_COUNT = 211;
    public final static int STOP_TRANSACTION_UNLOAD_SCAN = 212;
    // --------------------------On Site Soil Scan End


    // ---------------------------InvoiceLineAdjustmentTransactionType ---------START

    public final static int INVOICE_LINE_TRANSACTION_MINUS_ADJUST = 701;
    /**
     * Adjustment codes 701 to 706 sit between the invoice codes 700 and 707 declared later, so all
     * of 700 to 707 is taken.
     */
    public final static int INVOICE_LINE_TRANSACTION_PLUS_ADJUST = 702;
    public final static int INVOICE_LINE_TRANSACTION_LOSS_ADJUST = 703;
    public final static int INVOICE_LINE_TRANSACTION_RETURNED_ADJUST =704;
    public final static int INVOICE_LINE_TRANSACTION_BILL_DAMAGE_ADJUST =705;
    public final static int INVOICE_LINE_TRANSACTION_REPLACE_LOSS_ADJUST = 706;

    // ---------------------------InvoiceLineAdjustmentTransactionType ---------END

    // ---------------------------DeliveryTransactionType ---------START

    public final static int DELIVERY_TRANSACTION_CHANGE_DELIVERED_QTY = 400;
    /**
     * The 4xx range holds only these four delivery codes, 400 to 403.
     */
    public final static int DELIVERY_TRANSACTION_PICK_UP_QTY_SER = 401;
    public final static int DELIVERY_TRANSACTION_SOIL_COUNT_PER_CONS_POINT = 402;
    public final static int DELIVERY_TRANSACTION_SOIL_COUNT_PER_SOIL_TICKET = 403;

    // ---------------------------DeliveryTransactionType ---------END

    // ---------------------------ContractTransactionType ---------START

    public final static int CONTRACT_TRANSACTION_ADD_PRODUCT_BILLING = 500;
    public final static int CONTRACT_TRANSACTION_QUIT_PRODUCT_BILLING = 501;
    /**
     * 502 and 503 are unused; the billing codes are 500, 501 and 504, the delivery codes 505 to
     * 507.
     */
    public final static int CONTRACT_TRANSACTION_MODIFY_PRODUCT_BILLING = 504;
    public final static int CONTRACT_TRANSACTION_ADD_PRODUCT_DELIVERY = 505;
    public final static int CONTRACT_TRANSACTION_QUIT_PRODUCT_DELIVERY = 506;
    public final static int CONTRACT_TRANSACTION_MODIFY_PRODUCT_DELIVERY = 507;

    // ---------------------------ContractTransactionType ---------END

    // ---------------------------InvoiceTransactionType ---------START

    public final static int INVOICE_TRANSACTION_SETTLE = 700;
    /**
     * Full credit takes 707, right after the adjustment codes 701 to 706.
     */
    public final static int INVOICE_TRANSACTION_FULL_CREDIT = 707;

    //region PaymentTransactionType
    public final static int INVOICE_TRANSACTION_EMAIL_STATEMENT = 750;
    /**
     * Payment-related codes use 750 to 752 inside the 7xx invoice range.
     */
    public final static int INVOICE_TRANSACTION_EMAIL_INVOICE = 751;
    public final static int INVOICE_TRANSACTION_APPLY_PAYMENT = 752;
    //endregion

    // ---------------------------InvoiceTransactionType ---------END


    // ------------------FormStopTransactionType
    // ------------------------------START----------------------------------------
    public final static int ONSITE_SOIL_SCAN_TRANSACTION = 600;

    // ------------------------------END----------------------------------------

    // ------------------UniqueItemTransactionType
    // ------------------------------START----------------------------------------
    public final static int FLAG_UNIQUE_ITEM_TRANSACTION = 601;


    // ------------------------------END----------------------------------------

    // ------------------UniqueItemTransactionType
    // ------------------------------START----------------------------------------
    public final static int MARK_FOR_REPLACEMENT_TRANSACTION = 602;


    // ------------------------------END----------------------------------------

    // ------------------RouteTransactionType
    // ------------------------------START----------------------------------------
    public final static int ROUTE_TRANSACTION_SAFETY_CHECK = 102;
    /**
     * Route codes 102 and 103 follow 100 and 101 at the top; the 1xx group is split across the
     * class.
     */
    public final static int ROUTE_TRANSACTION_REMARKS = 103;
    // ------------------------------END----------------------------------------
}
