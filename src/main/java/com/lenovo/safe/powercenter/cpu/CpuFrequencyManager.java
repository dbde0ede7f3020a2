/*
 * Reads and changes CPU frequency settings through the sysfs cpufreq files of cpu0 and the
 * per-core cpuN directories. Values are read either straight from files or through a spawned cat
 * process. The maximum, minimum and scaling driver strings are kept in static fields once a
 * non-empty value has been read. A static FrequencyTable, built lazily from time_in_state, maps
 * indexes to frequencies, and both the index accessors and the frequency-range setters rely on it.
 * Writes are composed as echo, chown or chmod shell text and handed to RootTools to run.
 */
package com.lenovo.safe.powercenter.cpu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.util.AppLog;
import com.lenovo.safe.powercenter.root.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class CpuFrequencyManager
{
  /**
   * Built lazily, and rebuilt by each index accessor and by buildSetFrequencyCommand whenever it
   * is null or empty, so a device without time_in_state re-reads that path on every such call.
   */
  private static FrequencyTable frequencyTable = null;
  /**
   * An empty string means not yet read; an empty read result is stored as is, so the file is read
   * again on the next call.
   */
  private static String cachedMaxFrequency = "";
  private static String cachedMinFrequency = "";
  private static String cachedScalingDriver = "";

  public CpuFrequencyManager()
  {
  }

  /**
   * Probes cpu0 through cpu7 and counts those whose directory exists. A core without
   * scaling_cur_freq still counts, because readCoreFrequency returns "0" for it rather than "".
   * The result is never below 1, even when no directory is found.
   */
  public static int getCoreCount()
  {
    int counter = 0;
    for (int i = 0; i < 8; ++i)
    {
      String freq = readCoreFrequency(i);
      if (!TextUtils.isEmpty(freq))
      {
        counter++;
      }
    }
    if (counter <= 0)
    {
      counter = 1;
    }
    return counter;
  }

  /**
   * Keys are 1-based core numbers (cpu0 → 1), and values are scaling_cur_freq readings in the
   * file's own units, or "0" for a core without that file. Cores whose directory is absent are
   * left out, so keys can have gaps.
   */
  public static Map<Integer, String> getCoreFrequencies()
  {
    Map<Integer, String> coreMap = new HashMap();
    for (int i = 0; i < 8; ++i)
    {
      String freq = readCoreFrequency(i);
      if (!TextUtils.isEmpty(freq))
      {
        if ("0".equals(freq))
        {
          coreMap.put(Integer.valueOf(i + 1), "0");
        }
        else
          coreMap.put(Integer.valueOf(i + 1), freq);
      }
    }
    // Guarantees at least one entry: core 1 is read again and stored, or stored as "0" if the read
    // is still empty.
    if (coreMap.size() <= 0)
    {
      String freq = readCoreFrequency(0);
      if (TextUtils.isEmpty(freq))
        coreMap.put(Integer.valueOf(1), "0");
      else {
        coreMap.put(Integer.valueOf(1), freq);
      }
    }
    return coreMap;
  }

  public static Map<Integer, String> getFrequencyMap()
  {
    // Reloads whenever the table is missing or empty.
    if ((frequencyTable == null) || (frequencyTable.isEmpty()))
    {
      frequencyTable = FrequencyTable.loadFrequencyTable();
    }
    return frequencyTable.getFrequencyMap();
  }

  public static String getCurrentFrequency()
  {
    return readCoreFrequency(0);
  }

  public static String getScalingGovernor()
  {
    return readProcessOutput(new String[] { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" });
  }

  /**
   * Returns frequencyCount / 5; for example, a table of 11 entries gives 2, and an empty table
   * gives 0.
   */
  public static int getIndexOneFifth()
  {
    if ((frequencyTable == null) || (frequencyTable.isEmpty()))
    {
      frequencyTable = FrequencyTable.loadFrequencyTable();
    }
    return frequencyTable.getIndexByType(2);
  }

  /**
   * Returns 1 when slot 0 holds the "0" entry that loadFrequencyTable may add, and 0 otherwise,
   * which is the first index holding a real frequency.
   */
  public static int getZeroFrequencyFlag()
  {
    if ((frequencyTable == null) || (frequencyTable.isEmpty()))
    {
      frequencyTable = FrequencyTable.loadFrequencyTable();
    }
    return frequencyTable.getIndexByType(1);
  }

  /**
   * Returns frequencyCount / 2; for example, 11 entries give 5.
   */
  public static int getMiddleIndex()
  {
    if ((frequencyTable == null) || (frequencyTable.isEmpty()))
    {
      frequencyTable = FrequencyTable.loadFrequencyTable();
    }
    return frequencyTable.getIndexByType(3);
  }

  /**
   * Returns frequencyCount - 1, the lowest frequency because the table is sorted from high to low;
   * an empty table gives -1.
   */
  public static int getLastIndex()
  {
    if ((frequencyTable == null) || (frequencyTable.isEmpty()))
    {
      frequencyTable = FrequencyTable.loadFrequencyTable();
    }
    return frequencyTable.getIndexByType(5);
  }

  /**
   * The same string is the platform name that setFrequencyRange passes to buildSetFrequencyCommand
   * to choose the command style.
   */
  public static String getScalingDriver()
  {
    if (TextUtils.isEmpty(cachedScalingDriver))
    {
      cachedScalingDriver = readProcessOutput(new String[] { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver" });
    }
    return cachedScalingDriver;
  }

  public static String getMaxFrequency()
  {
    String value;
    if (!TextUtils.isEmpty(cachedMaxFrequency))
    {
      value = cachedMaxFrequency;
    }
    else
    {
      cachedMaxFrequency = readProcessOutput(new String[] { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" });
      value = cachedMaxFrequency;
    }
    return value;
  }

  public static String getMinFrequency()
  {
    String value;
    if (!TextUtils.isEmpty(cachedMinFrequency))
    {
      value = cachedMinFrequency;
    }
    else
    {
      cachedMinFrequency = readProcessOutput(new String[] { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" });
      value = cachedMinFrequency;
    }
    return value;
  }

  /**
   * Substring test on the given name; a null or empty name gives false.
   */
  public static boolean isMsmPlatform(String platformName)
  {
    return (!(TextUtils.isEmpty(platformName))) && (platformName.indexOf("msm") > -1);
  }

  public static boolean isExynosPlatform(String platformName)
  {
    return (!(TextUtils.isEmpty(platformName))) && (platformName.indexOf("exynos") > -1);
  }

  /**
   * The flag adds scaling_governor to the files that must pass areFilesWritable; a null context
   * throws before any file is checked.
   */
  public static boolean isCpufreqWritable(Context context, boolean isSamsungPlatform)
  {
    if (context == null)
    {
      throw new IllegalArgumentException();
    }
    String[] files;
    if (isSamsungPlatform)
    {
      files = new String[] { "scaling_max_freq", "scaling_min_freq", "scaling_governor" };
    }
    else
    {
      files = new String[] { "scaling_max_freq", "scaling_min_freq" };
    }
    return areFilesWritable(context, files);
  }

  /**
   * Returns the result RootTools reports for the echo into cpu0's scaling_governor; a null or
   * empty mode throws before any command is built.
   */
  public static boolean setScalingGovernor(Context context, String mode)
  {
    if (TextUtils.isEmpty(mode))
    {
      throw new IllegalArgumentException();
    }
    // Quote the value so the root shell treats it as a single literal argument
    String quotedMode = "'" + mode.replace("'", "'\\''") + "'";
    String cmd = new StringBuilder().append(String.format("echo %s > %s\n", new Object[] { quotedMode, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" })).append("\n").toString();
    return RootTools.executeCommandSyncResult(context, null, cmd);
  }

  /**
   * Indexes are FrequencyTable positions, not frequencies, and negative ones throw. The scaling
   * driver string selects the command style. Nothing runs when the built command is empty, for
   * example when the driver could not be read.
   */
  public static void setFrequencyRange(Context context, int maxIndex, int minIndex)
  {
    AppLog.logToLogcat("CpuFM", "setFrequency    maxIndex = " + maxIndex + " minIndex = " + minIndex);
    if ((context == null) || (maxIndex < 0) || (minIndex < 0))
    {
      throw new IllegalArgumentException();
    }
    String command = buildSetFrequencyCommand(getScalingDriver(), maxIndex, minIndex);
    AppLog.logToLogcat("CpuFM", "setFrequency    command = " + command);
    if (!(TextUtils.isEmpty(command)))
    {
      RootTools.executeCommand(context, "", command);
    }
  }

  /**
   * Works like setFrequencyRange, but the caller supplies the name that selects the command style
   * instead of the scaling driver.
   */
  public static void setFrequencyRangeForPlatform(Context context, String platform, int maxIndex, int minIndex)
  {
    AppLog.logToLogcat("CpuFM", "setFrequency    maxIndex = " + maxIndex + " minIndex = " + minIndex);
    if ((context == null) || (maxIndex < 0) || (minIndex < 0))
    {
      throw new IllegalArgumentException();
    }
    String command = buildSetFrequencyCommand(platform, maxIndex, minIndex);
    AppLog.logToLogcat("CpuFM", "setFrequency    command = " + command);
    if (!(TextUtils.isEmpty(command)))
    {
      RootTools.executeCommand(context, "", command);
    }
  }

  /**
   * Prepares scaling_max_freq and scaling_min_freq, plus scaling_driver when the flag is set, and
   * returns the result of grantWriteAccess.
   */
  public static boolean grantFrequencyWriteAccess(Context context, boolean isSamsunPlatform)
  {
    if (context == null)
    {
      throw new IllegalArgumentException();
    }
    String[] args;
    if (isSamsunPlatform)
    {
      args = new String[] { "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver" };
    }
    else
    {
      args = new String[] { "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" };
    }
    return grantWriteAccess(context, args);
  }

  /**
   * Returns "" when no command applies. For a name containing the marker tested below, the index
   * itself, not a frequency, is echoed into whichever of two /sys/power files exists first.
   * Otherwise both indexes are looked up in the frequency table, and the current scaling_max_freq
   * decides the order of the two writes.
   */
  private static String buildSetFrequencyCommand(String platformName, int maxIndex, int minIndex)
  {
    String commands;
    if (TextUtils.isEmpty(platformName))
    {
      commands = "";
    }
    else if ((!(TextUtils.isEmpty(platformName))) && (platformName.indexOf("mtk") >= 0))
    {
      if (new File("/sys/power/cpufreq_limited_freq").exists())
      {
        String limitCmd = String.format("echo %s > %s\n", new Object[] { Integer.valueOf(maxIndex), "/sys/power/cpufreq_limited_freq" });
        commands = new StringBuilder().append(limitCmd).append("\n").toString();
      }
      else if (new File("/sys/power/cpufreq_freq_test").exists())
      {
        String testCmd = String.format("echo %s > %s\n", new Object[] { Integer.valueOf(maxIndex), "/sys/power/cpufreq_freq_test" });
        commands = new StringBuilder().append(testCmd).append("\n").toString();
      }
      else
      {
        commands = "";
      }
    }
    else 
    {
      if ((frequencyTable == null) || (frequencyTable.isEmpty()))
      {
        frequencyTable = FrequencyTable.loadFrequencyTable();
      }
      String maxFrequency = frequencyTable.getFrequency(maxIndex);
      String minFrequency = frequencyTable.getFrequency(minIndex);
      if ((TextUtils.isEmpty(maxFrequency)) || (TextUtils.isEmpty(minFrequency)))
      {
        throw new IllegalArgumentException();
      }
      String curScalingFreq = readProcessOutput(new String[] { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" });
      AppLog.logToLogcat("CpuFM", "getStandardWriteFreqCommand   curScalingFreq = " + curScalingFreq);
      // If the current maximum cannot be read, no write is built, because the ordering below
      // depends on it.
      if (TextUtils.isEmpty(curScalingFreq))
      {
        commands = "";
      }
      else
      {
        // The write order depends on the current scaling maximum
        StringBuilder sb = new StringBuilder();
        // This ordering keeps the minimum at or below the maximum in force at each step, given
        // minFrequency ≤ maxFrequency. Example: current 1500000, new max 1000000 and new min
        // 300000 write the min first, then lower the max. When raising the max, it goes first, so
        // a new min above the old max is not written against it.
        if (Integer.valueOf(curScalingFreq).intValue() > Integer.valueOf(maxFrequency).intValue())
        {
          // In this branch scaling_min_freq is written before scaling_max_freq, the reverse of
          // the else branch.
          String cmd1 = String.format("echo %s > %s\n", new Object[] { minFrequency, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" });
          sb.append(cmd1).append("\n");
          String cmd2 = String.format("echo %s > %s\n", new Object[] { maxFrequency, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" });
          sb.append(cmd2).append("\n");
        }
        else
        {
          String cmd3 = String.format("echo %s > %s\n", new Object[] { maxFrequency, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" });
          sb.append(cmd3).append("\n");
          String cmd4 = String.format("echo %s > %s\n", new Object[] { minFrequency, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" });
          sb.append(cmd4).append("\n");
        }
        commands = sb.toString();
      }
    }
    return commands;
  }

  // Checks the "ls -l" listing that each given cpufreq file is root-owned and writable
  private static boolean areFilesWritable(Context context, String[] files)
  {
	BufferedReader reader = null;
    if ((files == null) || (context == null))
    {
    	  throw new IllegalArgumentException();
    }
    boolean writable=true;
    try
    { String cmd="/system/bin/ls -l /sys/devices/system/cpu/cpu0/cpufreq/";
      Process process = Runtime.getRuntime().exec(cmd);
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // index counts the files whose name has matched a listing line. Once it reaches
      // files.length, the next inner step returns true; a listing that ends with fewer matches
      // returns false.
      int counter = files.length;
      int index = 0;
      while (true)
      {
        String result = reader.readLine();
        if (result == null)
          break;
        for (String filePath : files)
        {
          if (counter == index)
          {
            try
            {
              reader.close();
            }
            catch (IOException e)
            {
            }
            return true;
          }
          if (result.indexOf(filePath) >= 0)
          {
            index++;
            if (TextUtils.isEmpty(result) || TextUtils.isEmpty(filePath))
            {
                throw new IllegalArgumentException();
            }
            // A matched line passes only if it contains "root" and a 'w' at position 2 or later;
            // for example, "-rw-r--r-- root root ... scaling_max_freq" passes. The first failing
            // file ends the scan with false.
            writable = ((result.indexOf("root") > -1) && (result.indexOf("w", 2) > -1));
            if (!(writable))
            {
              try
              {
                reader.close();
              }
              catch (IOException e)
              {
              }
              return false;
            }
          }
        }
      }
      if (index < counter)
      {
        try
        {
        	reader.close();
        }
        catch (IOException e)
        {
        }
        return false;
      }
      try
      {
    	  reader.close();
      }
      catch (IOException e)
      {
      }
      return true;
    }
    catch (IOException e)
    {
      // If ls fails to start or its output cannot be read, control falls through to the final
      // return false.
      Log.e("CpuFM", e.getMessage()); }
    finally
    {
      if (reader != null)
        try
        {
        	reader.close();
        }
        catch (IOException e)
        {
        }
    }
    return false;
  }

  /**
   * Returns "" when the cpuN directory is missing or an exception occurs, "0" when
   * scaling_cur_freq is missing or its first line is empty, and the trimmed first line otherwise.
   */
  private static String readCoreFrequency(int index)
  {
    String freq = null;
    // Replacing the single '0' turns cpu0 into cpuN; for example, index 3 gives
    // /sys/devices/system/cpu/cpu3.
    String cpuPath = "/sys/devices/system/cpu/cpu0".replace("0", String.valueOf(index));
    try {
        if (index == 0) {
            cpuPath = "/sys/devices/system/cpu/cpu0";
        }
        if (!new File(cpuPath).exists()) {
            return  "";
        } else {
            String curFreq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
            if (index == 0)
                curFreq =  "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
            else
            	curFreq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq".replace("0", String.valueOf(index));
            if (!new File(curFreq).exists()) {
                freq = "0";
                return freq;
            } else {
                BufferedReader br1;
                br1 = new BufferedReader(new FileReader(curFreq));
                try {
                    {
                      String line = null;
                      line = br1.readLine();
                      if (!(TextUtils.isEmpty(line))) {
                    	  freq = line.trim();
                        return  freq;
                      }
                      freq = "0";
                      return freq;
                    }
                } catch (Exception e) {
                	 Log.e("CpuFM", e.getMessage(), e);
                } finally {
                    try {
                        if (br1 != null)
                            br1.close();
                    } catch (IOException e2) {
                    }
                }
            }

        }
    } catch (Exception e) {
        Log.e("CpuFM", e.getMessage(), e);
    }
    return  "";

  }

  /**
   * Runs the command and returns its whole standard output, trimmed, read in 24-byte chunks that
   * are appended as strings. Returns "" on no output or an IOException; a null array throws.
   */
  private static String readProcessOutput(String[] args)
  {
    if (args == null)
    {
      throw new IllegalArgumentException();
    }
    String result = "";
    InputStream in = null;
    try
    {
        ProcessBuilder cmd;
        cmd = new ProcessBuilder(args);
        Process process = cmd.start();

        in = process.getInputStream();

        byte[] re = new byte[24];
        String curState = "";
        while (in.read(re) != -1) {
            curState = curState + new String(re);
        }
        if (TextUtils.isEmpty(curState)) {
            return "";
        }
        result = curState.trim();
        return result;
    } catch (IOException ex) {
        Log.e("CpuFM", ex.getMessage());

        return "";
    } finally {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
    }
  }

  /**
   * Appends a "chown root.root" line and a "chmod 664" line for each file, then runs the whole
   * batch through RootTools in one call and returns its result. A null context, a null array or an
   * empty array throws.
   */
  private static boolean grantWriteAccess(Context context, String[] files)
  {
    if ((context == null) || (files == null) || (files.length <= 0))
    {
      throw new IllegalArgumentException();
    }
    StringBuilder backQueue = new StringBuilder();
    for (String file : files)
    {
      backQueue.append("chown root.root ").append(file).append(" \n").append("chmod 664 ").append(file).append(" \n");
    }
    return RootTools.executeCommandSyncResult(context, null, backQueue.toString());
  }
}
