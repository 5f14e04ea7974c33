package com.milador.musicplayalong.common.file.background;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.milador.lib.model.api.FileUploadListener;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.BitmapUtils;
import com.milador.lib.utility.FileLoaders;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

public class ImageUploadWorkerV3 implements Callable<String> {

	private static final String PREFIX_CONTENT = "content://";
	private static final String PREFIX_FILE = "file://";

	private Context context;
	private String destFile;
	/**
	 * Measured in kilobytes; call() multiplies by 1024, so the default of 500 allows 512000 bytes
	 * before the image is re-encoded.
	 */
	private int destFileSize = 500; // k bytes, 500k(default);
	private Uri srcFile;
	/**
	 * A string resource id whose text becomes the service name; 0 counts as unset and makes call()
	 * return null.
	 */
	private int apiId;
	private String tokenId;
	private FileUploadListener uploadListener;

	public ImageUploadWorkerV3(Context context) {
		this.context = context;
	}

	public void setDestFile(String destFile) {
		this.destFile = destFile;
	}

	public void setDestFileSize(int size) {
		destFileSize = size;
	}

	public void setSrcFile(Uri srcFile) {
		this.srcFile = srcFile;
	}

	public void setApiId(int apiId) {
		this.apiId = apiId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setUploadListener(FileUploadListener listener) {
		this.uploadListener = listener;
	}

	@Override
	public String call() throws Exception {
		long sizeOfAllow = 0;
		Bitmap bmp = null;
		String srcPath = null;

		// All four inputs are required: a context, a source Uri, a non-empty destination path and
		// a nonzero resource id.
		if (context == null || srcFile == null || TextUtils.isEmpty(destFile) || apiId == 0) {
			return null;
		}

		String url = context.getString(apiId);

		sizeOfAllow = destFileSize * 1024L; // kbyte to byte

		File file = getSourceImageFile(srcFile);
		if (file.length() <= sizeOfAllow) {
			srcPath = file.getAbsolutePath();
		} else {
			// Example: with the 500k default the limit is 512000 bytes, so a 1600000-byte file
			// gives scale 3 (integer division), which is passed to the decoder as inSampleSize.
			int scale = (int)(file.length() / sizeOfAllow);
			if (scale <= 0) {
				srcPath = file.getAbsolutePath();
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				// Re-encodes at quality 100 into destFile; the returned path is what gets
				// uploaded, so an empty result ends call() with null.
				srcPath = BitmapUtils.saveAsJpgFile(bmp, destFile, 100);
			}
		}

		if (!TextUtils.isEmpty(srcPath)) {
			File uploadFile = new File(srcPath);
			RestAPIConfig.APIConfigBuilder builder = new RestAPIConfig.APIConfigBuilder();
			builder.setTokenId(this.tokenId)
				.setServiceName(url)
				.setUrl(MusicPlayAlongAPIServer.URL(context.getApplicationContext()))
				.setAppType("android mobile");
			// The TypeToken captures the full generic type PackedData<GartetorImage>, which a
			// plain class literal cannot express, so the uploader can parse the response into it.
			Type type = new TypeToken<PackedData<GartetorImage>>(){}.getType();
			RestAPIConfig apiConfig = builder.create();

			FileLoaders.getFileUploader(context.getApplicationContext())
				.uploadFile(uploadFile, type, apiConfig, uploadListener);

			// The uploader's outcome reaches the caller only through uploadListener; the return
			// value just names the file that was handed over.
			return srcPath;
		}
		return null;
	}

	// resolves the configured source uri (the field, not the argument) to a local file
	private File getSourceImageFile(Uri uri) {
		if (srcFile.toString().startsWith(ImageUploadWorkerV3.PREFIX_FILE)) {
			return new File(srcFile.getPath());
		} else if (srcFile.toString().startsWith(ImageUploadWorkerV3.PREFIX_CONTENT)) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(srcFile, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return new File(cursor.getString(column_index));
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}
