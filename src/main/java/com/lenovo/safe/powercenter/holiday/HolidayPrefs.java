package com.lenovo.safe.powercenter.holiday;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holiday image metadata in the private "holidayPrefs" file. Every value is a string, and a getter
 * returns "" when its key is absent.
 */
public final class HolidayPrefs {
    private Context context = null;
    private SharedPreferences prefs = null;

    public HolidayPrefs(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("holidayPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Gets the holiday id
     *
     * @return id
     */
    public final String getId() {
        return prefs.getString("holiday_img_id", "");
    }

    /**
     * Gets the holiday image url
     *
     * @return value
     */
    public final String getImageUrl() {
        return prefs.getString("holiday_img_imageurl", "");
    }

    /**
     * Gets the holiday show start time
     *
     * @return starttime
     */
    public final String getStartTime() {
        return prefs.getString("holiday_img_starttime", "");
    }

    /**
     * Gets the holiday show end time
     *
     * @return endtime
     */
    public final String getEndTime() {
        return prefs.getString("holiday_img_endtime", "");
    }

    /**
     * Gets the holiday version
     *
     * @return version
     */
    public final String getVersion() {
        return prefs.getString("holiday_img_version", "");
    }

    /**
     * Clear the holiday preference value
     */
    public final void clear() {
        // Removes only the five holiday_img_* keys, in one commit.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("holiday_img_id");
        editor.remove("holiday_img_imageurl");
        editor.remove("holiday_img_starttime");
        editor.remove("holiday_img_endtime");
        editor.remove("holiday_img_version");
        editor.commit();
    }

    /**
     * Sets the holiday end time
     *
     * @param endTime end time value
     */
    public final void setEndTime(String endTime) {
        // Each setter commits on its own, so a run of setters is not atomic. Fields written before
        // a failed commit stay saved.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("holiday_img_endtime", endTime);
        editor.commit();
    }

    /**
     * Sets the holiday id
     *
     * @param id id value
     */
    public final void setId(String id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("holiday_img_id", id);
        editor.commit();
    }

    /**
     * Sets the holiday start time
     *
     * @param startTime holiday show start time
     */
    public final void setStartTime(String startTime) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("holiday_img_starttime", startTime);
        editor.commit();
    }

    /**
     * Sets the holiday image url
     *
     * @param url image url value
     */
    public final void setImageUrl(String url) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("holiday_img_imageurl", url);
        editor.commit();
    }

    /**
     * Sets the holiday version
     *
     * @param version version value
     */
    public final void setVersion(String version) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("holiday_img_version", version);
        editor.commit();
    }
}
