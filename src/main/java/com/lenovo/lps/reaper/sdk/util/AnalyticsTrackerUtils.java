/*
 * Static helpers for an analytics SDK: run a shell command and keep the output lines that match,
 * fetch a URL's HTTP status, resolve a host name to dotted addresses, URL-encode or sanitize text,
 * deflate byte arrays, and write or read a file under external storage. The methods share no
 * state, and each call stands alone. Most of them catch failures, log them through TLog and return
 * a fallback value rather than throw. The storage helpers do nothing unless external storage
 * reports itself mounted.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Environment;

import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.zip.Deflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public final class AnalyticsTrackerUtils {

  private static final String TAG = AnalyticsTrackerUtils.class.getName();

  /**
   * exe command.
   * 
   * @param command
   *          the command
   * @param flag
   *          the flag to filter the result lines
   * @return the string
   */
  public static String execCommand(String command, final String flag) {
    Process process = null;
    LineNumberReader reader = null;
    InputStream in = null;

    // Holds the matching lines joined by newlines, with no trailing newline.
    StringBuilder res = new StringBuilder();
    try {
      process = Runtime.getRuntime().exec(command);
      in = process.getInputStream();
      reader = new LineNumberReader(new InputStreamReader(in));
      String line = "";
      int i = 0;
      while ((line = reader.readLine()) != null) {
        // Only the line is lowercased, not the flag, so a flag with capitals matches nothing. An
        // empty flag matches every line, because indexOf("") is 0.
        if (line.toLowerCase().indexOf(flag) != -1) {
          // i counts the lines already appended, so a newline goes only between two matches.
          if (i > 0) {
            res.append("\n");
          }
          res.append(line);
          i++;
        }
      }
    } catch (Exception e) {
      TLog.e(TAG, "", e);
      // On failure the caller gets the exception's message in place of the command output.
      return e.getMessage();
    } finally {
      try {
        reader.close();
        in.close();
        process.destroy();
      } catch (Exception e) {
        // Do nothing
      }
    }
    return res.toString();
  }

  public static String execCommand(String command) {
    // The empty flag keeps every output line.
    return execCommand(command, "");
  }

  /**
   * Gets the http response code.
   * 
   * @param url
   *          the url
   * @return the http response code
   */
  public static int getHttpResponseCode(String url) {
    // -1 is the result for a null URL and for any failed request.
    int errorCode = -1;
    if (null == url || url.length() == -1) {
      return errorCode;
    }
    if (!url.startsWith("http")) {
      url = "http://" + url;
    }

    DefaultHttpClient client = new DefaultHttpClient();
    try {
      HttpGet get = new HttpGet(url);
      HttpParams params = new BasicHttpParams();
      // SO_TIMEOUT limits how long a read waits for data; it does not limit connecting.
      params.setParameter(CoreConnectionPNames.SO_TIMEOUT, ServerConfigManager.getInstance()
          .getHttpTimeoutMillis());
      get.setParams(params);
      HttpResponse response = client.execute(get);
      // Any status, including 404 or 500, is returned as is; only exceptions give -1.
      return response.getStatusLine().getStatusCode();
    } catch (Exception e) {
      TLog.e(TAG, "", e);
    } finally {
      // Runs on success and on failure, so the client's connections are released on both paths.
      client.getConnectionManager().shutdown();
    }
    return errorCode;
  }

  /**
   * the domain to ip.
   * 
   * @param domainName
   *          the domain name
   * @return the string
   */
  public static String domainResolve(final String domainName) {
    // Addresses are comma-separated and each is written as dotted decimal bytes, so IPv6 addresses
    // come out as sixteen dotted numbers.
    StringBuilder addressList = new StringBuilder();
    try {
      InetAddress[] addressArray = InetAddress.getAllByName(domainName);
      byte[] ipbyte;
      int k = 0;
      for (int i = 0; i < addressArray.length; i++) {
        if (k > 0)
          addressList.append(",");
        ipbyte = addressArray[i].getAddress();
        int j = 0;
        for (int m = 0; m < ipbyte.length; m++) {
          if (j > 0)
            addressList.append(".");
          // Masking turns the signed byte into 0 to 255, for example byte -64 becomes 192.
          addressList.append(ipbyte[m] & 0xff);
          j++;
        }
        k++;
      }
    } catch (Exception e) {
      // After a failure the result holds whatever was appended so far, usually an empty string.
      TLog.e(TAG, "", e);
    }
    return addressList.toString();
  }

  /**
   * Encode.
   * 
   * @param str
   *          the str
   * @return the string
   */
  public static String encode(String str) {
    try {
      if (null != str) {
        str = URLEncoder.encode(str, "UTF-8");
        // URLEncoder writes a space as '+'. A literal plus was already encoded as %2B, so only
        // spaces change here: "a b" becomes "a+b" and then "a%20b".
        str = str.replace("+", "%20");
      } else {
        // A null input yields an empty string.
        str = "";
      }
    } catch (UnsupportedEncodingException e) {
      TLog.e(TAG, "exception when encode, str is: " + str);
    }
    return str;
  }

  /**
   * Replace invalid character.
   * 
   * @param msg
   *          the msg
   * @return the string
   */
  public static String replaceInvalidCharacter(String msg) {
    try {
      // Every character outside digits, letters, space and / ( ) : , ; * + = _ . - becomes one
      // '?', so "héllo!" becomes "h?llo?". A null msg throws inside the try and is returned as
      // null.
      msg = msg.replaceAll("[^0-9a-zA-Z /():,;*+=_.-]", "?");
    } catch (Exception e) {
      TLog.e(TAG, "exception when replace, str is: " + msg);
    }
    return msg;
  }

  /**
   * Null gives null and an empty array gives an empty array with no zlib header; any other input
   * gives zlib-wrapped deflate output.
   */
  public static final byte[] compress(byte[] data) {
    if (data == null) {
      return null;
    }

    if (data.length == 0) {
      return new byte[0];
    }

    Deflater compresser = new Deflater();
    compresser.setLevel(Deflater.BEST_COMPRESSION);
    compresser.setInput(data);
    compresser.finish();
    // The input length is only the initial capacity; the stream grows if the output is larger.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
    byte[] buf = new byte[1024];
    // finished() turns true only after finish() and once all output has been drained in 1024-byte
    // chunks.
    while (!compresser.finished()) {
      int i = compresser.deflate(buf);
      bos.write(buf, 0, i);
    }
    try {
      bos.close();
    } catch (IOException e) {
      TLog.e(TAG, "exception when close output stream. " + e.getMessage());
    }
    // Frees the deflater's native memory; the deflater cannot be used after this.
    compresser.end();
    return bos.toByteArray();
  }

  public static void writeSDCard(String path, String data) {
    if (null == data || data.length() == 0) {
      return;
    }
    boolean writeFailed = false;
    FileOutputStream outStream = null;
    String sDStateString = Environment.getExternalStorageState();
    TLog.i(TAG, "sDStateString: " + sDStateString);
    if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
      try {
        // The path is appended straight to the storage root, so it needs to start with a
        // separator.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
        TLog.i(TAG, "sdcard file path: " + file.getAbsolutePath());
        if (!file.getParentFile().exists()) {
          // mkdir creates only the last missing directory, not deeper ancestors.
          file.getParentFile().mkdir();
        }
        if (!file.exists()) {
          file.createNewFile();
        }
        if (file.exists()) {
          // Opening without append mode replaces any earlier content.
          outStream = new FileOutputStream(file);
          // The string is encoded with the platform default charset.
          outStream.write(data.getBytes());
          outStream.flush();
        } else {
          TLog.e(TAG, "fail to create file on sd card.");
          writeFailed = true;
        }
      } catch (Exception e) {
        TLog.e(TAG, "", e);
        writeFailed = true;
      } finally {
        if (null != outStream) {
          if (writeFailed) {
            try {
              outStream.close();
            } catch (IOException e) {
            }
          } else {
            try {
              outStream.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
  }

  /**
   * Returns null when storage is not mounted or the file does not exist.
   */
  public static byte[] readSDCardFileContent(String path) {
    byte[] fileContent = null;
    boolean readFailed = false;
    FileInputStream inStream = null;
    String sDStateString = Environment.getExternalStorageState();
    TLog.i(TAG, "sDStateString: " + sDStateString);
    if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
      try {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
        if (file.exists()) {
          // The length is cast to int, and the array is created before the stream opens, so if the
          // read fails a partly filled array is still returned.
          fileContent = new byte[(int) file.length()];
          inStream = new FileInputStream(file);
          int offset = 0;
          int readBytes = 0;
          // fill the buffer until it is full or the end of the file is reached
          while (offset < fileContent.length
              && (readBytes = inStream.read(fileContent, offset, fileContent.length - offset)) != -1) {
            offset += readBytes;
          }
        }
      } catch (Exception e) {
        TLog.e(TAG, "", e);
        readFailed = true;
      } finally {
        if (null != inStream) {
          if (readFailed) {
            try {
              inStream.close();
            } catch (IOException e) {
            }
          } else {
            try {
              inStream.close();
            } catch (IOException e) {
            }
          }
        }
      }
    }
    return fileContent;
  }

}
