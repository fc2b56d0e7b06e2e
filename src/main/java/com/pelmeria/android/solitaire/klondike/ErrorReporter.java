/*
 * Init installs a single shared instance as the default handler for uncaught exceptions and keeps
 * whichever handler was there before. Each crash is written to a new "stack-<millis>.stacktrace"
 * file in the app's files directory, holding the version, device, thread name and stack trace, and
 * is then passed on to the earlier handler. CheckErrorAndSendMail later joins and deletes all such
 * files. When asked to send, and when D.CRASH_REPORT allows it, it opens a mail composer with that
 * text. Init has to come first, because filePath stays null until it runs.
 */
package com.pelmeria.android.solitaire.klondike;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;

// writes each uncaught exception to a .stacktrace file in the app's files and mails the files on request
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static ErrorReporter instance;
	private Thread.UncaughtExceptionHandler previousHandler;
	private String filePath;
	private String versionName = "";

	public static ErrorReporter getInstance() {
		if (instance == null)
			instance = new ErrorReporter();
		return instance;
	}

	public void Init(Context context) {
		filePath = context.getFilesDir().getAbsolutePath();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the lookup fails, versionName stays "".
			versionName = pi.versionName + " (" + pi.versionCode + ")";
		} catch (Exception e) {
		}
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second Init would store this object as its own previous handler,
		// and every crash would then recurse.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread t, Throwable e) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(new File(filePath, "stack-" + System.currentTimeMillis() + ".stacktrace")));
			out.println("Version: " + versionName);
			out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			out.println("Thread: " + t.getName());
			e.printStackTrace(out);
			out.close();
		} catch (Exception ignored) {
		}
		// The earlier handler still gets the exception, so whatever it does with a crash still
		// happens.
		if (previousHandler != null)
			previousHandler.uncaughtException(t, e);
	}

	private File[] getErrorFiles() {
		File[] files = new File(filePath).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
		// listFiles returns null when the directory cannot be listed, so an empty array is
		// returned and callers can loop without a check.
		return files == null ? new File[0] : files;
	}

	public boolean bIsThereAnyErrorFile() {
		return getErrorFiles().length > 0;
	}

	public void CheckErrorAndSendMail(Context context, boolean send) {
		StringBuilder body = new StringBuilder();
		for (File file : getErrorFiles()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(file));
				String line;
				while ((line = in.readLine()) != null)
					body.append(line).append('\n');
				in.close();
			} catch (Exception e) {
			}
			body.append('\n');
			// Each file is deleted once read, even if reading failed or nothing is sent, so
			// calling with send false just clears the reports.
			file.delete();
		}
		if (send && D.CRASH_REPORT && body.length() > 0) {
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("message/rfc822");
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { D.CrashReport_MailAdress });
			mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " crash report");
			mail.putExtra(Intent.EXTRA_TEXT, body.toString());
			// NEW_TASK lets this start from a context that is not an Activity.
			mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mail);
		}
	}
}
