package com.ctc.apps.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/*
 * class for log file write
 */
public class LogFileWriter {

	static int ONE_MB = 1024 * 1024;
	static int MAX_FILE_SIZE = ONE_MB * 10; // Default 10 MB

	private FileOutputStream stream;
	private File file;
	private boolean trimOnOverflow = false;
	private WriteListener listener;

	public interface WriteListener {
		/**
		 * OnWrite event raised when every write executed
		 */
		void onWrite();
	}

	public LogFileWriter(String workDir, String filename, boolean append) throws IOException {
		if (!TextUtils.isEmpty(workDir)) {
			new File(workDir).mkdirs();
			file = new File(workDir + File.separator + filename);
		} else {
			file = new File(Environment.getExternalStorageDirectory() + File.separator + filename);
		}

		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			stream = new FileOutputStream(file, append);

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			// the caller learns that the file cannot be written
			throw e;
		}

	}

	/**
	 * write one byte to file
	 * 
	 * @param b
	 *            byte to be write
	 */
	public void write(byte b) {
		try {
			stream.write(b);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * write bytes to file
	 * 
	 * @param text
	 *            bytes string to be write
	 */
	public void write(String text) {
		if ((file.length() + text.length()) > MAX_FILE_SIZE && trimOnOverflow) {
			trimHead(text.length());
		}
		try {
			byte[] bytes = text.getBytes("gb2312");
			stream.write(bytes);
			stream.flush();
			if (listener != null) {
				listener.onWrite();
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * close stream for file
	 */
	public void close() {
		if (file != null) {
			file = null;
		}
		if (stream != null) {
			try {
				stream.close();
				stream = null;
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	/**
	 * trim log file
	 */
	private boolean trimHead(int newDataSize) {
		try {
			RandomAccessFile f = new RandomAccessFile(file.getAbsolutePath(), "");

			long pos = 0;
			if (newDataSize > MAX_FILE_SIZE / 5) {
				pos = MAX_FILE_SIZE / 5;
				// clamp to the max value if it is larger than max value
			} else if (newDataSize < MAX_FILE_SIZE / 10) {
				pos = MAX_FILE_SIZE / 10;
				// clamp to the min value if it is less than min value
			} else {
				pos = newDataSize;
			}

			f.seek(pos);
			List<byte[]> byteList = new ArrayList<byte[]>();
			byte[] buf = new byte[1024];
			int read;
			while (-1 != (read = f.read(buf))) {
				byteList.add(Arrays.copyOf(buf, read));
			}
			FileOutputStream writer = new FileOutputStream(file.getAbsoluteFile());
			for (byte[] buf2 : byteList) {
				writer.write(buf2);
			}
			f.close();
			writer.close();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return true;
	}

	/**
	 * get real file path
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		String fileName = uri.getPath();
		String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (fileName != null && fileName.startsWith(extRoot)) {
			return fileName;

		} else {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = context.getContentResolver()
					.query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				try {
					int idx = cursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					fileName = cursor.getString(idx);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				} finally {
					cursor.close();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}

		return fileName;
	}
}
