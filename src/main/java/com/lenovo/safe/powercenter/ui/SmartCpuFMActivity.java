/*
 * Shows each CPU core's current frequency, or a sleep status, in a display-only grid refreshed
 * about every two seconds. onStart runs a CpuInfoTask on the thread pool. It keeps asking
 * CpuFrequencyManager for per-core values, builds CpuInfo objects sorted by core index, and passes
 * non-empty lists to CpuInfoHandler. The handler, created on the main thread in onCreate, replaces
 * the adapter's contents and notifies the grid. onStop cancels the task; onDestroy empties and
 * drops the adapter so late lists are ignored.
 */
package com.lenovo.safe.powercenter.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.cpu.CpuFrequencyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SmartCpuFMActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CpuFM";

    /**
     * Factor between kHz, MHz and GHz used by formatCpuFreq.
     */
    private static final int HZ_DIVIDOR = 1000;

    private GridView mCpuGrid = null;
    private CpuInfoAdapter mCpuInfoAdapter = null;
    private CpuInfoTask mGetCpuInfoTask = null;
    private CpuInfoHandler mHandler = null;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.return_bn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_cpu_fm);
        mHandler = new CpuInfoHandler();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCpuInfoAdapter != null) {
            mCpuInfoAdapter.clearCpus();
            mCpuInfoAdapter = null;
        }
        mCpuGrid = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh task is made each time the screen becomes visible, and onStop cancels it, so
        // polling runs only between onStart and onStop.
        mGetCpuInfoTask = new CpuInfoTask(mHandler);
        mGetCpuInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGetCpuInfoTask != null) {
            mGetCpuInfoTask.cancelTask();
            mGetCpuInfoTask = null;
        }
    }

    /**
     * Treats the input as kHz. "1500000" gives 1500 MHz, which reaches 1 GHz, so 1.5 is shown with
     * the GHz string. "800000" shows 800 MHz. "500" stays below 1 MHz and shows 500 kHz. Empty or
     * non-numeric input gives the error string.
     */
    private String formatCpuFreq(String freq) {
        if (TextUtils.isEmpty(freq)) {
            return getString(R.string.cpu_fm_error);
        }

        double freqDigit;
        try {
            freqDigit = Double.valueOf(freq);
        } catch (NumberFormatException e) {
            return getString(R.string.cpu_fm_error);
        }

        String freqStr = "";

        //kHz --> MHz
        double formatM = freqDigit / HZ_DIVIDOR;
        if (formatM < 1) {
            freqStr = getString(R.string.cpu_freq_khz, freqDigit);
        } else {
            //MHz --> GHz
            double formatG = formatM / HZ_DIVIDOR;
            if (formatG >= 1) {
                freqStr = getString(R.string.cpu_freq_ghz, formatG);
            } else {
                freqStr = getString(R.string.cpu_freq_mhz, formatM);
            }
        }

        return freqStr;
    }

    private void initView() {
        mCpuGrid = (GridView) findViewById(R.id.cpu_info_list);
        mCpuInfoAdapter = new CpuInfoAdapter(this);
        mCpuGrid.setAdapter(mCpuInfoAdapter);
        // Disabled so the cells only show data and take no clicks.
        mCpuGrid.setEnabled(false);
        findViewById(R.id.return_bn).setOnClickListener(this);
    }

    private final class CpuInfoAdapter extends BaseAdapter {
        private List<CpuInfo> cpuInfos = null;
        private LayoutInflater inflater = null;

        public CpuInfoAdapter(Context context) {
            cpuInfos = new ArrayList<CpuInfo>();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Appends without clearing, so callers that want to replace the list must clear first, as
         * CpuInfoHandler does; a null list is rejected.
         */
        public final void addCpus(List<CpuInfo> cpus) {
            if (cpus == null) {
                throw new IllegalArgumentException();
            }
            cpuInfos.addAll(cpus);
        }

        public final void clearCpus() {
            if (cpuInfos != null) {
                cpuInfos.clear();
            }
        }

        @Override
        public final int getCount() {
            return cpuInfos.size();
        }

        @Override
        public final Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return (position < 0 || position >= cpuInfos.size()) ?
                    null : cpuInfos.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the grid supplies one; every field is set again below,
            // since a reused row still holds another core's values.
            View cpuInfoView = (convertView != null) ?
                    convertView : inflater.inflate(R.layout.cpu_info, null);
            CpuInfo info = cpuInfos.get(position);
            TextView cpuName = (TextView) cpuInfoView.findViewById(R.id.cpu_name);
            TextView cpuFreq = (TextView) cpuInfoView.findViewById(R.id.cpu_current_freq);
            cpuName.setText(getString(R.string.cpu_core_name, info.cpuIndex));

            ImageView icon = (ImageView) cpuInfoView.findViewById(R.id.cpu_status_icon);
            // online is "1" exactly when the polled frequency was not "0". Offline cores show the
            // sleep icon and text instead of a frequency.
            if ("1".equals(info.online)) {
                icon.setImageResource(R.drawable.cpu_icon_mini);
                cpuFreq.setText(formatCpuFreq(info.frequency));
            } else {
                icon.setImageResource(R.drawable.cpu_icon_mini_sleep);
                cpuFreq.setText(R.string.cpu_status_sleep);
            }

            return cpuInfoView;
        }
    }

    private static final class CpuInfo implements Comparable{
        public String online = "1";
        public String frequency = "0";
        public int cpuIndex = 1;

        /**
         * Orders by cpuIndex so Collections.sort lists cores in ascending order; a null argument
         * gives -1.
         */
        @Override
        public final int compareTo(Object another) {
            CpuInfo cpuInfo = (CpuInfo) another;
            int rstVal = -1;
            if (cpuInfo != null) {
                if (cpuIndex > cpuInfo.cpuIndex) {
                    rstVal = 1;
                } else if (cpuIndex < cpuInfo.cpuIndex) {
                    rstVal = -1;
                } else {
                    rstVal = 0;
                }
            }

            return rstVal;
        }
    }

    private final class CpuInfoHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            // what 1, sent by sendCpuList, is the only message handled. The null checks drop lists
            // that arrive after onDestroy has released the adapter.
            switch(msg.what) {
                case 1:
                    if (msg.obj != null && mCpuInfoAdapter != null) {
                        mCpuInfoAdapter.clearCpus();
                        // Clearing first makes each poll replace the previous list instead of
                        // adding to it.
                        mCpuInfoAdapter.addCpus((List<CpuInfo>) msg.obj);
                        mCpuInfoAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

        public final void sendCpuList(List<CpuInfo> cpuInfos) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = cpuInfos;
            sendMessage(msg);
        }
    }

    private final class CpuInfoTask extends AsyncTask {
        private CpuInfoHandler handler = null;
        /**
         * Read by the polling loop, which never checks isCancelled, so this flag is what ends it.
         */
        private boolean cancelled = false;

        public CpuInfoTask(CpuInfoHandler handler) {
            if (handler == null) {
                throw new IllegalArgumentException();
            }
            this.handler = handler;
        }

        public final void cancelTask() {
            cancelled = true;
            // The interrupt from cancel(true) cuts the sleep short, so the loop sees the flag
            // without waiting out the pause.
            cancel(true);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            while (!cancelled) {
                pollCpuInfo();
                try {
                    // Sets the two-second refresh interval. An interrupt is ignored here because
                    // the loop condition handles stopping.
                    Thread.sleep(1000*2);
                } catch (InterruptedException e) {
                    //Do nothing!
                }
            }
            return null;
        }

        private Void pollCpuInfo() {
            Map<Integer, String> cpuMap =
                    CpuFrequencyManager.getCoreFrequencies();
            List<CpuInfo> cpuList = null;
            if (cpuMap != null && cpuMap.size() > 0) {
                cpuList = new ArrayList<CpuInfo>();
                CpuInfo info = null;
                for (Map.Entry<Integer, String> entry : cpuMap.entrySet()) {
                    info = new CpuInfo();
                    info.cpuIndex = entry.getKey();
                    info.frequency = entry.getValue();
                    // A frequency of "0" is taken to mean the core is offline.
                    if ("0".equals(info.frequency)) {
                        info.online = "0";
                    } else {
                        info.online = "1";
                    }
                    cpuList.add(info);
                }

                if (cpuList.size() <= 0) {
                    cpuList = new ArrayList<CpuInfo>(0);
                } else {
                    Collections.sort(cpuList);
                }
            } else {
                cpuList = new ArrayList<CpuInfo>(0);
            }

            // Only non-empty lists are posted, so when no core data is read the grid keeps the
            // last list it showed.
            if (cpuList.size() > 0) {
                handler.sendCpuList(cpuList);
            }

            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporter.getInstance().pauseTracking(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.getInstance().resumeTracking(this);
    }

}
