/*
 * Calls the item download API for one product and rewrites the returned MusicFiles so that they
 * point at local files. beforeCallApi registers PackedData<MusicFiles> as the response type and
 * sends the product id. onCalled picks the local folder (trial or regular) and stamps the product
 * id onto each non-null score mapping, MP3 and score. It copies instrument icons, and for MP3s
 * names, from PlayerInstrumentTable, and prefixes file names with that folder. It returns null
 * when no packed data arrives, and the null data when the packed data holds none.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScoreMappingV3;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MusicFilesDownloadWork implements ApiWorkV3<MusicFiles> {

	private String productId;
	private String productType;
	/**
	 * False unless setForTrial is called; chooses between the trial directory and the regular
	 * product directory in onCalled.
	 */
	private boolean forTrial;
	
	public MusicFilesDownloadWork(String productId, String productType) {
		super();
		this.productId = productId;
		this.productType = productType;
	}

	public void setForTrial(boolean forTrial) {
		this.forTrial = forTrial;
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config,
			Map<String, Object> params) throws Exception {
		// The full generic type is given through a TypeToken, so the response parser can build
		// PackedData<MusicFiles> rather than an untyped object.
		config.setEntityType(new TypeToken<PackedData<MusicFiles>>() {
		}.getType());

		params.put("ProductID", productId);
		
		Log.i("ProdStatus", "set up params for item download api ...");
	}

	@Override
	public MusicFiles onCalled(Context context, PackedData<MusicFiles> packedData)
			throws Exception {

		Log.i("ProdStatus", "get data from item download api ..." + packedData);
		
		if(packedData != null){
			
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<PlayerInstrumentTable, String> instrumentDao = dbHelper.getPlayerInstrumentDao();
			
			final MusicFiles musicFiles = packedData.getData();
			if(musicFiles != null){
				ProductHelper productHelper = ProductHelper.obtain(context);
				
				Log.i("ProdStatus", "search file directory ...");
				File folderPath = null;
				// The trial directory is looked up by product id alone; the regular one also needs
				// the product type.
				if(forTrial){
					Log.i("ProdStatus", "trial file directory ...");
					folderPath = productHelper.getTrialProductDirectory(productId);
				}else{
					Log.i("ProdStatus", "file directory ...");
					folderPath = productHelper.getProductDirectory(productId, productType);
				}

				// A null folder leaves the folder path unset, and every file name below then stays
				// exactly as the server sent it.
				if(folderPath != null){
					musicFiles.setFolderPath(folderPath.getAbsolutePath());
				}
				
				String realProductId = productId;
				List<MusicScoreMappingV3> mappingList = musicFiles
						.getScoreMapping();
				if (mappingList != null) {
					for (MusicScoreMappingV3 mapping : mappingList) {
						if (mapping != null) {
							// Instrument rows are looked up by the mapping's instrument id; when
							// none is found the icon stays unset, but the product id is still
							// stamped.
							PlayerInstrumentTable instrument = instrumentDao
									.queryForId(mapping.getInstrumentId());

							if (instrument != null) {
								mapping.setInstrumentIcon(instrument.getFile());
							}
							
							mapping.setProductId(realProductId);
						}
					}
				}

				// change the mp3 source path to absolute path in local
				List<MusicMp3V3> listMP3 = musicFiles.getMusicMP3();
				if (listMP3 != null) {
					
					Log.i("ProdStatus", "starting replace file path ...");
					
					for (MusicMp3V3 mp3 : listMP3) {
						if (mp3 != null) {
							PlayerInstrumentTable instrument = instrumentDao
									.queryForId(mp3.getInstrumentId());
							if (instrument != null) {
								mp3.setInstrumentIcon(instrument.getFile());
								mp3.setInstrumentName(instrument.getName());
							}
							
							mp3.setProductId(realProductId);
							
							if(folderPath != null){
								File newFile = new File(folderPath.getAbsolutePath() + File.separator + mp3.getMp3File());
								Uri newFilePath = Uri.fromFile(newFile);
								mp3.setMp3File(newFilePath.toString());
							}
						}
					}
					
					Log.i("ProdStatus", "finishing replace file path ...");
				}
				
				// change the image path to absolute path in local
				List<MusicScore> musicScores = musicFiles.getMusicScore();
				if(musicScores != null){

					Log.i("ProdStatus", "starting replace image path ...");
					
					for(MusicScore score : musicScores){
						if(score != null){
							score.setProductId(realProductId);
							if(folderPath != null){
								File newFile = new File(folderPath.getAbsolutePath() + File.separator + score.getImageUrl());
								Uri ipath = Uri.fromFile(newFile);
								score.setImageUrl(ipath.toString());
							}
							// Scores delivered by this call are always marked as not being
							// previews.
							score.setPreview(false);
						}
					}
					
					Log.i("ProdStatus", "finishing replace image path ...");
				}

				if(folderPath != null){
					// The second file name is joined to the folder the same way, but it is stored
					// as a plain absolute path, not as a file URI like the MP3 and image paths.
					File newFile = new File(folderPath.getAbsolutePath() + File.separator + musicFiles.getSecond());
					musicFiles.setSecond(newFile.getAbsolutePath());
				}
			}
			
			return musicFiles;
		}
		
		return null;
	}

}
