/*
 * Carries three meteor-catch values read from JSON: whether one was caught before, how many were
 * caught today, and whether the daily limit is exceeded.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class MeteorData extends ApiModel {

    @SerializedName("has_catched_before")
    private boolean catchedBefore;

    /**
     * An int read from catched_today; it reads 0 until set.
     */
    @SerializedName("catched_today")
    private int catchedToday;

    @SerializedName("daily_meteor_limit_exceeded")
    private boolean dailyLimitExceeded;

    public int getCatchedToday() {
        return catchedToday;
    }

    public boolean isCatchedBefore() {
        return catchedBefore;
    }

    public boolean isDailyLimitExceeded() {
        return dailyLimitExceeded;
    }

    public void setCatchedBefore(boolean catchedBefore) {
        this.catchedBefore = catchedBefore;
    }

    public void setCatchedToday(int catchedToday) {
        this.catchedToday = catchedToday;
    }

    public void setDailyLimitExceeded(boolean dailyLimitExceeded) {
        this.dailyLimitExceeded = dailyLimitExceeded;
    }

}
