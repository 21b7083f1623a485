/*
 * Shows a text console listing the files in a fixed log directory and an ANR traces file. It lets
 * the user zip those files to external storage or delete the log files. All methods append to one
 * shared StringBuilder, and updateConsole copies the whole buffer into the TextView. Nothing in
 * the code clears the buffer, so output from each resume and button press builds up. Archiving
 * lists the directory again, streams each non-empty file into a timestamped zip, adds the traces
 * file if present, closes the zip and asks the media scanner to index it.
 */
package com.raltatro.logextractor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.archos.SpxUtil;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogExtractor extends Activity {
	static final String TAG = "LogExtractor";    
	static final boolean DBG = false;

	final File mLogDir = new File("/data/test");
	final File mAnrFile = new File("/data/anr/traces.txt");

	/**
	 * Shared by every method that reports progress; text is only appended.
	 */
	StringBuilder mConsoleBuffer = new StringBuilder(1024);
	TextView mConsoleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Any failure reading package info is swallowed and the title set by the layout stays.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi != null) {
				String title = getResources().getString(R.string.app_name) + " v" + pi.versionName;
				setTitle(title);
			}
		} catch (Exception e) {
		}

		mConsoleView = findViewById(R.id.console);

		Button buttonSave = findViewById(R.id.save_to_storage);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeLogsToZip(mConsoleBuffer);
				updateConsole(mConsoleBuffer);
			}
		});

		Button buttonErase = findViewById(R.id.erase_all);
		buttonErase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseLogs(mConsoleBuffer);
				updateConsole(mConsoleBuffer);
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back to the screen appends a fresh listing under the
		// earlier output.
		getLogFilesInfo(mConsoleBuffer);
		getAnrFileInfo(mConsoleBuffer);
		mConsoleBuffer.append("\n");
		updateConsole(mConsoleBuffer);
		super.onResume();
	}

	private void updateConsole(StringBuilder console) {
		mConsoleView.setText(console.toString());
	}

	/**
	 * The returned string is unused by callers; output reaches the screen through the buffer.
	 * Sizes use integer division, so a 1500-byte file shows as 1KB and anything under 1024 bytes
	 * as 0KB.
	 */
	private String getLogFilesInfo(StringBuilder console) {
		File[] logFiles = mLogDir.listFiles();
		// listFiles gives null when the directory is missing or unreadable; an empty directory
		// gives a zero-length array and prints "Number of Log files: 0".
		if (logFiles == null) {
			console.append("Found no file in " + mLogDir.getPath() + "\n");
			return console.toString();
		}

		console.append("Number of Log files: " + logFiles.length + "\n");
		for (int i=0; i<logFiles.length; i++) {
			console.append(logFiles[i].getName() + "\t" + logFiles[i].length() / 1024 + "KB\n");
		}
		return console.toString();
	}

	private String getAnrFileInfo(StringBuilder console) {
		if (mAnrFile == null || !mAnrFile.exists()) {
			console.append("Found no ANR file");
			return console.toString();
		}

		console.append(mAnrFile.getPath() + "\t" + mAnrFile.length() / 1024 + "KB\n");
		return console.toString();
	}

	private void writeLogsToZip(StringBuilder console) {
		File[] logFiles = mLogDir.listFiles();
		if (logFiles == null) {
			console.append("Found no file in " + mLogDir.getPath());
			return;
		}
		File zipFile = new File(getOutputZipFilename());
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed to create zip file " + zipFile.getPath(), e);
			console.append("Failed to create zip file " + zipFile.getPath() + "\n");
			return;
		}

		console.append("Saving logs to file " + zipFile.getPath() + "...\n");
		updateConsole(mConsoleBuffer);

		FileInputStream fis;
		ZipEntry ze;
		for (int i=0; i<logFiles.length; i++) {
			// Zero-length files get no zip entry.
			if (logFiles[i].length() != 0) { // Don't save empty file
				try {
					fis = new FileInputStream(logFiles[i]);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Failed to open log file " + logFiles[i].getPath(), e);
					console.append("Failed to open log file " + logFiles[i].getPath() + "\n");
					continue;
				}
				// Entries use the bare file name, so the archive is flat and the traces file sits
				// beside the logs.
				ze = new ZipEntry(logFiles[i].getName());
				try {
					zipOut.putNextEntry(ze);
					byte[] buff = new byte[10240];
					int read;
					// read returns -1 at end of stream, ending the loop; data is copied in
					// 10240-byte chunks.
					while((read = fis.read(buff, 0, buff.length)) > 0) {
						zipOut.write(buff, 0, read);
					}
					zipOut.closeEntry();
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "Read/Write error", e);
					console.append("Read/Write error\n");
				}
			}
		}

		if (mAnrFile != null && mAnrFile.exists()) {
			try {
				fis = new FileInputStream(mAnrFile);
				ze = new ZipEntry(mAnrFile.getName());
				try {
					zipOut.putNextEntry(ze);
					byte[] buff = new byte[10240];
					int read;
					while((read = fis.read(buff, 0, buff.length)) > 0) {
						zipOut.write(buff, 0, read);
					}
					zipOut.closeEntry();
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "ANR Read/Write error", e);
					console.append("ANR Read/Write error\n");
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed to open log file " + mAnrFile.getName(), e);
				console.append("Failed to create zip file " + mAnrFile.getName() + "\n");
			}
		}

		try {
			// Closing writes the zip central directory, which a reader needs to open the archive.
			zipOut.close();
		} catch (IOException e) {
			Log.e(TAG, "zipOut.close()", e);
			console.append("zipOut.close error\n");
		}

		// Let the media scanner pick up the new archive
		Uri zipFileUri = Uri.parse("file://" + zipFile.getPath());
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, zipFileUri));
		console.append("\ndone.\n");
		updateConsole(mConsoleBuffer);
	}

	private String getOutputZipFilename() {
		// Produces a name such as "<external storage>/Log_<device>_<firmware>D_<timestamp>.zip",
		// with D replaced by R on user builds.
		String filename = Environment.getExternalStorageDirectory().getPath() + "/";
		filename += "Log" + "_";
		filename += Build.RALTATRO_DEVICE + "_";
		// "R" for user builds, "D" for any other build type
		filename += SpxUtil.getFirmwareVersion() + (Build.TYPE.equals("user") ? "R" : "D");
		filename += "_" + getHumanReadableDate();
		filename += ".zip";
		return filename;
	}

	private void eraseLogs(StringBuilder console) {
		File[] logFiles = mLogDir.listFiles();
		if (logFiles == null) {
			console.append("Found no file in " + mLogDir.getPath());
			return;
		}

		for (int i=0; i<logFiles.length; i++) {
			logFiles[i].delete();
			console.append("deleting file " + logFiles[i].getName() + "\n");
		}

		console.append("\ndone.");
		console.append("\nYou must reboot the device to get log files created again.\n");
	}

	private String getHumanReadableDate() {
		// Quoted letters are literal text, giving a timestamp like year-month-day-HHhMMmSSsMMMms.
		// The milliseconds keep two saves in the same second from sharing a name.
		String humanReadableDateFormat = "yyyy-MM-dd-HH'h'mm'm'ss's'SSS'ms'";
		// Locale.US keeps the digits and format the same whatever the device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat(humanReadableDateFormat, Locale.US);
		return dateFormat.format(new Date());
	}
}
