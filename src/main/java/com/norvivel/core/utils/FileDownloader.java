/*
 * Downloads a URL over HTTP into a file, optionally resuming from the bytes already on disk with a
 * Range request. download blocks its calling thread and reports percentage progress to the
 * optional listener while streaming. It returns the number of bytes written in this call only. A
 * rejected status throws after the streams and client are closed.
 */
package com.norvivel.core.utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class FileDownloader {

	public interface DownloadListener {
		void onProgress(int percent);
		void onComplete();
	}

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 40000;
	private static final int BUFFER_SIZE = 8192;
	
	public static long download(String url, File file, boolean append, DownloadListener listener) throws Exception {
		 // Without append, an existing file is removed so the download starts from empty.
		 if (!append && file.exists() && file.isFile()) {
             file.delete();
         }
		int existSize = 0;
		 if (append && file.exists()) {
			 if (file.exists()) {
				 FileInputStream fis = null;
				 try {
				 	 fis = new FileInputStream(file);
				     // For a file stream, available() gives the bytes left to read, here the file
				     // length, which becomes the resume offset.
				     existSize = fis.available();
				}catch (IOException e){
					throw e;
				} finally {
					if(fis != null) fis.close();
				}
			}
		 }
		
		HttpGet get = new HttpGet(url);
		// 设置断点续传
        if(existSize > 0) get.addHeader("RANGE", "bytes=" + existSize + "-");
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
    	HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpClient client = new DefaultHttpClient(params);
        InputStream is = null; 
        FileOutputStream os = null; 
        long count = -1;
        try{
        	HttpResponse response = client.execute(get);
        	// Any status other than 200, or 206 for a resumed download, writes nothing. count stays
        	// -1, and the exception below is thrown after the streams close.
        	int status = response.getStatusLine().getStatusCode();
        	if (status == 200 || existSize > 0 && status == 206) {
        		is = response.getEntity().getContent();
        		// When resuming, this is the length of the remaining part only, so percentages
        		// count this call's bytes.
        		long total = response.getEntity().getContentLength();
				Header encoding = response.getFirstHeader("Content-Encoding");
            	// gzip-encoded bodies are unwrapped, so the file holds the decoded bytes.
            	if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
            		is = new GZIPInputStream(is);
            	} 
        		os = new FileOutputStream(file, append);
	        	byte[] buffer = new byte[BUFFER_SIZE];
	        	int len = 0;
	        	count = 0L;
	        	int progress = 0;
	        	while((len = is.read(buffer)) > 0){
	        		os.write(buffer, 0, len);
	        		os.flush();
	        		count += len;
	        		// The first chunk always reports. Later chunks report once the percent exceeds
	        		// progress + 5, and progress grows by 5 per report. With total 100000 and
	        		// 8192-byte reads, 8% reports and progress becomes 5, then 16% reports and
	        		// progress becomes 10.
	        		if(progress == 0  || ((int)(100 * count/total)) - 5 > progress){
	        			progress += 5;
	        			if(listener != null)listener.onProgress((int)(100 * count/total));
	        		}
	        	}
	        	if(count < 0) count = 0L;
        	}
        }finally{
			if (os != null) os.close();
			if (is != null) is.close();     	
			// Shutting down the connection manager releases the client's connections on success
			// and failure alike.
			client.getConnectionManager().shutdown();
        }
        if(count < 0)throw new Exception("Download file fail: " + url);
        if(listener != null)listener.onComplete();
		return count;
	}
}
