/*
 * Reads and reconciles the delivery point image table using ORMLite builders and raw SQL.
 * processSyncedImages applies a list received from sync in two passes. The first pass inserts,
 * renumbers or edits rows one image at a time. The second pass deletes local rows whose ids the
 * list lacks, taking its candidates from getCurrentDeliveryPointImageIDsForSync, which leaves out
 * ids of -1 so such rows are never pruned.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeliveryPointImageDBManager extends
		RaBaseDaoImpl<DeliveryPointImageDTO, Long> {

	public static final String TAG = DeliveryPointImageDBManager.class
			.getName();

	public DeliveryPointImageDBManager(Class<DeliveryPointImageDTO> class1)
			throws SQLException {
		super(class1);
	}

	public DeliveryPointImageDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, DeliveryPointImageDTO.class);
	}

	/**
	 * Returns the images of one delivery point, or an empty list if the query fails; errors are
	 * logged, not thrown.
	 */
	public List<DeliveryPointImageDTO> getDeliveryPointImageList(
			long deliveryPointId) {
		List<DeliveryPointImageDTO> result = new ArrayList<DeliveryPointImageDTO>();
		try {
			QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = this
					.queryBuilder();
			queryBuilder.where().eq("deliveryPoint_id", deliveryPointId);
			// Rows whose id is -1 sort as 999999, after ordinary ids: ids 5, -1, 3 come back as 3,
			// 5, -1, with ties broken by delivery point id.
			queryBuilder
					.orderByRaw("case when DELIVERYPOINTIMAGE_ID = -1 then 999999\n"
							+ "                            else\n"
							+ "                             DELIVERYPOINTIMAGE_ID\n"
							+ "                          end asc,\n"
							+ "                          DELIVERYPOINT_ID asc");
			result = queryBuilder.query();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return result;
	}

	/**
	 * Only the text before the first dot is used as a LIKE prefix, so "photo.jpg" becomes "photo%"
	 * and also matches "photo2.png"; any exception, including one from a null name, gives false.
	 */
	public boolean existsAnImageWithSameName(String imageName) {
		try {
			String[] imageNameTokens = imageName.split("\\.");
			QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = this
					.queryBuilder();
			Where<DeliveryPointImageDTO, Long> where = queryBuilder.where();
			where.like("deliveryPointImageName", imageNameTokens[0] + "%");
			PreparedQuery<DeliveryPointImageDTO> preparedQuery = queryBuilder
					.prepare();
			return this.query(preparedQuery).isEmpty() == false;
		} catch (Exception e) {
			RaLog.e(TAG, e);
			return false;
		}
	}

	/**
	 * Lists image ids other than -1 from every delivery point when originalRouteId is zero or
	 * negative, otherwise only those linked to that route through delivery point, customer, stop
	 * and route rows.
	 */
	public List<Long> getCurrentDeliveryPointImageIDsForSync(
			long originalRouteId) {
		List<Long> deliveryPointImageIds = new ArrayList<Long>();
		try {
			String qry = "SELECT deliveryPointImage_id\n"
					+ "  FROM DeliveryPointImageDTO\n"
					+ " WHERE deliveryPointImage_id <> -1;";
			if (originalRouteId > 0) {
				qry = "SELECT dpi.deliveryPointImage_id\n"
						+ "  FROM DeliveryPointImageDTO dpi,\n"
						+ "       DeliveryPointDTO dp,\n"
						+ "       CustomerDTO c,\n"
						+ "       StopDTO s,\n"
						+ "       RouteDTO r\n"
						+ " WHERE dpi.deliveryPoint_id = dp.id AND \n"
						+ "       dp.customer_id = c.id AND \n"
						+ "       c.id = s.customerID AND \n"
						+ "       s.routeDto_id = r.id AND \n"
						+ "       r.originalRouteID = ? AND \n"
						+ "       dpi.deliveryPointImage_id <> -1\n";
			}
			GenericRawResults<String[]> results = null;
			if (originalRouteId > 0) {
				results = queryRaw(qry,
						new String[] { String.valueOf(originalRouteId) });
			} else {
				results = queryRaw(qry, new String[] {});
			}

			List<String[]> mappedResults = results.getResults();
			for (String[] row : mappedResults) {
				// Raw results arrive as strings, so each id is parsed back to long; if something
				// fails, the ids gathered so far are returned.
				deliveryPointImageIds.add(Long.parseLong(row[0]));
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return deliveryPointImageIds;
	}

	public void processSyncedImages(List<DeliveryPointImageDTO> images,
			long originalRouteId) {
		MobileDeviceDataDTO deviceData = RouteAssistantApp
				.getMobileDeviceData();
		try {
			for (DeliveryPointImageDTO image : images) {
				// An incoming image that carries bytes becomes a new row, stamped with this
				// device's data.
				if (image.getImage() != null && image.getImage().length > 0) {
					// insert
					image.setMobileDeviceData(deviceData);
					this.create(image);
				} else {
					// update
					if (image.getDeliveryPoint().getDeliveryPointID() > 0) {
						QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = queryBuilder();
						Where<DeliveryPointImageDTO, Long> where = queryBuilder
								.where();
						where.eq("deliveryPoint_id",
								image.getDeliveryPoint().getDeliveryPointID());
						where.and();
						where.eq("deliveryPointImageName",
								image.getImageName());
						PreparedQuery<DeliveryPointImageDTO> preparedQuery = queryBuilder
								.prepare();
						// Matched on delivery point and image name, then given the id from the
						// server; if no row matches, the image is skipped.
						DeliveryPointImageDTO currentImage = this
								.queryForFirst(preparedQuery);
						if (currentImage != null) {
							currentImage.setDeliveryPointImageId(image
									.getDeliveryPointImageId());
							this.update(currentImage);
						}
					} else {
						// With no positive delivery point id, the row is found by image id and
						// only its description can change.
						QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = queryBuilder();
						Where<DeliveryPointImageDTO, Long> where = queryBuilder
								.where();
						where.eq("deliveryPointImage_id",
								image.getDeliveryPointImageId());
						PreparedQuery<DeliveryPointImageDTO> preparedQuery = queryBuilder
								.prepare();
						DeliveryPointImageDTO currentImage = this
								.queryForFirst(preparedQuery);
						// Null-aware comparison: the update runs only when the descriptions
						// differ, where null against a value counts as different and two nulls as
						// equal.
						if (currentImage != null
								&& (currentImage.getDescription() == null ? image
										.getDescription() != null
										: !currentImage.getDescription().equals(
												image.getDescription()))) {
							currentImage
									.setDescription(image.getDescription());
							this.update(currentImage);
						}
					}
				}
			}

			// Pruning runs after the loop so rows that just took the server id are already stored
			// under it and pass the check below.
			List<Long> currentDeliveryPointImageIds = getCurrentDeliveryPointImageIDsForSync(originalRouteId);
			for (Long imageId : currentDeliveryPointImageIds) {
				boolean imageExists = false;
				for (DeliveryPointImageDTO image : images) {
					if (imageId.longValue() == image.getDeliveryPointImageId()) {
						imageExists = true;
						break;
					}
				}

				// A local id absent from the incoming list is deleted; with originalRouteId > 0
				// only that route's image ids are candidates, so other routes' images stay.
				if (!imageExists) {
					DeleteBuilder<DeliveryPointImageDTO, Long> deleteBuilder = deleteBuilder();
					deleteBuilder.where().eq("deliveryPointImage_id", imageId);
					deleteBuilder.delete();
				}
			}
		} catch (Exception e) {
			// One failing insert, update or delete stops the rest of the pass, pruning included,
			// and is only logged.
			RaLog.e(TAG, "", e);
		}
	}
}
