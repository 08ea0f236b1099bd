package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.time.LocalDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GradeDBManager extends RaBaseDaoImpl<GradeDTO, Long> {

    private static final String TAG = GradeDBManager.class.getName();

    // Constructor
    public GradeDBManager(ConnectionSource connectionSource, Class<GradeDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GradeDBManager(Class<GradeDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Marks every grade inactive, presumably so that a later import can reactivate the ones it
     * keeps.
     */
    public void inactivateAllRecords() {
        try {
            this.updateRaw("update GradeDTO set activeYN = ?",
                    new String[] {"0"});
        } catch (Exception e) {
            // Errors are logged under the ContactPersonDBManager tag, not this class's tag.
            RaLog.e(ContactPersonDBManager.class.getName(), "",
                    e);
        }
    }

    /**
     * 1. While the customer is within its special grade period (date active plus days special grade), use the first day grade.
     * 2. Otherwise compare the first issue grade (for a first issue reason), the wearer function special min grade and the
     * wearer inventory special grade. Choose the one with the lowest priority value.
     * 3. If no grade was found, use the next issue grade.
     * 4. If the resulting grade has a lower priority value than the wearer function special max grade then use the special max grade instead.
     * This will be the final default grade.
     *
     * @return the default grade.
     */
    public GradeDTO determineDefaultGrade(CustomerDTO customerDTO, ReasonCodeDTO reasonCodeDTO, WearerFunctionDTO wearerFunctionDTO, WearerInventoryDTO wearerInventoryDTO) {
        //1
        LocalDate localDate1 = LocalDate.now();
        // Example: active date 1 March with 10 special days gives 11 March; today up to and
        // including that date counts as inside the period.
        LocalDate localDate2 = ABSDateUtils.fromLongToLocalDate(customerDTO.getDateActive()).plusDays(customerDTO.getDaysSpecialGrade());

        GradeDTO default1Grade = null, default2Grade = null, default3Grade = null, default4Grade = null, default5Grade = null, finalGrade = null;

        int n = localDate1.compareTo(localDate2);
        // A customer without a first day grade still falls through to step 2.
        if (n <= 0) {
            default1Grade = customerDTO.getFirstDayGrade();
        }

        //2
        if (default1Grade == null) {
            if (reasonCodeDTO != null && reasonCodeDTO.isFirstIssueReason()) {
                default2Grade = customerDTO.getFirstIssueGrade();
            }

            if (wearerFunctionDTO != null) {
                default3Grade = wearerFunctionDTO.getSpecialMinGrade();
            }

            if (default3Grade != null) {
                // The lower priority value wins, and on a tie the grade already chosen is kept.
                if (default2Grade == null || default2Grade.getPriority() > default3Grade.getPriority()) {
                    default2Grade = default3Grade;
                }
            }

            if (wearerInventoryDTO != null) {
                default4Grade = wearerInventoryDTO.getSpecialGrade();
            }

            if (default4Grade != null) {
                if (default2Grade == null || default2Grade.getPriority() > default4Grade.getPriority()) {
                    default2Grade = default4Grade;
                }
            }
        }

        //3
        if (default1Grade == null && default2Grade == null) {
            // The next issue grade is used only when steps 1 and 2 both give nothing, and it may
            // itself be null.
            default2Grade = customerDTO.getNextIssueGrade();
        }

        if (default1Grade != null) {
            finalGrade = default1Grade;
        } else {
            finalGrade = default2Grade;
        }

        //4
        if (wearerFunctionDTO != null) {
            default5Grade = wearerFunctionDTO.getSpecialMaxGrade();
        }

        // Example: a final priority of 1 against a max grade priority of 3 gives the max grade, so
        // the max is a floor on the priority value.
        if (finalGrade != null && default5Grade != null) {
            if (finalGrade.getPriority() < wearerFunctionDTO.getSpecialMaxGrade().getPriority()) {
                finalGrade = wearerFunctionDTO.getSpecialMaxGrade();
            }
        }

        return finalGrade;
    }

    public List<GradeDTO> getAllGradesOrderByPriority() {
        List<GradeDTO> gradeDTOList = new ArrayList<>();
        try {
            // Uses the shared manager from DatabaseHelper rather than this instance; returns an
            // empty list on failure, logging only the message.
            QueryBuilder<GradeDTO, Long> queryBuilder = DatabaseHelper.getInstance().getGradeDBManager().queryBuilder();
            queryBuilder.orderBy("priority", true);
            gradeDTOList = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG, e.getMessage());
        }
        return gradeDTOList;
    }

}
