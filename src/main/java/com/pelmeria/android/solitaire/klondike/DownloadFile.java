/*
 * Downloads a cardset file from the URL extra into private storage and, on success, marks it shown
 * in the preferences. onCreate reads the extras, locks the current orientation and starts
 * DownloadFileFromURL. Its onPreExecute shows the horizontal progress dialog, doInBackground
 * streams the file to a temporary name and then calls finalizeDownload on the same worker thread,
 * and onPostExecute closes the dialog. finalizeDownload renames the temporary file to the cardset
 * name and unzips it for size indices above 13. It then either records prefix + "lcardshown" and
 * finishes or posts an error alert. The error field is the shared result that doInBackground,
 * finalizeDownload and unzip all write.
 */
package com.pelmeria.android.solitaire.klondike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFile extends Activity {

	   /**
     * Progress Dialog type (0 - for Horizontal progress bar)
     * */
    public static final int progress_bar_type = 0; 
    /**
     * Reset at the start of each download; doInBackground, finalizeDownload or unzip can set it,
     * and finalizeDownload reads it after each step.
     */
    public boolean error;
    private String _url;
    private String _name;
    private String _prefix;
    private int cardSizeIndex;

    /**
     * Set by onPause and cleared by onResume; when the download fails while paused, the activity
     * finishes without showing the error alert.
     */
    private boolean _isPaused;
    
	private ProgressDialog pDialog;
	
	/**
	 * The download lands under this name first, is renamed only after a complete copy and is
	 * deleted on failure, so the cardset name never refers to a partial file.
	 */
	private static final String tempName = "cardset.bin";
	private Context _ctx;
	
	SharedPreferences prefs;
	
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        _ctx = this;
	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        Intent curIntent = getIntent();
	        _url = curIntent.getStringExtra("URL");
	        _name = curIntent.getStringExtra("CARDSET_NAME");            
	        _prefix = getIntent().getStringExtra("PREFIX");            
	        // Defaults to 0 when absent; only values above 13 cause the downloaded file to be
	        // unzipped.
	        cardSizeIndex = curIntent.getIntExtra("CARDS_SIZE", 0);
	        mLockScreenRotation();
	        // starting background task to download zip file
	        new DownloadFileFromURL().execute(_url);
	}

	   /**
	    * Locks the orientation the screen has now, since a rotation would recreate the activity
	    * while the task runs; from SDK level 9 the sensor variants still allow the upside-down
	    * turn within the same orientation.
	    */
	   private void mLockScreenRotation()
	    {
	    	// Stop the screen orientation changing during an event
	    	int ver = 0;
	    	try {
	    		// The SDK level comes as a string; if it does not parse, ver stays 0 and the fixed
	    		// orientation constants are used. Any orientation other than portrait or landscape
	    		// leaves rotation unlocked.
	    		ver = Integer.parseInt(android.os.Build.VERSION.SDK);
	    	} catch (NumberFormatException nfe) {
	    		nfe.printStackTrace();
	    	}

	    		switch (getResources().getConfiguration().orientation) {
	    		case Configuration.ORIENTATION_PORTRAIT:
	    			if (ver >= 9) {
	    				new OrientationHelper().setPortraitOrientation(this);
	    			} else {
	    				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    			}

	    			break;
	    		case Configuration.ORIENTATION_LANDSCAPE:
	    			if (ver >= 9) {
	    				new OrientationHelper().setLandscapeOrientation(this);
	    			} else {
	    				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			}
	    			break;
	    		}
	    	
	    }

	    
	   @Override
	   protected void onStop() {
		    super.onStop();

		    // Only a dialog that exists and is showing is dismissed, since dismissDialog throws
		    // for an id whose dialog was never shown.
		    if (pDialog != null && pDialog.isShowing()) {
		        dismissDialog(progress_bar_type);
		      }
		   }

	    /**
	     * Showing Dialog
	     * */
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	// The progress_bar_type case falls into default, and any other id returns null; if
	    	// building the dialog throws NullPointerException, null is returned too.
	    	ProgressDialog dialog = null;
	        switch (id) {
	        case progress_bar_type: 
	        	try
	        	{
	            pDialog = new ProgressDialog(this);
	            pDialog.setMessage(getString(R.string.downloading));
	            pDialog.setIndeterminate(false);
	            pDialog.setMax(100);
	            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            pDialog.setCancelable(false);
	            // A null number format hides the "current/max" count text, leaving only the
	            // percentage.
	            pDialog.setProgressNumberFormat(null);
	            pDialog.show();
	            dialog = pDialog;
	        	}catch (NullPointerException ne)
	        	{
	        		// possible force close crash 
	        	}
	        default:
	        }
	        
	        return dialog;
	    }
	    @Override
		public void onResume() {
	    	super.onResume();
	    	_isPaused = false;
		}

	    @Override
		protected void onPause() {
			_isPaused = true;
			
			super.onPause();
	    }

	    class OrientationHelper {
	    	 
	    	public void setPortraitOrientation(Activity a){
	    		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    	}
	    	
	    	public void setLandscapeOrientation(Activity a){
	    		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    	}
	    	
	    }
	    
	    /**
	     * Background Async Task to download file 
	     * */
		public class DownloadFileFromURL extends AsyncTask<String, String, String> {
	
	        /**
	         * Before starting background thread
	         * Show Progress Bar Dialog
	         * */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            showDialog(progress_bar_type);
	        }
	 
	        /**
	         * Downloading file in background thread
	         * */
	        @Override
	        protected String doInBackground(String... f_url) {
	            error = false;
	            FileOutputStream file = null;
	            InputStream input = null;
	            try {
	            	error = false;
	            	byte data[] = new byte[4096];
	            	long total = 0;
	            	int count;
    				// The output file is opened before connecting, so a failed connection still
    				// leaves a temporary file, which the catch block deletes.
    				file = _ctx.openFileOutput(tempName,Context.MODE_PRIVATE);

	                URL url = new URL(f_url[0]);
	                URLConnection conection = url.openConnection();
	                conection.connect();
	                // this will be useful so that you can show a tipical 0-100% progress bar
	                int lenghtOfFile = conection.getContentLength();
	 
	                // download the file
	                input = conection.getInputStream();
	                while ((count = input.read(data)) != -1) {
	                    total += count;
	                    // publishing the progress....
	                    publishProgress(""+(int)((total*100)/lenghtOfFile) );
	                   file.write(data, 0, count);
	                }	                
	                file.flush();
	                file.close();
	                input.close();
	                System.gc();
	                } catch (Exception e) {
	            	// Closes both streams, removes the partial temporary file and sets error; if a
	            	// close throws, the inner catch still deletes the file and sets error.
	            	try {
	            	if (file != null) file.close();
	            	if (input != null) input.close();
	                _ctx.deleteFile(tempName);
	                error = true;
	            	}catch (Exception z)
            		{
	                _ctx.deleteFile(tempName);
	                error = true;
            		}
	            }
	            // finalizeDownload runs here on the worker thread, before onPostExecute, which is
	            // why its alert is posted with runOnUiThread.
	            finalizeDownload();
	
	            return null;
	        }
	        
	        private void finalizeDownload()
	        {
	            if (!error)
            	{
            		// getFileStreamPath resolves the name inside the app's files directory, so the
            		// rename keeps the file there under the cardset name.
            		File f = _ctx.getFileStreamPath(tempName);
            		if (f.exists() == true)
            		{
            			f.renameTo(_ctx.getFileStreamPath(_name));
            		}else
            		{
            			error = true;
            		}
            	}
            	// unzip runs before the error check below, so a failed extraction also ends in the
            	// error alert; new File(_name) is relative, and unzip prefixes the files
            	// directory.
            	if (!error && cardSizeIndex > 13)
            	{
            		unzip(new File(_name));
            	}
            	if (error) runOnUiThread(new Runnable() {
                    public void run() {
                    	// When the activity is not paused, the alert's Close button finishes it;
                    	// when paused, it finishes at once.
                    	if (!_isPaused)
                    	{
                    		AlertDialog dg = new AlertDialog.Builder(DownloadFile.this).setMessage(getString(R.string.downCardsetError)).setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() 
                    				{
                    		            public void onClick(DialogInterface dialog, int whichButton) 
                    		            {
                    		            	DownloadFile.this.finish();
                    		            }
                    		        }
                    				).setIcon(R.drawable.icon).create();
                    		dg.show();
                    	}
                    	else DownloadFile.this.finish();
                    }
                });
            	else
            	{
        			// On the success path the flag under prefix + "lcardshown" is committed before
        			// the activity finishes.
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putBoolean(_prefix + "lcardshown", true);
        			editor.commit();
            		finish();
            	}
	        	                	
	        }
	
	        /**
	         * Updating progress bar
	         * */
	        @Override
	        protected void onProgressUpdate(String... progress) {
	            // setting progress percentage
	        	if (pDialog != null && pDialog.isShowing())
	        	{
	        		// Progress arrives as the string built in doInBackground; updates are dropped
	        		// once the dialog is gone.
	        		pDialog.setProgress(Integer.parseInt(progress[0]));
	        	}
	       }
	 
	        /**
	         * After completing background task
	         * Dismiss the progress dialog
	         * **/
	        @Override
	        protected void onPostExecute(String file_url) {
	            // dismiss the dialog after the file was downloaded
	        	if (pDialog != null && pDialog.isShowing())
	        	{
	        		// Dismissed only while still showing, because onStop may already have
	        		// dismissed it.
	        		dismissDialog(progress_bar_type);
	        	}
	        }


            /**
             * Extracts every entry of the archive into the files directory and deletes the archive
             * after a full pass; on any exception it sets error and closes whatever streams are
             * open.
             */
            public void unzip(File _zipFile)
            {
                ZipInputStream zin = null;
                FileOutputStream fout = null;
                try  {
            	    String path = _ctx.getFilesDir().toString();
                    String zipname = String.format("%s/%s", path, _zipFile.getPath());
                    FileInputStream fis = new FileInputStream(zipname);
                    zin = new ZipInputStream(fis);
                    // The trailing separator keeps a sibling path such as files2 from passing the
                    // prefix test.
                    String basePath = new File(path).getCanonicalPath() + File.separator;
                    ZipEntry ze = null;
                    // Each entry is copied through its own output stream, closed before the next
                    // entry is read; a name such as ../x resolves outside basePath and fails the
                    // check below.
                    while ((ze = zin.getNextEntry()) != null) {
                        Log.v("Decompress", "Unzipping " + ze.getName());

                        // skip entries that would be written outside the files directory
                        if (!new File(path, ze.getName()).getCanonicalPath().startsWith(basePath)) {
                            zin.closeEntry();
                            continue;
                        }
                        
                        fout = new FileOutputStream(String.format("%s/%s", path, ze.getName()));

                        byte[] buffer = new byte[4096];
                        int c = zin.read(buffer);
                        while ( c != -1) {
                            fout.write(buffer, 0, c);
                            c = zin.read(buffer);
                        }
                        zin.closeEntry();
                        fout.close();
                    }
                    
                    zin.close();
                    // The archive is removed only after every entry was read without an exception;
                    // on failure it stays in place.
                    new File(zipname).delete();
                } catch(Exception e) {
                    Log.e("Decompress", "unzip", e);
                    error = true;
                    try {
                        if (fout != null) fout.close();
                        if (zin != null) zin.close();
                    } catch (Exception z) {
                    }
                }

            	
            }   	        
	    }	
}
