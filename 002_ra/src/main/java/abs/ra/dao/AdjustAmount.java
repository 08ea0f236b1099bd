package abs.ra.dao;

/**
 * Result of adjusting one special charge line: the adjustment, the adjustment already made by
 * the previous special charges and the amount the charge is computed over.
 */
public class AdjustAmount {

    private double adjAmount;
    private double prevAdjAmount;
    private double overAmount;

    public double getAdjAmount() {
        return adjAmount;
    }

    public void setAdjAmount(double adjAmount) {
        this.adjAmount = adjAmount;
    }

    public double getPrevAdjAmount() {
        return prevAdjAmount;
    }

    public void setPrevAdjAmount(double prevAdjAmount) {
        this.prevAdjAmount = prevAdjAmount;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }
}
