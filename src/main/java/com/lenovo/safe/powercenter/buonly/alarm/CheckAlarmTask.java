/*
 * Runs a TaskCallback's execute on a background thread, then calls onTrue or onFalse on the UI
 * thread depending on the Boolean result.
 */
package com.lenovo.safe.powercenter.buonly.alarm;

import android.os.AsyncTask;
import android.util.Log;

public final class CheckAlarmTask extends AsyncTask {

    private TaskCallback callback;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        TaskCallback[] callbacks = (TaskCallback[]) params;
        // Only the first callback is used, and any extra arguments are ignored.
        if (callbacks.length > 0)
        {
            callback = callbacks[0];
        } else
        {
            Log.e("listLoadAsync.java", "params wrong");
        }
        return callback.execute();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        super.onPostExecute(bool);
        if ( ((Boolean) bool).booleanValue())
        {
            callback.onTrue();
        } else
        {
            callback.onFalse();
        }
    }
}
