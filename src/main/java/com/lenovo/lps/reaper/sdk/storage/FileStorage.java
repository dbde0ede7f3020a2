/*
 * Wraps one named file in the app's private files directory as a random-access channel for reading
 * and writing records. initialize must run before the other methods, because they use channel
 * directly. Repeat calls close and reopen the file, while the first call also creates the
 * directory and deletes stale report files. Callers position the channel, then read, write,
 * truncate or flush it.
 */
package com.lenovo.lps.reaper.sdk.storage;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.lenovo.lps.reaper.sdk.util.TLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileStorage {

	private static final String TAG = "FileStorage";
	private Context context;
	private String fileName;
	private RandomAccessFile dataFile;
	private FileChannel channel;
	private String dbFileDirPath;
	private boolean initialized;//标记文件存储是否已经初始化完毕

	public FileStorage(String fileName, Context context) {
		this.fileName = fileName;
		this.context = context;
	}
	
	/**
	 * 初始化并打开文件
	 * 
	 * @throws FileNotFoundException 
	 */
	public void initialize() throws FileNotFoundException {
		// Directory setup and cleanup happen only on the first call. Later calls just reopen the
		// file.
		if(!initialized) {
			dbFileDirPath = context.getFilesDir() + "/";
			File dirFile = new File(dbFileDirPath);
			if(!dirFile.exists()) {
				dirFile.mkdirs();
			}
			deleteOldFiles();
		}		
		
		try {
			// Closes any previously open handles so reopening does not leave two handles on the
			// file.
			destroy();
			// Mode "rw" creates the file if it is missing and keeps existing contents.
			dataFile = new RandomAccessFile(new File(dbFileDirPath + fileName), "rw");
			channel = dataFile.getChannel();
		} catch (FileNotFoundException e) {
			TLog.e(TAG, "Error to Close or Create DataFile. " + e.getMessage());
			throw e;
		} finally {
			// Runs even if opening failed.
			initialized = true;
		}
	}
	
	private void deleteOldFiles() {
		//删除旧版本的上报文件，判断标准是文件名最后缀的版本号
		try {
			File dir = new File(dbFileDirPath);
			// If listFiles returns null, the loop throws NullPointerException, and the catch below
			// logs it.
			File[] files = dir.listFiles();
			String str = "";
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				// Deletes report files whose names start with lenovo_reaper.db but do not end in
				// "10". For example, lenovo_reaper.db9 is removed and lenovo_reaper.db10 is kept.
				if (fileName.startsWith("lenovo_reaper.db")) {
					str = String.valueOf(10);
					if (!fileName.endsWith(str)) {
						files[i].delete();
					}
				}
			}		
		} catch (Exception e) {
			TLog.e(TAG, "Delete DataFile Exception. " + e.getMessage(), e);
		}
	}
	
	/**
	 * 重置文件长度
	 * @param offset 偏移量
	 * @throws IOException 
	 */
	public void truncate(long offset) throws IOException {
		channel.truncate(offset);
	}
	
	/**
	 * 销毁（释放底层资源）
	 */
	public void destroy() {
		if(channel!= null) {
			try {
				channel.close();
				SystemClock.sleep(20);
			} catch (IOException e) {
			}
		}
		if (dataFile != null) {
			try {
				dataFile.close();
				SystemClock.sleep(20);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 移动到此通道的文件中某个位置
	 * @param offset
	 * @throws IOException
	 */
	public void position(Long offset) throws IOException {
		channel.position(offset);
	}
	
	/**
	 * 写入文件
	 * @param byteBuffer
	 * @return write的数据长度
	 * @throws IOException
	 */
	public int writeRecord(ByteBuffer byteBuffer) throws IOException {
		// May write fewer bytes than remain in the buffer. The count returned tells how many were
		// written, from the current channel position.
		int write =  channel.write(byteBuffer);
		return write;
	}
	
	/**
	 * byteBuffer重置并从文件读取
	 * @param byteBuffer
	 * @throws IOException
	 */
	public void readRecord(ByteBuffer byteBuffer) throws IOException {
		// clear, then read up to capacity, then flip, leaves the buffer holding exactly the bytes
		// read, from 0 up to the limit. At end of file the read returns -1 and the limit becomes
		// 0.
		byteBuffer.clear();
		channel.read(byteBuffer);
		byteBuffer.flip();
	}
	
	public void flush() throws IOException {
		// Passing true forces both file content and metadata to storage.
		channel.force(true);
	}


}
