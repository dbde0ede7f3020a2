/*
 * Keeps a holiday image and its details in step with a server. sync sends the stored id and
 * version in a type-0 HolidayHttpTask. onTaskResult then either gets 304 and downloads the image
 * only if the file is missing and the stored holiday has not ended, or gets a map of new fields.
 * For a map it wipes the stored data when the server marks the current id expired, saves each
 * field it receives in HolidayPrefs, and downloads the image if a URL is stored. A type-1 task
 * delivers the image stream, which a new thread copies into holiday_img.jpg in the app's files
 * directory, the same file that the expiry and validity checks look at.
 */
package com.lenovo.safe.powercenter.holiday;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class HolidayImgSyncProxy implements HolidayHttpTask.HolidayTaskListener {
    private final String TAG = "SyncHolidayImgProxy";
    Context context = null;
    private HolidayPrefs holidayPrefs = null;

    public HolidayImgSyncProxy(Context context) {
        this.context = context;
        holidayPrefs = new HolidayPrefs(this.context);
    }


    /**
     * Requests the holiday image info from the server
     */
    public final void sync() {
        // Capacity 2 fits exactly the two query parameters. HolidayPrefs gives empty strings when
        // nothing is stored yet, so both keys are always present.
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("id", holidayPrefs.getId());
        params.put("version", holidayPrefs.getVersion());
        // Type 0 matches the info branch of onTaskResult.
        new HolidayHttpTask(context, 0, this, params).execute((Void) null);
    }

    /**
     * Start background task to download holiday image
     *
     * @param listener http task listener
     */
    private void downloadImage(HolidayHttpTask.HolidayTaskListener listener) {
        // Type 1 carries no parameters; its result goes to the stream branch of onTaskResult.
        new HolidayHttpTask(context, 1, listener, null).execute();
    }

    @Override
    public final void onTaskResult(int type, final Object obj) {
        switch (type) {
            case 0:
                if (obj != null) {
                    if (obj instanceof Integer) {
                        // 304 means the stored info is unchanged, so the image is fetched again
                        // only if the file is gone and the holiday is still current.
                        if ((Integer) obj == 304) {
                            if (hasValidCachedImage()) {
                                downloadImage(this);
                            }

                            AppLog.logToLogcat(TAG,"handleHolidayImgSync onSuccess = 304...");
                        }
                    } else {
                        // Any result that is not an Integer is treated as a String map; any other
                        // type would throw ClassCastException here.
                        @SuppressWarnings("unchecked")
                        HashMap<String, String> map = (HashMap<String, String>) obj;
                        // The wipe runs before the updates below, so fields in the same response
                        // replace the removed ones.
                        if (map.containsKey("expiredId") && (map.get("expiredId").equals(holidayPrefs.getId()))) {
                            holidayPrefs.clear();
                            AppLog.logToLogcat(TAG,"handleHolidayImgSync onSuccess =remove data...");
                            File file = new File(context.getFilesDir(), "holiday_img.jpg");
                            if (file.exists()) {
                                file.delete();
                            }

                        }
                        // Each field is written only if present, so absent keys keep their stored
                        // values; each setter commits on its own.
                        if (map.containsKey("id")) {
                            holidayPrefs.setId(map.get("id"));
                        }

                        if (map.containsKey("imageurl")) {
                            holidayPrefs.setImageUrl(map.get("imageurl"));
                        }

                        if (map.containsKey("starttime")) {
                            holidayPrefs.setStartTime(map.get("starttime"));
                        }

                        if (map.containsKey("endtime")) {
                            holidayPrefs.setEndTime(map.get("endtime"));
                        }

                        if (map.containsKey("version")) {
                            holidayPrefs.setVersion(map.get("version"));
                        }

                        // Downloads whenever any URL is stored, including one kept from earlier,
                        // even if the image file already exists.
                        if (!TextUtils.isEmpty(holidayPrefs.getImageUrl())) {
                            downloadImage(this);
                        }
                    }
                }
                break;
            case 1:
                // The stream is read off the calling thread, and the whole image is buffered in
                // memory before it is written.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        FileOutputStream fos = null;
                        InputStream result = null;
                        if (obj != null) {
                            result = (InputStream) obj;
                            byte[] buffer = new byte[1024];
                            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                            int len = -1;
                            try {
                                while ((len = result.read(buffer)) != -1) {
                                    outStream.write(buffer, 0, len);
                                }
                                // MODE_PRIVATE replaces any existing file of this name.
                                fos = context.openFileOutput("holiday_img.jpg", Context.MODE_PRIVATE);
                                fos.write(outStream.toByteArray());
                                fos.close();
                                result.close();
                                outStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "exception = " + e.getMessage(), e);
                            }
                        }
                    }

                }).start();
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether the current holiday is valid and its image is not downloaded yet
     *
     * @return true if current holiday is valid and the image file does not exist
     */
    private boolean hasValidCachedImage() {
        String id = holidayPrefs.getId();
        String imageUrl = holidayPrefs.getImageUrl();
        String endTime = holidayPrefs.getEndTime();
        long endTimeLong = 0;
        try {
            // An empty or non-numeric end time leaves 0, which makes the holiday count as ended; a
            // number is compared with currentTimeMillis as epoch milliseconds.
            endTimeLong = Long.valueOf(endTime);
        } catch (Exception e) {
        }

        File file = new File(context.getFilesDir(), "holiday_img.jpg");
        if (file.exists()) {
            return false;
        } else {
            // HolidayPrefs returns empty strings rather than null for unset keys, so the null
            // tests rarely decide the result and the end time does. For example, an end time of
            // 1000 with the clock past it gives false.
            return !((id == null || imageUrl == null)
                    || System.currentTimeMillis() >= endTimeLong);

        }
    }
}
