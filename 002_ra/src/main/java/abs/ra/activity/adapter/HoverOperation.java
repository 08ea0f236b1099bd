/*
 * Reorders a list of stops while an item is dragged in a recycling list view. When the hovered
 * item reaches a new position, the view animates the move, the two stops trade places and stop
 * numbers, and the adapter redraws. The list given to the constructor is used directly, so any
 * other holder of it sees every change. The context argument is ignored.
 */
package abs.ra.activity.adapter;

import abs.ra.RaLog;
import abs.ra.activity.StopsAdapter;
import abs.ra.dao.StopDTO;
import abs.ra.util.Utils;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class HoverOperation {
    List<StopDTO> stopList;

    public HoverOperation(List<StopDTO> stopList, Context context) {
        this.stopList = stopList;
    }

    public List<StopDTO> getStopList() {
        return stopList;
    }

    public void hoverPosition(DynamicRecyclingView listView, long viewItemId, int initialPosition, int newPosition,
                              Rect initialRect, Rect newRect) {
        // A start position of -1 is treated as nothing to move.
        if (initialPosition == -1) {
            return;
        }
        if (initialPosition != newPosition) {
            listView.animatePositionMove(newPosition, initialPosition);
            swapElements(stopList, initialPosition, newPosition);
            // The cast requires the view's adapter to be a StopsAdapter; any other adapter throws
            // ClassCastException.
            StopsAdapter stopsRecyclingAdapter = (StopsAdapter) listView.getAdapter();
            stopsRecyclingAdapter.notifyDataSetChanged();
        }
    }

    public void swapElements(List<StopDTO> stopsList, int initialPosition, int finalPosition) {
        try {
            StopDTO initialStopDTO = stopsList.get(initialPosition);
            StopDTO finalStopDTO = stopsList.get(finalPosition);

            if (initialStopDTO.getStopmumber() == 0 || finalStopDTO.getStopmumber() == 0) {
                // a stop without a number can't be swapped
                return;
            }

            // Numbers are exchanged before the objects, so each position keeps its number but
            // holds the other stop. For example, A(3) at 0 and B(5) at 1 become B(3) at 0 and A(5)
            // at 1.
            int aux = finalStopDTO.getStopmumber();
            finalStopDTO.setStopnumber(initialStopDTO.getStopmumber());
            initialStopDTO.setStopnumber(aux);

            initialStopDTO.setChangedStopNr(true);
            finalStopDTO.setChangedStopNr(true);

            stopsList.set(initialPosition, finalStopDTO);
            stopsList.set(finalPosition, initialStopDTO);
        } catch (IndexOutOfBoundsException exception) {
            RaLog.e("", exception);
        }
    }

    /**
     * Only the first stop with a matching id is updated, and it is marked as a zero stop. If no id
     * matches, nothing changes.
     */
    public void setStopNumber(StopDTO stopDTO) {
        for (StopDTO dto : stopList) {
            if (dto.getId() == stopDTO.getId()) {
                dto.setStopnumber(stopDTO.getStopmumber());
                dto.setZeroStop(true);
                dto.setChangedStopNr(true);
                return;
            }
        }
    }

    public void orderStopsByNumber() {
        Utils.orderStopsByNumber(stopList);
    }

    /**
     * The numbers come out in the list's current order, including zeros.
     */
    public List<Integer> getStopsNumbers() {
        List<Integer> integerList = new ArrayList<>();
        for (StopDTO stopDTO : stopList) {
            integerList.add(stopDTO.getStopmumber());
        }
        return integerList;
    }
}
