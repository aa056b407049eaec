/*
 * Downloads one URL to a local file over HttpURLConnection, with an optional If-None-Match ETag so
 * an unchanged resource (HTTP 304) leaves the file as it is. startDownloadFile opens and connects
 * the connection, checks the status and records the new ETag and announced length. downloadFile
 * then streams the body to disk in 1 KB blocks, calling it first itself if no connection is open.
 * The connection lives in mConnection between the two calls and is dropped after each download
 * attempt or by stopAndCleanFileDownload. Optional listeners report progress after each block and
 * the outcome at the end.
 */
package com.ixvimex.support;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
	private String mUrlSpec,mValue,mEtag;
	private File mFile;
	/**
	 * Announced content length; -1 when the server gives none.
	 */
	private long mFileSize=0;
	private long mDownloadedSize=0;
	/**
	 * The ETag of the last 200 response; reset to null at each start, so it stays null after a 304
	 * or a failure.
	 */
	private String mNewTag=null;
	private HttpURLConnection mConnection=null;

	private FileDownloadListener mListener;
	private DownloadProgressListener mProgressListener;

	/** Told once a download has run to the end; ok is false when it was interrupted. */
	public interface FileDownloadListener { void onDownloadFinished(File file, boolean ok); }

	/** Told after each block read: bytes so far and the announced length (-1 if unknown). */
	public interface DownloadProgressListener { void onProgress(long downloaded, long total); }

	public FileDownloader(String urlSpec, File file, String value, String etag){
		mUrlSpec=urlSpec;
		mFile=file;
		mValue=value;
		mEtag=etag;
	}

	public FileDownloader(String urlSpec, File file, String value){
		this(urlSpec, file, value, null);
	}

	public FileDownloader(String urlSpec, File file, FileDownloadListener listener, DownloadProgressListener progressListener){
		this(urlSpec, file, (String) null, (String) null);
		mListener=listener;
		mProgressListener=progressListener;
	}

	/**
	 * Returns true for both 200 and 304, leaving the connection open for downloadFile; any other
	 * status, or an I/O error, disconnects and returns false.
	 */
	public boolean startDownloadFile(){
		mNewTag=null;
		if(mConnection==null){
			Log.d("DOWNLOAD FS","Start: "+mUrlSpec);
			URL url;
			try{
				url = new URL(mUrlSpec);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			}
			// This is a JVM-wide system property, so it applies to every later HttpURLConnection
			// in the process.
			System.setProperty("http.keepAlive", "false");
			try {
				mConnection = (HttpURLConnection) url.openConnection();
				mConnection.setReadTimeout(2 * 60 * 1000);
				mConnection.setConnectTimeout(5 * 60 * 1000);
				mConnection.setRequestMethod("GET");
				mConnection.setDoInput(true);
				if(mEtag!=null){
					mConnection.setRequestProperty("If-None-Match",mEtag);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mConnection=null;
				return false;
			}
		}
		if(mConnection!=null) {
			try {
				mConnection.connect();

				// A 304 keeps the previous mFileSize and a null mNewTag.
				if(mConnection.getResponseCode()==304 ){
					Log.d("FileDownloader", "ETAG, file con stesso tag");
					return true;
				}else if(mConnection.getResponseCode() != HttpURLConnection.HTTP_OK ){
					Log.d("FileDownloader","ETAG Error connecting "+mUrlSpec+mConnection.getResponseCode()+" "+mConnection.getResponseMessage());
					mConnection.disconnect();
					mConnection=null;
					return false;
				}

				mNewTag=mConnection.getHeaderField("ETag");
				mFileSize = mConnection.getContentLengthLong();
				Log.d("DOWNLOAD FS","SIZE: "+mFileSize);
				return true;
			} catch (IOException e) {
				Log.e("DOWNLOAD FS Fail", e.toString());
				if (mConnection != null) {
				mConnection.disconnect();
					Log.d("DOWNLOAD FS","Disconnect: "+mFileSize);
					mConnection=null;
				}
				return false;
			}
		}else {
			return false;
		}
	}

	public String getLastETag(){
		return mNewTag;
	}

	/**
	 * With a connection already opened by startDownloadFile it is reused; otherwise it connects
	 * first and returns false if that fails.
	 */
	public boolean downloadFile(){

		boolean connected=true;
		if(mConnection==null){
			connected=startDownloadFile();
		}

		if(mConnection!=null && connected) {
			Log.d("DOWNLOAD","Start: "+mUrlSpec);
			byte data[] = new byte[1024];
			int count;
			InputStream input=null;
			FileOutputStream output=null;
			try {
				// Unchanged (304): the file on disk is kept as it is.
				if(mConnection.getResponseCode()==304) return true;
				try {
					// The parent folder is taken up to the last "/"; a path with no slash throws
					// and is ignored, and writing then goes ahead as is.
					File folder = new File(mFile.getAbsolutePath().substring(0,mFile.getAbsolutePath().lastIndexOf("/")));
					if(!folder.exists()){
						folder.mkdirs();
					}
				}catch (IndexOutOfBoundsException e){ }
				// The file is emptied only once the response stream is obtained; a failure while
				// reading still leaves a partial file.
				input = mConnection.getInputStream();
				output = new FileOutputStream(mFile);
				// The interrupt flag is only read, not cleared, so the checks after the loop see
				// the same state.
				while (
						(
								(count = input.read(data))
										!= -1) &&
								!Thread.currentThread().isInterrupted()
						)
				{
					output.write(data, 0, count);
					// Not reset at the start, so the count carries over from earlier calls on the
					// same object.
					mDownloadedSize+=count;
					if(mProgressListener!=null) mProgressListener.onProgress(mDownloadedSize, mFileSize);
				}
				// Overwritten with the announced length when the loop ends, for example -1 when
				// the length was unknown.
				mDownloadedSize=mFileSize;
				if(Thread.currentThread().isInterrupted()){
					Log.d("DOWNLOAD","Interrupted: "+mUrlSpec);
				}else{
					Log.d("DOWNLOAD","Finish: "+mUrlSpec);
				}
				boolean done = !Thread.currentThread().isInterrupted();
				// Called on normal or interrupted completion, but not when an IOException ends the
				// transfer.
				if(mListener!=null) mListener.onDownloadFinished(mFile, done);
				return done;
			} catch (IOException e) {
				Log.e("DOWNLOAD", e.toString());
				return false;
			} finally {
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e) {
					Log.e("DOWNLOAD", "Error closing streams: " +  e.toString());
				}
				// The connection is always dropped here, so a second downloadFile call opens a new
				// one.
				if(mConnection != null) {
					mConnection.disconnect();
					Log.d("DOWNLOAD FS","Disconnect: "+mFileSize);
					mConnection=null;
				}
			}
		}

		return false;
	}

	public void stopAndCleanFileDownload(){
		if(mConnection != null) {
			mConnection.disconnect();
			Log.d("DOWNLOAD FS","stopAndCleanFileDownload: "+mFileSize);
			mConnection=null;
		}
	}

	public long getFileSize(){
		return mFileSize;
	}

	public long getDownloadedSize() { return mDownloadedSize; }

	public File getDownloadedFile(){
		return mFile;
	}
}
