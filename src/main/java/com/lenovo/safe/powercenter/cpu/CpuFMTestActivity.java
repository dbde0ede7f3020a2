/*
 * Test screen that walks the CPU through every frequency step CpuFrequencyManager reports and
 * shows whether each step takes effect. onCreate lists the maximum, minimum and available steps.
 * The start button launches a worker thread that pins the range to one step at a time, waits, and
 * posts the current and per-core readings through sendText to freqHandler, which updates the view
 * on the main thread. The volatile switching flag, set by the buttons and by onDestroy, is what
 * ends the worker, which then restores the full range.
 */
package com.lenovo.safe.powercenter.cpu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.util.AppLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

 public class CpuFMTestActivity extends Activity implements OnClickListener {

    private final String activityName = "CpuFreqSwitchTestActivity";
    
	/**
	 * Written by the UI thread and read by the worker loop.
	 */
	private volatile boolean switching = true;

	private Thread switchThread;

    /**
     * Created on the main thread, so handleMessage runs there and may touch views; an empty or
     * missing text leaves the view unchanged.
     */
    public Handler freqHandler = new Handler() {
        public final void handleMessage(Message msg) {
            String str = msg.getData().getString("text");
            TextView fView = (TextView) CpuFMTestActivity.this.findViewById(R.id.FreqView);
            if (!TextUtils.isEmpty(str)) {
            	fView.setText(str);
            }
        }
    };
    
    @Override
    public void onClick(View v) {
		
		if (v.getId() == R.id.startSwitchButton) {
			// Setting the flag before the alive check means a start pressed while a stopping
			// thread is still mid-step makes that thread keep looping instead of launching a
			// second one.
			switching = true;
            // A start press launches a new thread unless one is still running. A stop ends the loop
            // after the current frequency step finishes and gives the CPU its whole range back.
            if (switchThread != null && switchThread.isAlive()) {
                return;
            }
            switchThread = new Thread(new Runnable() {
                public final void run() {
                	// The map is fetched again on each pass, so the cycle restarts from the first
                	// step until stopped.
                	while(switching) {
                		Map<Integer, String> freqs = CpuFrequencyManager.getFrequencyMap();
                		Iterator<Entry<Integer, String>> iter = freqs.entrySet().iterator();
                		while (switching && iter.hasNext()) {
                			Entry<Integer, String> entry = iter.next();
                			// Passing the same key as both minimum and maximum pins the CPU to
                			// that single step.
                			CpuFrequencyManager.setFrequencyRange(CpuFMTestActivity.this, entry.getKey(), entry.getKey());
                			try {
                                // An interrupt cuts this wait short but is only logged, so the
                                // step is still read back and reported before the flag is checked
                                // again.
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                AppLog.logToLogcat(activityName,"sleep error!");
                            }
                			
                			// Shows the current reading beside the step's expected value, followed
                			// by one line for each core.
                			String showStr = "cur : " + CpuFrequencyManager.getCurrentFrequency() + 
                					" expect : " + entry.getValue() + "\n";
                			Map<Integer, String> coreFreqs = CpuFrequencyManager.getCoreFrequencies();
                			Iterator<Entry<Integer, String>> iter2 = coreFreqs.entrySet().iterator();
		                	while (iter2.hasNext()) {
		                		Entry<Integer, String> entry2 = iter2.next();
		                		showStr += entry2.getKey() + ": " + entry2.getValue() +"\n";
		                	}
                			CpuFMTestActivity.this.sendText("text", showStr);
                			try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                AppLog.logToLogcat(activityName,"sleep error!");
                            }
                		}
                	}
                	// Restores the range from the zero flag up to the last index, and is skipped
                	// when no steps are known.
                	if (!CpuFrequencyManager.getFrequencyMap().isEmpty()) {
                		CpuFrequencyManager.setFrequencyRange(CpuFMTestActivity.this,
                				CpuFrequencyManager.getZeroFrequencyFlag(), CpuFrequencyManager.getLastIndex());
                	}
                }
            });
            switchThread.start();
		}
		if (v.getId() == R.id.stopSwitchButton) {
			switching = false;
	    }  
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cpu_switch_test);

        //button
        Button startSwitchButton = (Button)findViewById(R.id.startSwitchButton);
        startSwitchButton.setOnClickListener(this);
        Button stopSwitchButton = (Button)findViewById(R.id.stopSwitchButton);
        stopSwitchButton.setOnClickListener(this);

        TextView cpuInfoView = (TextView)findViewById(R.id.CpuInfoView);

    	String showStr = "";
        showStr += "cpu name : " + (String) null + "\n";
        showStr += "cpu max freq : " + CpuFrequencyManager.getMaxFrequency() + "\n";
        showStr += "cpu min freq : " + CpuFrequencyManager.getMinFrequency() + "\n";
        
        Map<Integer, String> freqs = CpuFrequencyManager.getFrequencyMap();
        Iterator<Entry<Integer, String>> iter = freqs.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Integer, String> entry = iter.next();
        	showStr += entry.getKey() +" "+ entry.getValue() +"\n";
		}
        cpuInfoView.setText(showStr);
    }

    /**
     * freqHandler reads only the "text" key, so a message under any other key reaches the handler
     * with nothing to show.
     */
    public final void sendText(String key, String value) {
        Message msg = new Message();
        msg.what = 1;

        Bundle data = new Bundle();
        data.putString(key, value);
        msg.setData(data);

        freqHandler.sendMessage(msg);
    }
    
    /**
     * Clearing the flag lets the worker leave after its current step and restore the range; the
     * interrupt only shortens a pending sleep.
     */
    protected void onDestroy() {
        super.onDestroy();
        switching = false;
        if (switchThread != null) {
            switchThread.interrupt();
        }
    }
}
