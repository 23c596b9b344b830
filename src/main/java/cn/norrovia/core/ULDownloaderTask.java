/*
 * Downloads one URL in the background into the app's external "ULDownload" folder and then opens
 * the file with a VIEW intent. onPreExecute shows a cancelable spinner. doInBackground derives the
 * file name from the last URL segment, checks that the name stays inside the folder, and skips the
 * download if the file already exists. writeToSDCard streams the response body to disk.
 * onPostExecute closes the spinner, shows a toast, and on success launches a viewer chosen by file
 * extension. The activity is held only through a weak reference, which every step reads again.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class ULDownloaderTask extends AsyncTask<String, Void, String> {
	/**
	 * Every use calls get() again instead of keeping a strong reference to the activity.
	 */
	private WeakReference<Activity> weakReference;
	/**
	 * Also set to null by the dismiss listener, so a dialog closed with the back key is never
	 * dismissed twice.
	 */
	private ProgressDialog mDialog;
	
	public ULDownloaderTask(Activity context) {
        weakReference = new WeakReference<Activity>(context);
    }

	private void closeProgressDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * 获得文件的MIME类型
	 */
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image/*";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*/*";
		}
		return type;
	}

	private void showProgressDialog() {
		if (mDialog == null) {
			// Only one dialog exists at a time; the back key closes it while the download keeps
			// running.
			mDialog = new ProgressDialog(weakReference.get());
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage("正在下载,请等待,点击返回键进入后台下载");
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
				}
			});
			mDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		// The name is the text after the last "/", then URL-decoded, so an encoded slash reappears
		// only after the split; for example "..%2Fx" becomes "../x" and is caught by the check
		// below.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		fileName = URLDecoder.decode(fileName);
		
		Log.i("tag", "fileName=" + fileName);
		File dir = weakReference.get().getExternalFilesDir("ULDownload");
		File file = new File(dir, fileName);
		
		if (!isInsideDir(dir, file)) {
			Log.i("tag", "Invalid file name.");
			return null;
		}
		
		// An existing file of the same name is returned as a success without downloading, so a
		// repeated request opens the earlier copy.
		if (file.exists()) {
			Log.i("tag", "The file has already exists.");
		} else {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(new HttpGet(url));
				int responseCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 and any exception return null, which onPostExecute
				// shows as a connection error.
				if (200 == responseCode) {
					InputStream inputStream = response.getEntity().getContent();
					writeToSDCard(fileName, inputStream);
					inputStream.close();
					// writeToSDCard leaves no file when it could not write one.
					if (!file.exists()) {
						fileName = null;
					}
				} else {
					fileName = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				fileName = null;
			}
			// Runs after both the success and the failure paths.
			client.getConnectionManager().shutdown();
		}
		
		return fileName;
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve "." and ".." segments; a null folder falls back to the
			// current working directory.
			String base = (dir == null ? new File("") : dir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as ".../ULDownloadX" from matching the
			// prefix ".../ULDownload".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public Intent getFileIntent(File file) {  
	    Uri uri = Uri.fromFile(file);  
	    String type = getMIMEType(file);  
        Log.i("tag", "type=" + type);  
	    Intent intent = new Intent("android.intent.action.VIEW");  
	    intent.addCategory("android.intent.category.DEFAULT");
	    //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= 24) {
            // From API level 24 the file is shared through the app's FileProvider with the
            // authority "<package>.ul.fileprovider" and a read grant; on older systems a plain
            // file URI is used.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = FileProvider.getUriForFile(weakReference.get(), weakReference.get().getPackageName() + ".ul.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, type);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, type);
        }
	    return intent;    
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		
		closeProgressDialog();
		
		// A null name covers all failures: an invalid name, a non-200 status, an exception, or no
		// file written.
		if (s == null) {
			final Toast toast = Toast.makeText(weakReference.get(), "连接错误！请稍后再试！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
		} else {
			final Toast toast = Toast.makeText(weakReference.get(), "已保存到SD卡。", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
		    
		    // The path is rebuilt from the same folder and name that doInBackground used.
		    File dir = weakReference.get().getExternalFilesDir("ULDownload");
			File file = new File(dir, s);
			Log.i("tag", "Path=" + file.getAbsolutePath());
		    Intent it = getFileIntent(file);
		    
		    weakReference.get().startActivity(it);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		showProgressDialog();
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	public void writeToSDCard(String fileName, InputStream inputStream) {
		String state = Environment.getExternalStorageState();
		// When external storage is not mounted nothing is written, and doInBackground then sees no
		// file and reports failure.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File dir = weakReference.get().getExternalFilesDir("ULDownload");
			File file = new File(dir, fileName);
			if (!isInsideDir(dir, file)) {
				Log.i("tag", "Invalid file name.");
				return;
			}
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				
				// The body is copied in 2048-byte chunks until read returns -1.
				byte[] bytes = new byte[2048];
				int c = -1;
				while ((c = inputStream.read(bytes)) != -1) {
					out.write(bytes, 0, c);
				}
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// The partial file is closed and removed, so the download counts as failed.
				try {
					out.close();
				} catch (IOException closeError) {
				}
				file.delete();
			}
		} else {
			Log.i("tag", "NO SDCard.");
		}
	}
}
