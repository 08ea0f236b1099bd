/*
 * Reads work order lines, and answers whether a wearer still has unfilled quantity on open work
 * orders for one product, size and finishing method. Both methods run raw SQL through queryRaw.
 * Each line's product and size are then loaded through DatabaseHelper's product and size managers.
 * Failures are logged and turned into an empty or partial list, or false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WorkOrderLineDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderLineDBManager extends RaBaseDaoImpl<WorkOrderLineDTO, Long> {

	private static String TAG = WorkOrderLineDBManager.class.getName();

	public WorkOrderLineDBManager(Class<WorkOrderLineDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public WorkOrderLineDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, WorkOrderLineDTO.class);
	}

	/**
	 * Returns one DTO per line of the given work order, with product and size fetched by id for
	 * each row and quantities parsed from text; a null quantity column makes the parse fail and
	 * ends the list early.
	 */
	public List<WorkOrderLineDTO> getWorkOrderLines(long workOrderId) {
		List<WorkOrderLineDTO> workOrderLineDTOList = new ArrayList<>();

		try {
			String sql = "select wol.id,\n" +
					"       p.id,\n" +
					"       s.id,\n" +
					"       wol.qtyOrdered,\n" +
					"       wol.qtyFilled\n" +
					" from WorkOrderLineDTO wol, WorkOrderDTO wo, ProductDTO p, SizeDTO s\n" +
					" where wol.workOrder_id = wo.id \n" +
					" and wol.product_id = p.id\n" +
					" and wol.size_id = s.id\n" +
					" and wo.id = ? ";

			GenericRawResults<String[]> rawResults =
					queryRaw(sql, String.valueOf(workOrderId));

			for (String[] row : rawResults.getResults()) {
				WorkOrderLineDTO workOrderLineDTO = new WorkOrderLineDTO();
				workOrderLineDTO.setId(Long.parseLong(row[0]));
				workOrderLineDTO.setProduct(DatabaseHelper.getInstance().getProductDbMgr().queryForId(Long.parseLong(row[1])));
				workOrderLineDTO.setSize(DatabaseHelper.getInstance().getSizeDBMgr().queryForId(Long.parseLong(row[2])));
				workOrderLineDTO.setQtyOrdered(Long.parseLong(row[3]));
				workOrderLineDTO.setQtyFilled(Long.parseLong(row[4]));

				workOrderLineDTOList.add(workOrderLineDTO);

			}
		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}

		return workOrderLineDTOList;
	}

	/**
	 * @param  wearerId   ID for WearerDTO
	 * @param  productId  ID for ProductDTO
	 * @param  sizeId     ID for SizeDTO
	 * @param  fmId       ID for FinishingMethodDTO
	 * @return     	      <code>true</code> if it has outstanding work orders for the given wearer, product,
	 * size and finishing method. <code>false</code> otherwise.
	 */
	public boolean hasOutstandingWorkOrders(long wearerId,
																 long productId,
																 long sizeId,
																 long fmId) {
		try {
			// A line counts as outstanding only when the ordered quantity exceeds filled plus
			// cancelled: ordered 5, filled 3 and cancelled 1 gives 5 > 4, which is true, while
			// cancelled 2 gives 5 > 5, which is false. A NULL in any of the three columns makes
			// the comparison unknown, so that line is not counted.
			String sql =
					"select 1 " +
							" from WORKORDERLINEDTO wol " +
							" join WORKORDERDTO wo on wo.ID = wol.WORKORDER_ID " +
							" join STATUSDTO s on s.ID = wo.STATUSDTO_ID and s.STATUSTYPE = ? " +
							"where wo.WEARER_ID = ? " +
							"  and wol.PRODUCT_ID = ? " +
							"  and wol.SIZE_ID = ? " +
							"  and wol.FINISHINGMETHOD_ID = ? " +
							"  and (s.STATUSCODE <> ? and s.STATUSCODE <> ?) " +
							"  and wol.QTYORDERED > (wol.QTYFILLED + wol.QTYCANCELLED)";

			// Parameters bind in placeholder order: status type "WO", then wearer, product, size
			// and finishing method, then the two excluded status codes 40 and 30.
			GenericRawResults<String[]> rawResults =
					queryRaw(sql,
							"WO",
							String.valueOf(wearerId),
							String.valueOf(productId),
							String.valueOf(sizeId),
							String.valueOf(fmId),
							"40",
							"30");

			List<String[]> results = rawResults.getResults();
			// Any returned row means at least one outstanding line; the null check covers a
			// missing result list.
			return results != null && !results.isEmpty();

		} catch (Exception e) {
			RaLog.e(TAG, e);
			// A query failure is reported as no outstanding work orders.
			return false;
		}
	}
}
