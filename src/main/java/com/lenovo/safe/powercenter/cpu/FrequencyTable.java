/*
 * Builds an index-to-frequency table from cpu0's cpufreq time_in_state statistics.
 * loadFrequencyTable takes the first column of each line, sorts the values from highest to lowest
 * and stores them under consecutive indexes. An extra "0" entry goes at index 0 when
 * DeviceConsumption.getSuperRate() returns 0. frequencyCount, fixed at construction, bounds
 * getFrequency and drives the fractional positions returned by getIndexByType.
 */
package com.lenovo.safe.powercenter.cpu;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.safe.powercenter.endurance.DeviceConsumption;
import com.lenovo.safe.powercenter.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FrequencyTable
{
  /**
   * After a load with entries, keys run from 0 to frequencyCount-1; values are frequency strings
   * as written in time_in_state.
   */
  private Map<Integer, String> frequencyMap;
  private int frequencyCount;

  /**
   * Returns an empty table when time_in_state is missing or no lines could be parsed.
   */
  public static FrequencyTable loadFrequencyTable()
  {
    FrequencyTable table = null;

    File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
    if (!(file.exists()))
    {
      return new FrequencyTable(0);
    }
    List<String> freqList = readTimeInState();
    int size = freqList.size();
    if (size <= 0)
    {
      table = new FrequencyTable(0);
    } else {
      sortDescending(freqList);
      int index = 0;
      int superRate = DeviceConsumption.getSuperRate();
      // A zero super rate reserves index 0 for "0" and shifts real frequencies up by one. For
      // example, 1200000, 800000 and 400000 become 0→"0", 1→1200000, 2→800000, 3→400000, with
      // frequencyCount 4.
      if (superRate == 0) {
        table = new FrequencyTable(size + 1);
        table.putFrequency(0, "0");
        ++index;
      }
      else
        table = new FrequencyTable(size);
      
      for (String freq : freqList)
      {
        table.putFrequency(index, freq);
        ++index;
      }
    }
    return table;
  }

  private static void sortDescending(List<String> freqList)  {
    // Insertion sort on the numeric values: entries smaller than freq are shifted one place right,
    // then freq fills the gap, leaving the list in descending order.
    for (int i = 1; i < freqList.size(); ++i)
    {
      String freq = freqList.get(i);
      int j = i - 1;
      while ((j >= 0) && (Integer.valueOf(freqList.get(j)).intValue() < Integer.valueOf(freq).intValue()))
      {
        freqList.remove(j + 1);
        freqList.add(j + 1, freqList.get(j));
        --j;
      }
      freqList.remove(j + 1);
      freqList.add(j + 1, freq);
    }
  }

  private static List<String> readTimeInState()  {
    File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
    if (!(file.exists()))
    {
      return new ArrayList(0);
    }
    List list = new ArrayList();
    BufferedReader bufferReader = null;
    try
    {
      bufferReader = new BufferedReader(new FileReader(file));
      String freq = null;
      // Each line is read as "<frequency> <time>". Reading stops at end of file, at an empty line,
      // or at a line without a space (char 32).
      while ((!(TextUtils.isEmpty(freq = bufferReader.readLine()))) && (freq.indexOf(32) >= 0))
      {
        freq = freq.substring(0, freq.indexOf(32)).trim();
        list.add(freq);
      }
    }
    catch (IOException ex)
    {
      Log.e("FR", ex.getMessage());

      if (bufferReader != null)
        try
        {
          bufferReader.close();
        }
        catch (IOException e)
        {
        }
    }
    finally
    {
      if (bufferReader != null)
        try
        {
          bufferReader.close();
        }
        catch (IOException e)
        {
        }
    }
    return list;
  }

  private FrequencyTable(int totalFreqsSize)  {
    this.frequencyCount = 0;
    this.frequencyMap = null;

    this.frequencyCount = totalFreqsSize;
    this.frequencyMap = new HashMap(this.frequencyCount);
  }

  public final String getFrequency(int index)  {
    if (this.frequencyMap == null)
    {
      return "";
    }
    // An index outside 0 to frequencyCount-1 throws, so on an empty table every index throws.
    if ((index < 0) || (index >= this.frequencyCount))
    {
      throw new IllegalArgumentException();
    }
    return ((String)this.frequencyMap.get(Integer.valueOf(index)));
  }

  /**
   * Type 1 gives the first real-frequency index: 1 after a "0" entry, else 0. Types 2, 3 and 4
   * divide frequencyCount by 5, 2 and 3, and type 5 gives the last index; with 11 entries they
   * give 1, 2, 5, 3 and 10. Any other type throws.
   */
  public final int getIndexByType(int type)  {
    int index = 0;
    switch (type)
    {
    case 1:
      if ("0".equals(this.frequencyMap.get(Integer.valueOf(0)))) {
        index = 1;
      } else
        index = 0;
      break;
    case 2:
      index = this.frequencyCount / 5;
      break;
    case 3:
      index = this.frequencyCount / 2;
      break;
    case 4:
      index = this.frequencyCount / 3;
      break;
    case 5:
      index = this.frequencyCount - 1;
      break;
    default:
      throw new IllegalArgumentException();
    }
    return index;
  }

  public final boolean isEmpty()  {
    return ((this.frequencyMap == null) || (this.frequencyMap.size() == 0));
  }

  /**
   * Rejects an empty frequency or a negative index with IllegalArgumentException before storing.
   */
  private void putFrequency(int index, String frequency)  {
    
    if ((TextUtils.isEmpty(frequency)) || (index < 0))
    {
      throw new IllegalArgumentException();
    }
    this.frequencyMap.put(Integer.valueOf(index), frequency);
    AppLog.logToLogcat("FR", "add    index = " + index + " frequency = " + frequency);
  }

  final Map<Integer, String> getFrequencyMap()  {
    return this.frequencyMap; }
}
