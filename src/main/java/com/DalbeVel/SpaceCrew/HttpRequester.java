/*
 * Runs one HTTP request per instance on an AsyncTask background thread and reports the outcome to
 * native code through static MainActivity callbacks, keyed by a caller-supplied handle. One of the
 * Set methods picks the mode (GET, POST, DOWNLOAD or DOWNLOAD_BINARY) and stores its inputs in
 * fields before the task runs, and doInBackground reads those fields. GET and POST collect the
 * body as text and pass it to the native success callback straight from the background thread.
 * Downloads write to a temporary file that is renamed into place only on success. onPostExecute
 * then sends the failure callback, or an empty success when no text was delivered.
 */
package com.DalbeVel.SpaceCrew;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpRequester extends AsyncTask<String, Void, Void>{

	private String Error = null;

	/**
	 * Stays null for downloads; GET and POST set it to the body, which tells onPostExecute that a
	 * success callback has already been sent.
	 */
	private String m_content = null;
	private String m_type = "";
	private final HttpClient Client;
	/**
	 * Handed back unchanged to every native callback so the native side can match the reply to its
	 * request.
	 */
	private int m_handle = 0;
	private String m_address = "";
	private String m_data = "";
	private String m_filename = "";
	/**
	 * Starts at 1 and is only ever lowered to 0 by a failing path; onPostExecute reads it to
	 * choose the failure callback.
	 */
	private int m_succeed = 1;
	private int m_needToCheckChecksum = 0;
	/**
	 * Expected CRC32 as a decimal string, compared only when the mode is DOWNLOAD_BINARY and the
	 * check flag is exactly 1.
	 */
	private String m_checksumString = "";

	public HttpRequester(){
		
		HttpParams httpParameters = new BasicHttpParams();
		// 3000 ms to connect and 5000 ms of silence while reading, after which execute or read
		// throws and the request fails.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		Client = new DefaultHttpClient(httpParameters);

	}
	/**
	 * Each Set method overwrites the mode and the fields it uses, so the last one called before
	 * the task runs decides what happens.
	 */
	public void SetGET(int handle, String address){
		m_type = "GET";
		m_handle = handle;
		m_address = address;
	}

	public void SetPOST(int handle, String address, String data){
		m_type = "POST";
		m_handle = handle;
		m_address = address;
		m_data = data;
	}

	public void SetDownload(int handle, String address, String filename){
		m_type = "DOWNLOAD";
		m_handle = handle;
		m_address = address;
		m_filename = filename;
		// Cleared so a checksum flag left by an earlier SetDownloadBinary on this object does not
		// apply to a plain download.
		m_needToCheckChecksum = 0;
	}

	public void SetDownloadBinary(int handle, String address, String filename, int needToCheckChecksum, String checksumString){
		m_type = "DOWNLOAD_BINARY";
		m_handle = handle;
		m_address = address;
		m_filename = filename;
		m_needToCheckChecksum = needToCheckChecksum;
		m_checksumString = checksumString;
	}

	protected void onPreExecute() {
    }

	protected Void doInBackground(String... urls) {
		if("DOWNLOAD" == m_type || "DOWNLOAD_BINARY" == m_type){
			try{
				// A missing file name or address fails the request without any network access.
				if((m_filename.length() > 0) && (m_address.length() > 0)){

					String TempFileName = "";
					String OriginalFileName = "";

					if("DOWNLOAD" == m_type){
						// For example, file name "a.bin" is first written as "a.bintmp" and
						// renamed to "a.bin" only on success, so a partial download never replaces
						// the existing file.
						TempFileName = MainActivity.m_this.getExternalCacheDir() + "/" + m_filename + "tmp";
						OriginalFileName = MainActivity.m_this.getExternalCacheDir() + "/" + m_filename;
					}else{
						TempFileName = MainActivity.m_this.getExternalFilesDir(null) + "/" + m_filename + "tmp";
						OriginalFileName = MainActivity.m_this.getExternalFilesDir(null) + "/" + m_filename;
					}
					//setting HTTP GET
					HttpUriRequest  getRequest =  new HttpGet(m_address);

					getRequest.addHeader("Accept-Encoding", "gzip");
					//HTTP request
					HttpResponse res = Client.execute(getRequest);
					// An error status carries no file, so it fails instead of being saved.
					if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
						throw new HttpResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
					}

					InputStream is = null;
					OutputStream out = null;
					// Set once the whole body is read, so a download cut off partway keeps the original.
					int readFlag = 0;

					CRC32 crc = new CRC32();

					crc.reset();

					try {
						is = res.getEntity().getContent();

						Header contentEncoding = res.getFirstHeader("Content-Encoding");
						// The server may ignore the gzip request, so the stream is wrapped only
						// when the response says it is compressed.
						if( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase ("gzip")){
			                is = new GZIPInputStream (is);
			            }

						File f = new File(TempFileName);
						out = new FileOutputStream(f);

						byte[] buffer = new byte[4096];
						int c = 0;

						while ((c = is.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, c);
							
							if("DOWNLOAD_BINARY" == m_type && m_needToCheckChecksum == 1){
								// The CRC covers the decompressed bytes as written to disk, not
								// the bytes on the wire.
								crc.update(buffer, 0, c);
							}
			            }
						readFlag = 1;
					} finally {
						// Runs even when reading throws; readFlag is then still 0, so no rename
						// happens, and the exception continues to the outer catch.
						if (out != null) {
							out.flush();
			                out.close();
			            }
			            if (is != null) {
			                is.close();
			            }

			            int renameFlag = readFlag;
			            
						if("DOWNLOAD_BINARY" == m_type && m_needToCheckChecksum == 1){
							// CRC32 values are unsigned 32-bit, so a value of 305419896 becomes
							// "305419896"; the expected string must match that decimal text
							// exactly.
							String downloadedChecksum = String.valueOf(crc.getValue());
							
							if(m_checksumString.equals(downloadedChecksum) == false){
								renameFlag = 0; 
								m_succeed = 0;
							}
						}
						
			            if(renameFlag == 1){
							File from      = new File(TempFileName);
							File to        = new File(OriginalFileName);
							from.renameTo(to);
						}
					}
				}else{
					m_succeed = 0;
				}
			}catch (Exception e){
				// Any exception, including the HttpResponseException for a non-200 status, ends
				// here as a failure.
				m_succeed = 0;
			}
		}else{
			try{
				if("GET" == m_type){

					// Unlike the download path, the status code is not checked, so the body is
					// delivered whatever the status.
					if(m_address.length() > 0){
						//setting HTTP GET
						HttpUriRequest  getRequest =  new HttpGet(m_address);

						getRequest.addHeader("Accept-Encoding", "gzip");
						//HTTP request
						HttpResponse res = Client.execute(getRequest);

						InputStream is = res.getEntity().getContent();

						Header contentEncoding = res.getFirstHeader("Content-Encoding");
						if( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase ("gzip")){
			                is = new GZIPInputStream (is);
			            }

						m_content = "";

					    StringBuilder sb = new StringBuilder();
					    BufferedReader br = new BufferedReader(new InputStreamReader(is));

						String line;
						  
						// readLine drops line breaks, so a multi-line body arrives as one joined
						// string.
						while((line = br.readLine()) != null)
					    {
							sb.append(line);
					    }

					    m_content = sb.toString();

					    // Called on the background thread; because m_content is now non-null,
					    // onPostExecute does not send a second success.
					    MainActivity.nativeOnReceivedHttpRequest(m_handle, m_content, m_content.length());
					}else{
						m_succeed = 0;
					}
				}
				else if("POST" == m_type){

					if((m_address.length() > 0) && (m_data.length() > 0)){
						HttpPost httpPost = new HttpPost(m_address);

						httpPost.addHeader("Accept-Encoding", "gzip");

						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						String KeyStr = "";
						String ValueStr = "";
						int EqualFlag = 1;

						// split "key=value&key=value" into form pairs, skipping empty keys or values
						for(int i = 0; i < m_data.length(); i++){
							// Only the first '=' of each pair splits key from value:
							// "a=1&b=&c=x=y" yields (a,1) and (c,x=y), while b is dropped for its
							// empty value.
							if('&' == m_data.charAt(i)){
								if((KeyStr.length() > 0) && (ValueStr.length() > 0)){
									nameValuePairs.add(new BasicNameValuePair(KeyStr, ValueStr));
								}
								EqualFlag = 1;
								KeyStr = "";
								ValueStr = "";
							}else if('=' == m_data.charAt(i) && EqualFlag == 1){
								EqualFlag = 0;
							}else{
								if(EqualFlag == 1){
									KeyStr += m_data.charAt(i);
								}else{
									ValueStr += m_data.charAt(i);
								}
							}
						}

						// Adds the last pair, which has no trailing '&' to trigger it inside the
						// loop.
						if((KeyStr.length() > 0) && (ValueStr.length() > 0)){
							nameValuePairs.add(new BasicNameValuePair(KeyStr, ValueStr));
						}

						// The pairs are URL-encoded here as UTF-8, so a value that is already
						// percent-encoded would be encoded a second time.
						UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
						
						httpPost.setEntity(entityRequest);
						
						httpPost.addHeader("Accept-Encoding", "gzip");
						
						HttpResponse res = Client.execute(httpPost);

						InputStream is = res.getEntity().getContent();

						Header contentEncoding = res.getFirstHeader("Content-Encoding");
						if( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase ("gzip")){
			                is = new GZIPInputStream (is);
			            }

						m_content = "";

					    StringBuilder sb = new StringBuilder();
					    BufferedReader br = new BufferedReader(new InputStreamReader(is));

						String line;
						  
						while((line = br.readLine()) != null)
					    {
							sb.append(line);
					    }

					    m_content = sb.toString();

					    MainActivity.nativeOnReceivedHttpRequest(m_handle, m_content, m_content.length());
					}else{
						m_succeed = 0;
					}
				}
			}catch (ClientProtocolException e){
				// Both caught kinds only log under a fixed tag; the native side learns of the
				// failure through onPostExecute.
				Log.i("Moderato","ClientProtocolException");
				m_succeed = 0;
			}catch (IOException e){
				Log.i("Moderato","IOException");
				m_succeed = 0;
			}
		}
		
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground. A failure gets the failure callback. A success
	 * with m_content still null, which includes every successful download, gets an empty success
	 * here.
	 */
	protected void onPostExecute(Void unused){
		if (Error != null) {
			System.out.println(Error);
		} else {

			if(m_succeed == 0){
				MainActivity.nativeOnFailedToReceiveHttpRequest(m_handle);
			}else if(m_content == null){
			    MainActivity.nativeOnReceivedHttpRequest(m_handle, "", 0);
			}

		}

	}


}
