/*
 * Returns a new OkFileUploader or OkFileDownloader, built with the caller's Context, behind the
 * abstract uploader and downloader types on each call.
 */
package com.milador.lib.utility;

import android.content.Context;

import com.milador.lib.model.api.AbstractFileDownloader;
import com.milador.lib.model.api.AbstractFileUploader;
import com.milador.lib.model.api.OkFileDownloader;
import com.milador.lib.model.api.OkFileUploader;

public class FileLoaders {
	private FileLoaders(){
		
	}
	
	public static final AbstractFileUploader getFileUploader(Context context){
		return new OkFileUploader(context);
	}
	
	public static final AbstractFileDownloader getFileDownloader(Context context){
		return new OkFileDownloader(context);
	}
}
