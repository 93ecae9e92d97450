/*
 * Uploads the contents of the ut.log file from the app's file area to the server once per start,
 * then stops itself.
 */
package com.alnora.training.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norvivel.core.AppConfig;
import com.norvivel.core.utils.StringUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class LogUploadService extends Service{
        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // The file reference is final so the async callback can delete it later.
                final File logFile = AppConfig.getFile("ut.log");
                String txt = null;
                try {
                        // A missing file leaves txt null, which the emptiness check below treats
                        // like an empty log.
                        txt = StringUtils.streamToString(new FileInputStream(logFile));
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                }
                if(StringUtils.isNotEmpty(txt)){
                	// The log is deleted only after a successful upload, so a failed upload leaves
                	// it for the next start; either outcome stops the service.
                	ApiService.uploadLog(txt, new AsyncHttpResponseHandler() {
 						
 						@Override
 						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
 							logFile.delete();
 							stopSelf();
 						}
 						
 						@Override
 						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
 			                stopSelf();
 						}
 					});
                }
                else{
                        stopSelf();
                }
                return super.onStartCommand(intent, flags, startId);
        }

}
