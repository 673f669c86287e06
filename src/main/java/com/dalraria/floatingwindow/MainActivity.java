/*
 * Settings screen for the floating window, with a self-update flow and a share action. onCreate
 * loads the stored preferences into a colour spinner and width and height seek bars. Each change
 * writes its preference and sends the refresh broadcast that FxService listens for. checkUpdate
 * asks a server for a newer version; a positive reply shows a dialog whose confirm button queues
 * an APK download. DownloadCompleteReceiver then calls installApk, which opens the installer only
 * when the downloaded archive has this app's package name and signatures. Buttons routed through
 * myHandlerClick start or stop the service, or share an APK bundled in the assets.
 */
package com.dalraria.floatingwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalraria.floatwindow.R;
import com.dalraria.util.HJResponse;
import com.dalraria.util.HaiDLog;
import com.dalraria.util.HttpUtil;
import com.dalraria.util.MD5;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends Activity {
	 private DownloadManager downloadManager;// 系统下载管理
    private DownloadCompleteReceiver receiver;// 下载广播接收者
    /**
     * Set by the update dialog's confirm button and read by installApk; while it is null, a
     * completion broadcast does nothing.
     */
    private File downloadFile;
	private Spinner spinner_color;
	private SeekBar seekbar_width;
	private SeekBar seekbar_height;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        receiver = new DownloadCompleteReceiver();
        // The receiver does not check the download ID, so installApk's checks decide whether
        // anything is installed.
        registerReceiver(receiver, new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Array layout, fixed by getPreference: x, y, width, height, colour.
        int[] data = SysApplicationImpl.getInstance().getPreference();
        checkUpdate();
        spinner_color=findViewById(R.id.spinner_color);
        
		// The spinner position is used directly as the FConst.colors index, so the spinner entries
		// must follow the same order.
		spinner_color.setSelection(data[4]);
        spinner_color.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SysApplicationImpl.getInstance().setPreference(FConst.KEY_COLOR, position);
				 Intent intentFresh = new Intent();
				 intentFresh.setAction(FConst.BROADCASE_RECEIVER_ACTION);
				 // If the service is not running, nothing receives this broadcast, but the stored
				 // value is still applied when the service next creates its window.
				 sendBroadcast(intentFresh);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { 
			}
        }); 
        seekbar_width=findViewById(R.id.seekbar_width);
        // Restored before the listener is attached, so the initial value is not written back or
        // broadcast.
        seekbar_width.setProgress(data[2]);
        seekbar_width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) { 
					HaiDLog.i("seekbar_width  "+progress);
					// Runs on every progress step, including during a drag and for changes not
					// made by the user; each step commits synchronously and triggers a relayout.
					SysApplicationImpl.getInstance().setPreference(FConst.KEY_WIDTH, progress);
					 Intent intentFresh = new Intent();
					 intentFresh.setAction(FConst.BROADCASE_RECEIVER_ACTION);
					 sendBroadcast(intentFresh); 
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			} 
        	
        });
        seekbar_height=findViewById(R.id.seekbar_height);
        seekbar_height.setProgress(data[3]);
        seekbar_height.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				HaiDLog.i("seekbar_height  "+progress);
				// Same write-and-broadcast path as the width bar, using the height key.
				SysApplicationImpl.getInstance().setPreference(FConst.KEY_HEIGHT, progress);
				 Intent intentFresh = new Intent();
				 intentFresh.setAction(FConst.BROADCASE_RECEIVER_ACTION);
				 sendBroadcast(intentFresh); 
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			} 
        	
        });
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查是否下载完
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
               installApk();
            }
        }

    }
    @Override
    protected void onDestroy() {  
        super.onDestroy();  
        unregisterReceiver(receiver);
    	Intent intent=new Intent(this,FxService.class);
		// Stopping the service on destroy removes the overlay together with the settings screen.
		stopService(intent);
     }
    /**
     * Passes the bytes of the first signing certificate to MD5.getMessageDigest. On any failure it
     * returns "Error_signature:" plus the exception message instead of throwing, so checkUpdate
     * always gets a string.
     */
    public static String getSingInfo(){
    	String sign="";
		try {
			PackageManager pm = SysApplicationImpl.getInstance().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					SysApplicationImpl.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
			sign = MD5.getMessageDigest(packageInfo.signatures[0].toByteArray());
			HaiDLog.i(sign);
		} catch (Exception e) {
			if(SysApplicationImpl.getInstance().isDebug()){
				e.printStackTrace();
			}
			sign="Error_signature:"+e.getMessage();
		}
		return sign;
    }
    /**
     * Parses the bytes as an X.509 certificate and logs its public key. It returns an empty string
     * on success and the exception message on a CertificateException.
     */
    public static String parseSignature(byte[] signature) {
    	HaiDLog.i("parseSignature");
        String certPem="";
		try {
			CertificateFactory certFactory = CertificateFactory
			        .getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
			        .generateCertificate(new ByteArrayInputStream(signature)); 
			PublicKey publicKey=cert.getPublicKey();
			String pubKey=publicKey.toString();
			HaiDLog.i("sign pubKey:"+pubKey);
		} catch (CertificateException e) {
			if(SysApplicationImpl.getInstance().isDebug()){
				e.printStackTrace();
			}
			certPem = e.getMessage();
		}
		return certPem;

    } 
    /**
     * Sends the method name, version name, signing digest and package name to the server through
     * HttpUtil.
     */
    public void checkUpdate(){
    	Map<String, String> key = new HashMap<String, String>(); 
        key.put("method", "checkUpdate");
        key.put("version", getVersion());
        key.put("signature", getSingInfo());
        key.put("package", getApplication().getPackageName());
        HttpUtil.sendHttpclientRequest(key, new HJResponse(){

			@Override
			public void response(HJResponse res) { 
				try { 
					// All four keys must be present; a missing one throws JSONException, which is
					// caught, so no update is offered.
					String update=res.getBody().getString("update");
					String version=res.getBody().getString("version");
					String url=res.getBody().getString("url");
					String message=res.getBody().getString("message");
					// An update is offered only when the url is not blank and the update field is
					// exactly the string "true".
					if(url!=null&&url.trim().length()>0&&update.equals("true")){
						MainActivity.this.update(version,url,message);
					} 
				} catch (JSONException e) {
					if(SysApplicationImpl.getInstance().isDebug()){
						e.printStackTrace();
					}
				}
				
				
			}

			@Override
			public void onError(String errRes) { 
			} 
        	
        });
    }
	/**
	 * Returns the installed versionName, or "Error_version" if it cannot be read.
	 */
	private String getVersion(){
		PackageManager pm = getPackageManager();
		String version="";
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			HaiDLog.i("V"+pi.versionName);
			version=pi.versionName;
		} catch (Exception e) {
			if(SysApplicationImpl.getInstance().isDebug()){
				e.printStackTrace();
			}
			version="Error_version";
		} 
		return version;
		
	}
    /**
     * The negative button has no listener, so it only dismisses the dialog; the positive button
     * starts the download.
     */
    protected void update(String version,final String remote_url,String message) {
       
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(version + " 版本升级");
            dialog.setNegativeButton("下次再说", null);
    		dialog.setMessage(message);
    		dialog.setPositiveButton("确认升级", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
                    //开始下载
                    Uri resource = Uri.parse(remote_url);
                    DownloadManager.Request request = new DownloadManager.Request(resource);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    request.setAllowedOverRoaming(false);
                    //下载的文件的类型
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    // MimeTypeMap returns null for an extension it does not know, and the request
                    // then gets a null MIME type.
                    String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(remote_url));
                    request.setMimeType(mimeString);
                    //在通知中显示
                    request.setShowRunningNotification(true);
                    request.setVisibleInDownloadsUi(true);
                    //在外部存储，公用下载文件存放，注意要文件名带上后缀
                    downloadFile=new File(Environment.getExternalStorageDirectory() + "/Download/",System.currentTimeMillis()+".apk");
                    // Passes the parent folder's name, "Download", and the file name, so the
                    // download is saved under the public Download directory with that name.
                    request.setDestinationInExternalPublicDir(downloadFile.getParentFile().getName(),downloadFile.getName());
                    request.setTitle(getResources().getString(R.string.app_name) + "升级中");
                    // The returned download ID is not kept; completion is detected through
                    // DownloadCompleteReceiver.
                    downloadManager.enqueue(request);
                }
            });
            dialog.create().show();
        
    }
    protected void installApk() {

        // If any check fails, nothing happens and nothing is reported.
        if (downloadFile != null && downloadFile.exists() && isSignedAsThisApp(downloadFile)) {
            Intent intent = new Intent();

            // The flag lets the installer start as a new task on top of this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");

            startActivity(intent);
        }

    }
    /**
     * Returns false if the archive cannot be parsed, has no signatures, has a different package
     * name, or if any exception occurs. Arrays.equals compares the two signature arrays element by
     * element, in order.
     */
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            if(SysApplicationImpl.getInstance().isDebug()){
                e.printStackTrace();
            }
            return false;
        }
    }
    private void share(String title){
		// Fixed path at the root of external storage; each share overwrites it.
		File file=new File(Environment.getExternalStorageDirectory().getPath()+"/FloatingWindow.apk");
		if(file.exists()){
			file.delete();
		}
		// After a successful delete this is always true; if the delete fails, the old file is
		// shared as it is.
		if(!file.exists()){
			InputStream in = null;
			OutputStream out=null;
			try {
				file.createNewFile();
				out = new FileOutputStream(file);
				in=getResources().getAssets().open("FloatingWindow.apk");
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				byte[] buffer=new byte[1024];
				int len;
				while ((len=in.read(buffer))!=-1) {
					HaiDLog.i(""+len);
					out.write(buffer, 0, len); 
				}
			} catch (Exception e) { 
				if(SysApplicationImpl.getInstance().isDebug()){
					e.printStackTrace();
				}
			} 
			// Closing runs whether or not the copy succeeded, and the share intent below is sent
			// in either case.
			try {
				if(in!=null){
					in.close();
				}
				if(out!=null){
					out.close();
				}
			} catch (IOException e) {  
				if(SysApplicationImpl.getInstance().isDebug()){
					e.printStackTrace();
				}
			} 
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The wildcard type lets any app that accepts a shared stream appear in the chooser.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
	}
    public void myHandlerClick(View v){
    	// Dispatches by the clicked view's ID. Starting a service that is already running does not
    	// create a second instance, so repeated start clicks do not add more overlays.
    	switch (v.getId()) {
		case R.id.startWindow:
			Intent startIntent=new Intent(this,FxService.class);
			startService(startIntent);
			break;
		case R.id.removeWindow:
			Intent stopIntent=new Intent(this,FxService.class);
			// Stopping the service runs its onDestroy, which removes the overlay.
			stopService(stopIntent);
			break;
		case R.id.share:
			share("分享");
			break;
		default:
			break;
		}
    }
}
