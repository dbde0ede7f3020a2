/*
 * Reports cumulative byte counts for mobile and Wi-Fi by reading interface counters from sysfs.
 * The static block builds the candidate counter files once, one array per direction and network
 * type. For each array, the first existing file that opens supplies the value. Each getter adds
 * the receive and transmit results.
 */
package com.lenovo.safe.powercenter.network;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class NetTrafficStats
{
  private static final File[] mobileTxFiles;
  private static final File[] mobileRxFiles;
  private static final File[] wifiTxFiles;
  private static final File[] wifiRxFiles;

  private static File[] createMobileStatFiles(String style)
  {
    // Mobile candidates are tried in order: ccmni0 first, then rmnet0.
    File[] files = new File[2];
    files[0] = new File("/sys/class/net/ccmni0/statistics/" + style);
    files[1] = new File("/sys/class/net/rmnet0/statistics/" + style);
    return files;
  }

  private static File[] createWifiStatFiles(String style)
  {
    // Wi-Fi candidates are tried as wlan0, then tiwlan0, then eth0.
    File[] files = new File[3];
    files[0] = new File("/sys/class/net/wlan0/statistics/" + style);
    files[1] = new File("/sys/class/net/tiwlan0/statistics/" + style);
    files[2] = new File("/sys/class/net/eth0/statistics/" + style);
    return files;
  }

  private static long readTrafficBytes(File[] files)
  {
    int count = files.length;
    RandomAccessFile rafile = null;
    if (count > 0)
      for (int i = 0; i < count; i++) {
        File localFile = files[i];
        if (localFile.exists())
          try {
            rafile = new RandomAccessFile(localFile, "r");
            String log = "r " + localFile.getAbsolutePath();
            // The first file that opens decides the result; a parse failure there returns -1
            // without trying later files.
            return readCounterLine(rafile);
          } catch (IOException localIOException) {
            Log.w("NetTraffic", "Exception opening TCP statistics file " + localFile.getAbsolutePath(), localIOException);
          }
      }
    // Reached when no candidate exists or every existing one failed to open.
    return -1L;
  }

  private static long readCounterLine(RandomAccessFile raf)
  {
    try
    {
      // Only the first line is parsed as a decimal long; an empty file gives a null line, the
      // parse throws, and -1 is returned.
      return Long.valueOf(raf.readLine()).longValue();
    } catch (Exception localException) {
    }
    finally
    {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException localIOException2) {
        }
      }
    }
    return -1L;
  }

  public static long getMobileTraffic()
  {
    long rxBytes = readTrafficBytes(mobileRxFiles);
    long txBytes = readTrafficBytes(mobileTxFiles);
    // For example, 1,000 received plus 500 sent gives 1,500; either part is -1 when it cannot be
    // read.
    return rxBytes + txBytes;
  }

  public static long getWifiTraffic(){
	long rxBytes = readTrafficBytes(wifiRxFiles);
	long txBytes = readTrafficBytes(wifiTxFiles);
	return rxBytes + txBytes;
  }

  static {
    mobileTxFiles = createMobileStatFiles("tx_bytes");
    mobileRxFiles = createMobileStatFiles("rx_bytes");
    wifiTxFiles = createWifiStatFiles("tx_bytes");
    wifiRxFiles = createWifiStatFiles("rx_bytes");
  }
}
