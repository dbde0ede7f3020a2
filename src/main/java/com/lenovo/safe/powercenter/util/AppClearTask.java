/*
 * Runs background-app cleanup jobs as AsyncTasks and reports how they went. startClean picks a
 * task by type: a foreground clean that shows a toast, a one-key clean that sends a broadcast when
 * it finishes, or, for any other type, a screen-off clean. The screen-off clean either shows a
 * system overlay listing the killed apps or runs silently, depending on a ModeSettings notice
 * flag. Each task reads the app whitelist and calls the shared killApps, which kills through root
 * when it can and otherwise stops services and kills background packages. The outer object tracks
 * the one-key and screen-off tasks, the last clean type and the shown overlay, and cancelClean and
 * showCleanResult act on the tasks left by the latest startClean.
 */
package com.lenovo.safe.powercenter.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.analytics.AnalyticsReporter;
import com.lenovo.safe.powercenter.endurance.EnduranceCalculator;
import com.lenovo.safe.powercenter.root.RootTools;
import com.lenovo.safe.powercenter.server.RemainTimeHelper;
import com.lenovo.safe.powercenter.settings.ModeSettings;
import com.lenovo.safe.powercenter.settings.WakeLockManager;
import com.lenovo.safe.powercenter.ui.WhiteListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppClearTask {

  /**
   * Base for all clean jobs. doInBackground delegates to runClean, and onPostExecute passes its
   * result to finish on the UI thread, so subclasses override those two hooks instead of the
   * AsyncTask methods.
   */
  private abstract static class CleanTask extends AsyncTask {

    /**
     * Lifecycle marker: 0 not started, 1 running (set in onPreExecute), 2 aborted or cancelled, 3
     * finished. killApps polls for 2, and isRunning and showResult test for 1 and 3.
     */
    protected int state = 0;

    @Override
    protected Object doInBackground(Object[] params) {
      return runClean();
    }

    @Override
    protected void onPostExecute(Object result) {
      // The cast unboxes nothing here, so a null result from runClean reaches finish unchanged;
      // only subclasses that compare the value unbox it.
      finish((Integer) result);
    }

    /**
     * Abort this task immediately
     */
    protected final void abort() {
      // The state is set before cancel(true) so that a killApps call already in progress sees 2 at
      // its next check. The interrupt from cancel(true) also cuts short the two-second sleep.
      this.state = 2;
      this.cancel(true);
    }

    /**
     * run clean task
     * subclass should override this method
     *
     * @return null by default
     */
    @SuppressWarnings("unchecked")
    protected Integer runClean() {
      return null;
    }

    /**
     * deeply kill apps with root
     * or just kill background process and
     * stop services which without root permission
     * and remove them from Safecenter's running task list
     *
     * @param context
     * @param whiteList
     * @return killed apps set
     */
    protected final Set<String> killApps(final Context context, final Map<String, Integer> whiteList) {

      // filter again
      final Set<String> clearPkgNameList = AppCleanTools.getClearablePackagesWithWhitelist(context, whiteList);
      AppLog.logToLogcat(TAG, "filter everythings:clear pkglist==>:" + clearPkgNameList.toString());

      // If the task was aborted while the whitelist filter ran, nothing is killed and an empty set
      // is returned.
      if (clearPkgNameList == null || state == 2) {
        return new HashSet<String>(0);
      }

      final int clearNum = clearPkgNameList.size();
      if (clearNum <= 0) {
        return new HashSet<String>(0);
      }

      boolean isSucess = false;
      if (RootTools.isObtainRoot()) {

        final StringBuilder pkgsString = new StringBuilder();
        for (final String pkg : clearPkgNameList) {
          pkgsString.append(',').append(pkg);
        }
        // The loop puts a comma before every name, so {"a","b"} builds ",a,b". Removing the first
        // character leaves "a,b". The set is known to be non-empty here, so index 0 exists.
        pkgsString.deleteCharAt(0);
        AppLog.logToLogcat(TAG, "Apps going to be killed list deeply = " + pkgsString.toString());

        // The root path only counts as done when this call reports success. If root is unavailable
        // or the call fails, isSucess stays false and the non-root fallback below runs.
        isSucess = RootTools.executeJarSyncResult(context, pkgsString.toString(), " -fs ");
      }

      if (state == 2) {
        return new HashSet<String>(0);
      }

      // This is the fallback without root: stop each package's services, then kill its background
      // processes.
      if (!isSucess) {
        AppLog.logToLogcat(TAG, "Apps going to be killed list superficially = " + clearPkgNameList);
        AppCleanTools.stopPackageServices(context, clearPkgNameList);
        AppCleanTools.killBackgroundPackages(context, clearPkgNameList);
      }

      try {
        // The wait gives the kills time to take effect before the running list is updated. If the
        // sleep is interrupted (for example by abort's cancel(true)), the exception is only logged
        // and the state check below ends the call.
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage(), e);
      }

      if (state == 2) {
        return new HashSet<String>(0);
      }

      // The set returned here is what callers count and show as killed apps, which can differ from
      // clearPkgNameList.
      final Set<String> killedApps = AppCleanTools.removeRunningPackages(context, clearPkgNameList);

      AppLog.logToLogcat(TAG, "killed apps: " + killedApps.size());

      return killedApps;
    }

    /**
     * check if this task still running or not
     *
     * @return
     */
    protected final boolean isRunning() {
      return this.state == 1;
    }

    /**
     * release all resource
     */
    abstract void releaseResources();

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // After a cancel, AsyncTask skips onPostExecute, so finish never runs. Subclasses that hold
      // a wake lock must release it here as well.
      state = 2;
    }

    /**
     * Finish clean task
     *
     * @param result
     */
    protected void finish(final Integer result) {
      // Marking 3 is what lets ScreenOffCleanTask.showResult go ahead. Overrides must set it too,
      // either through super.finish or directly.
      this.state = 3;
    }

    @Override
    protected void onPreExecute() {
      state = 1;
    }

    /**
     * show result
     */
    abstract void showResult();
  }//end of CleanTask


  /**
   * Screen-off clean with a notice. It holds a wake lock from onPreExecute until finish or
   * onCancelled, keeps the killed package set, and later builds a system-alert overlay from it
   * when showCleanResult asks.
   */
  private final class ScreenOffCleanTask extends CleanTask {

    private Context context = null;

    @SuppressWarnings("unchecked")
    private Set<String> pkgNames = null;

    /**
     * The remaining-time snapshot taken before killing. finish compares it with the current time
     * through PowerUtils.elapsedMinutes to get the minutes gained.
     */
    private int[] memoryInfo = null;
    private int clearedMemory = 0;

    public ScreenOffCleanTask(Context c) {
      this.context = c;
    }

    @Override
    protected final Integer runClean() {
      @SuppressWarnings("unchecked")
      final Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);

      memoryInfo = AppClearTask.this.getSavedTimeRemain(context);

      // With no whitelist, pkgNames stays null and showResult later returns without showing
      // anything.
      if (whiteList != null) {
        pkgNames = this.killApps(context, whiteList);
      }

      return null;
    }

    @Override
    protected final void onCancelled() {
      super.onCancelled();
      WakeLockManager.releaseWakeLock(context, "clearApplication");
    }

    @Override
    protected final void finish(final Integer result) {
      // A gain of zero or less is replaced with PowerUtils.randomDie(), so the notice never
      // reports a non-positive duration.
      clearedMemory = PowerUtils.elapsedMinutes(context, memoryInfo);
      if (clearedMemory <= 0) {
        clearedMemory = PowerUtils.randomDie();
      }
      // The wake lock is released before super.finish marks the task as state 3.
      WakeLockManager.releaseWakeLock(context, "clearApplication");
      super.finish(result);
    }

    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
      WakeLockManager.acquireWakeLock(context, "clearApplication");
    }

    @Override
    final void releaseResources() {
      // This drops the killed set, so a later showResult on this task returns early.
      if (pkgNames != null) {
        pkgNames.clear();
        pkgNames = null;
      }
    }

    @Override
    public final synchronized void showResult() {
      // A result is shown only after a normal finish. A task that is still running, was aborted,
      // or had no whitelist shows nothing.
      if (pkgNames == null || state != 3) {
        return;
      }

      if (context == null) {
        throw new IllegalArgumentException();
      }

      final int size = pkgNames != null ? pkgNames.size() : 0;
      // An empty killed set shows no overlay and clears resultView.
      if (pkgNames == null || size > 0) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.app_clear_result_dialog, null);

        final GridView gridView = (GridView) v.findViewById(R.id.gridIcons);
        final TextView contentView = (TextView) v.findViewById(R.id.clear_result_content);
        if (pkgNames == null) {
          gridView.setVisibility(View.GONE);
          contentView.setText(context.getString(R.string.failed_get_safecenter_whitelist));
        } else {
          // The grid only displays icons; disabling it stops the cells from reacting to taps.
          gridView.setEnabled(false);
          contentView.setText(context.getString(R.string.widget_clear, size,
              PowerUtils.formatDuration(context, clearedMemory)));
          // At most six icons are loaded (see loadAppIcons), even when more apps were killed.
          gridView.setAdapter(AppClearTask.this.new ResultIconAdapter(context, loadAppIcons(context, pkgNames)));
        }

        final Button editWhiteListButton = (Button) v.findViewById(R.id.edit_white_list);
        editWhiteListButton.setOnClickListener(new View.OnClickListener() {

          public final void onClick(final View view) {

            final Intent i = new Intent(context, WhiteListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            removeResultView(context);
            AnalyticsReporter.getInstance().trackConfigWhiteListSetFromNotice();
          }
        });

        final CheckBox neverShowAgain = (CheckBox) v.findViewById(R.id.dont_notice);
        // The checkbox is the inverse of the setting: checked means the screen-off notice is off.
        // The listener writes the negated value back.
        neverShowAgain.setChecked(!settings.isScreenOffCleanNoticeOn());
        neverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            settings.setNoticeScreenOff(!isChecked);
            if (isChecked) {
              AnalyticsReporter.getInstance().trackNeverShowClearNotice();
            }
          }
        });

        final Button ok = (Button) v.findViewById(R.id.see_it);
        ok.setOnClickListener(new View.OnClickListener() {

          public final void onClick(View v) {
            removeResultView(context);
            AnalyticsReporter.getInstance().trackDismissClearNotice();
          }
        });

        // we need listen touch
        v.setOnTouchListener(new View.OnTouchListener() {

          public final boolean onTouch(View v, MotionEvent event) {
            // ACTION_OUTSIDE reaches this view only because the window is added with
            // FLAG_WATCH_OUTSIDE_TOUCH below. Returning false leaves the event unconsumed.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
              removeResultView(context);
              AnalyticsReporter.getInstance().trackDismissClearNotice();
            }

            return false;
          }
        });
        // and handle just for safe
        new Handler().postDelayed(new Runnable() {

          public final void run() {
            // This closes the overlay automatically after 30 seconds. If it was already removed,
            // removeResultView finds resultView null and does nothing.
            removeResultView(context);
          }
        }, 30000);

        // The view is stored on the outer object so that removeResultView, cancelClean and the
        // next startClean can detach it.
        resultView = v;
      } else {
        resultView = null;
      }

      if (resultView != null) {
        AppLog.logToLogcat(TAG, "prepare to show clean result: final in ScreenOffTask listsize" + pkgNames.size());
        final WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final View v = resultView;
        // FLAG_NOT_FOCUSABLE keeps input focus with the app below, and FLAG_WATCH_OUTSIDE_TOUCH
        // supplies the outside-touch events used to dismiss the overlay.
        final int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            flags,
            PixelFormat.TRANSLUCENT
        );
        lp.gravity = Gravity.CENTER;
        windowMgr.addView(v, lp);
      }
    }
  }//end of ScreenOffClean


  /**
   * One-key clean. It returns the number of killed apps, or -1 without a whitelist, and signals
   * completion only through a broadcast. There is no wake lock and no UI.
   */
  private final class OneKeyCleanTask extends CleanTask {


    private Context context = null;

    private int[] memoryInfo = null;

    public OneKeyCleanTask(final Context c) {
      this.context = c;
    }

    @Override
    protected final Integer runClean() {
      AppLog.logToLogcat("ExamPanelActivity", "doInBackground in cur time = " + (System.currentTimeMillis()) / 1000);
      @SuppressWarnings("unchecked")
      final Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
      memoryInfo = AppClearTask.this.getSavedTimeRemain(context);

      if (whiteList == null) {
        return -1;
      } else {
        final Set<String> killedPackage = killApps(context, whiteList);
        AppLog.logToLogcat("ExamPanelActivity", "doInBackground out cur time = " + (System.currentTimeMillis()) / 1000);
        // killApps returns an empty set on abort, so an aborted run reports 0.
        return killedPackage.size();
      }
    }

    @Override
    protected final void finish(final Integer result) {
      AppLog.logToLogcat("ExamPanelActivity", "onPostExecute cur time = " + (System.currentTimeMillis()) / 1000);
      // The result value is not used; listeners only learn that the clean ended. Setting state 3
      // directly has the same effect as super.finish.
      context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.ONE_KEY_KILL_PROGRESS"));
      state = 3;
    }

    @Override
    final void releaseResources() {}

    @Override
    final void showResult() {}
  }//end of OneKeyClean

  /**
   * Foreground clean started per request and not stored, so it cannot be cancelled through
   * cancelClean. Its finish shows a toast chosen by the result.
   */
  private final class ForegroundCleanTask extends CleanTask {

    private Context context = null;
    private int[] memoryInfo = null;

    public ForegroundCleanTask(Context c) {
      this.context = c;
    }


    @Override
    protected final Integer runClean() {
      @SuppressWarnings("unchecked")
      final Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);
      memoryInfo = getSavedTimeRemain(context);

      if (whiteList == null) {
        return -1;
      }

      final Set pKilledApplist = killApps(context, whiteList);
      return pKilledApplist.size();
    }

    @Override
    protected final void finish(final Integer result) {
      // -1 means the whitelist could not be read; 0 means nothing was killed and the device is
      // reported as already optimal.
      if (result == -1) {
        Toast.makeText(context,
            context.getString(R.string.failed_get_safecenter_whitelist),
            Toast.LENGTH_SHORT).show();
      } else if (result <= 0) {
        Toast.makeText(context, context.getString(R.string.widget_status_optimum),
            Toast.LENGTH_SHORT).show();
      } else {
        // show result
        if (memoryInfo == null) {
          throw new IllegalArgumentException();
        }
        // When the remaining-time snapshot shows a gain, that gain is displayed and a CLEAR_DOWN
        // broadcast is sent. Otherwise a PowerUtils.randomDie() duration is displayed and no
        // broadcast is sent.
        final int clearedMemory = PowerUtils.elapsedMinutes(context, memoryInfo);
        if (clearedMemory > 0) {
          final String remain = PowerUtils.formatDuration(context, clearedMemory);
          Toast.makeText(context, context.getString(R.string.widget_clear, result, remain), Toast.LENGTH_SHORT).show();
          context.sendBroadcast(new Intent("com.lenovo.safe.powercenter.CLEAR_DOWN"));
        } else {
          if (result > 0) {
            final String remain = PowerUtils.formatDuration(context, PowerUtils.randomDie());
            Toast.makeText(context, context.getString(R.string.widget_clear, result, remain), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, context.getString(R.string.widget_status_optimum),
                Toast.LENGTH_SHORT).show();
          }
        }
      }
    }

    @Override
    final void releaseResources() {}

    @Override
    final void showResult() {}
  }//end of ForegroundClean

  /**
   * Screen-off clean used when the notice setting is off. It kills apps under the same wake lock
   * as ScreenOffCleanTask but keeps no result to show.
   */
  private final class SilentCleanTask extends CleanTask {

    private Context context = null;

    public SilentCleanTask(final Context c) {
      this.context = c;
    }

    @Override
    protected final Integer runClean() {

      // get whitelist
      @SuppressWarnings("unchecked")
      final Map<String, Integer> whiteList = AppWhiteListUtility.getWhiteList(context);

      if (whiteList != null) {
        // check runable process
        killApps(context, whiteList);
      }

      return null;
    }

    @Override
    protected final void onCancelled() {
      super.onCancelled();
      WakeLockManager.releaseWakeLock(context, "clearApplication");
    }

    @Override
    protected final void finish(final Integer result) {
      // Releasing here and in onCancelled covers both ways the task can end.
      WakeLockManager.releaseWakeLock(context, "clearApplication");
      super.finish(result);
    }


    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
      WakeLockManager.acquireWakeLock(context, "clearApplication");
    }

    @Override
    final void releaseResources() {}

    @Override
    protected final synchronized void showResult() {}
  }//end of SilentClean

  /**
   * Grid adapter over a fixed list of app icons for the result overlay.
   */
  private final class ResultIconAdapter extends BaseAdapter {

    private List<Drawable> icons = new ArrayList<Drawable>(0);

    LayoutInflater inflater = null;

    public ResultIconAdapter(final Context context, final List<Drawable> icons) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.icons = icons;
    }

    public final int getCount() {
      return icons.size();
    }

    public final Object getItem(final int position) {
      if (position >= 0 && position < getCount()) {
        return icons.get(position);
      }
      return null;
    }

    public final long getItemId(final int position) {
      return position;
    }

    /**
     * A recycled cell is reused and only its image is replaced, so the item layout is inflated
     * once per visible cell.
     */
    public final View getView(final int position, View v, final ViewGroup parent) {
      if (v == null) {
        v = inflater.inflate(R.layout.app_clear_result_icon_item, null);
      }
      final ImageView imageView = (ImageView) v.findViewById(R.id.icon);
      final Drawable icon = icons.get(position);
      imageView.setImageDrawable(icon);
      return v;
    }
  }


  /**
   * The installed-package list is walked in PackageManager order, and the icon of each package in
   * pkgNames is collected. The loop stops after six matches, so the overlay shows at most six
   * icons.
   */
  private static List<Drawable> loadAppIcons(final Context context, final Set<String> pkgNames) {

    final PackageManager pm = context.getPackageManager();
    final List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);
    final List<Drawable> result = new ArrayList<Drawable>(4);
    int count = 0;

    for (final PackageInfo pkgInfo : pkgInfos) {

      final String pkg = pkgInfo.packageName;
      if (pkgNames.contains(pkg)) {
        final ApplicationInfo app = pkgInfo.applicationInfo;
        final Drawable icon = pm.getApplicationIcon(app);
        result.add(icon);
        ++count;
      }

      if (count == 6) {
        break;
      }
    }

    return result;
  }

  private static final String TAG = "AppClearTask";

  /**
   * The overlay currently attached to the window manager, or null. It is set by
   * ScreenOffCleanTask.showResult and cleared only by removeResultView.
   */
  private View resultView = null;
  /**
   * Holds either a ScreenOffCleanTask or a SilentCleanTask, depending on the notice setting when
   * it was started.
   */
  private CleanTask screenOffTask = null;

  private CleanTask oneKeyTask = null;

  // 1: foreground clean, 2: one key clean, other values: screen-off clean; -1 before any clean started
  private int cleanType = -1;
  ModeSettings settings = null;

  public AppClearTask(Context context) {
    settings = new ModeSettings(context);
  }

  /**
   * The action depends on the type passed to the latest startClean. Type 2 aborts the one-key task
   * but keeps the reference, so a later startClean sees it as not running and replaces it. Types
   * other than 1 and -1 also detach the overlay and drop the screen-off task.
   */
  public final synchronized void cancelClean(Context context) {
    if (context == null) {
      throw new IllegalArgumentException();
    }

    if (1 == cleanType) {
      throw new IllegalStateException("Only support for clean type BACKGROUND_CLEAN");
    }

    if (2 == cleanType) {
      if (oneKeyTask != null) {
        oneKeyTask.abort();
        oneKeyTask.releaseResources();
      }
    } else if (cleanType != -1) {
      removeResultView(context);
      if (screenOffTask != null) {
        screenOffTask.abort();
        screenOffTask.releaseResources();
        screenOffTask = null;
      }
    }
  }


  /**
   * This always detaches any existing overlay first, then asks the screen-off task to build and
   * add a new one. The task is dropped afterwards, so each run's result can be shown at most once.
   */
  public final synchronized void showCleanResult(final Context context) {
    AppLog.logToLogcat(TAG, "prepare to show clean result: mtype=" + cleanType);
    if (context == null) {
      throw new IllegalArgumentException();
    }

    if (1 == cleanType) {
      throw new IllegalStateException("Only support for clean type BACKGROUND_CLEAN");
    }
    if (cleanType != -1) {
      removeResultView(context);
      if (screenOffTask != null) {
        screenOffTask.showResult();
        screenOffTask.releaseResources();
        screenOffTask = null;
      }
    }
  }

  public final synchronized void startClean(final Context context, final int type) {
    if (context == null) {
      AppLog.logToLogcat("CenterService", "IllegalArgumentException");
      throw new IllegalArgumentException();
    }

    // The type is recorded before any task starts, and it decides how later cancelClean and
    // showCleanResult calls behave. A type-1 start makes both of those throw until another type is
    // started.
    cleanType = type;

    if (1 == cleanType) {
      AppLog.logToLogcat("CenterService", "foreground_clean");
      ForegroundCleanTask task = new ForegroundCleanTask(context);
      task.execute();
    } else if (2 == cleanType) {
      AppLog.logToLogcat("CenterService", "onekey_clean");
      // A second one-key request while one is running is ignored, not queued.
      if (oneKeyTask != null && oneKeyTask.isRunning()) {
        // DO nothing when task running
        return;
      }
      oneKeyTask = new OneKeyCleanTask(context);
      oneKeyTask.execute();
    } else {
      // A new screen-off clean first takes down the previous run's overlay. A screen-off task that
      // is still running is left alone and no new one starts.
      this.removeResultView(context);
      AppLog.logToLogcat("CenterService", "startScreenOffTaskIfNeeded");
      if (screenOffTask == null || !screenOffTask.isRunning()) {
        AppLog.logToLogcat("AppClearTask", "if need show clean result" + settings.isScreenOffCleanNoticeOn());
        // The setting is read at start time, so changing it mid-run does not switch the task type.
        if (settings.isScreenOffCleanNoticeOn()) {
          screenOffTask = new ScreenOffCleanTask(context);
        } else {
          screenOffTask = new SilentCleanTask(context);
        }
        screenOffTask.execute();
      }
    }
  }

  public synchronized final void removeResultView(final Context context) {
    if (resultView != null) {
      final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      try {
        // Exceptions from removeView are logged and swallowed. resultView is still cleared, so
        // later calls do not try again.
        windowManager.removeView(resultView);
      } catch (Exception e) {
        Log.e(TAG, e.getMessage(), e);
      }
      resultView = null;
    }
  }

  /**
   * Returns the saved remaining-time pair. If nothing is saved, or both entries are 0 (for example
   * {0, 0}), EnduranceCalculator recomputes the values and the saved pair is read again. The
   * second read may still return null.
   */
  private int[] getSavedTimeRemain(Context context) {
    int[] memoryInfo = RemainTimeHelper.getSavedTimeRemain(context);
    if (memoryInfo == null || memoryInfo[0] == 0 && memoryInfo[1] == 0) {
      EnduranceCalculator calculator = new EnduranceCalculator(context);
      calculator.updateRemainTime();
      memoryInfo = RemainTimeHelper.getSavedTimeRemain(context);
    }
    return memoryInfo;
  }
}
