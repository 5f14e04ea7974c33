/*
 * Fetches the server's current data for one product and stores it in the local product table.
 * preExecute sets the call up: it expects a PackedData<ProductV3> response, attaches the stored
 * token and sends the id as "ProductID". onExecuted runs after a successful response that carries
 * data. It overwrites a fixed set of columns on the matching product row. If a row changed, it
 * rewrites the product's music files so that mp3, score image and "second" paths point into the
 * product's local folder. The product is returned whether or not a row was updated; a failed or
 * empty response gives null.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.net.Uri;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProductPreDownloadDataWork implements
		MiladorAPIExecutionHandler<PackedData<ProductV3>, ProductV3> {

	/**
	 * Sent as "ProductID" and stamped onto every mp3 and score in setupMusicFiles; it stays null
	 * when the no-arg constructor is used.
	 */
	private String productId;

	public ProductPreDownloadDataWork(String productId) {
		this.productId = productId;
	}

	public ProductPreDownloadDataWork() {
		super();
	}

	@Override
	public ProductV3 onExecuted(Context appCtx, PackedData<ProductV3> src)
			throws Exception {
		ProductV3 prod = null;

		// The assignment inside the condition captures the data, so later code can rely on prod
		// being non-null.
		if (src != null && src.isSuccessful() && (prod = src.getData()) != null) {
			GartetorDBHelper dbHelper = GartetorDBHelper
					.getDatabaseHelper(appCtx);

			// The update builder changes only the columns named below; every other column of the
			// stored row keeps its value.
			UpdateBuilder<ProductV3, String> ub = dbHelper
					.getProductDao().updateBuilder();

			ub.updateColumnValue("prod_cover",
					prod.getCover());
			ub.updateColumnValue("prod_type",
					prod.getProductType());
			// The description, share URL and trace title go through GartetorUtils.getEscapedString
			// before storage; the other values are stored as returned.
			ub.updateColumnValue("prod_description",
					GartetorUtils.getEscapedString(prod
							.getDescription()));
			ub.updateColumnValue("prod_users",
					prod.getUsers());
			ub.updateColumnValue("prod_usr_subscribed",
					prod.getUserSubscribed());
			ub.updateColumnValue("prod_share_url",
					GartetorUtils.getEscapedString(prod
							.getShareUrl()));
			ub.updateColumnValue("prod_subscribe_expire",
					prod.getSubscribeExpireDate());
			ub.updateColumnValue("prod_vip_product",
					prod.getVipProduct());
			ub.updateColumnValue("trace_product_id",
					prod.getProductId4Trace());
			ub.updateColumnValue("trace_solo_instrument",
					prod.getSoloInstrument4Trace());
			ub.updateColumnValue("trace_product_title",
					GartetorUtils.getEscapedString(prod
							.getTitle4Trace()));
			ub.updateColumnValue("prod_publish_date",
					prod.getPubDate());
			
			// Matches on the id from the response, not on the constructor's id; if no local row
			// has that id, update() returns 0 and the music files are left unchanged.
			ub.where().idEq(prod.getProductId());
			if (ub.update() > 0) {
				MusicFiles files = setupMusicFiles(appCtx, prod);
				// setupMusicFiles edits and returns the same MusicFiles object the product already
				// holds, so this only reattaches that reference.
				if (files != null) {
					prod.setMusicFiles(files);
				}
				return prod;
			}
			return prod;
		}

		return null;
	}

	@Override
	public void preExecute(Context ctx, MiladorAPIExecutor api)
			throws Exception {
		Type entityType = new TypeToken<PackedData<ProductV3>>() {
		}.getType();
		api.setEntityType(entityType);
		api.setToken(SharedPrefManager.shared().getTokenId());
		Map<String, Object> params = new Hashtable<String, Object>();
		params.put("ProductID", productId);
		api.setJsonParameters(params);
	}

	/**
	 * 設定mp3檔案在本地端的路徑
	 */
	private MusicFiles setupMusicFiles(Context appCtx,
			ProductV3 prod) {
		RuntimeExceptionDao<PlayerInstrumentTable, String> daoIns = GartetorDBHelper
				.getDatabaseHelper(appCtx).getPlayerInstrumentDao();

		// The response's MusicFiles is changed in place; when it is null nothing is done and null
		// is returned.
		MusicFiles music_files = prod.getMusicFiles();
		if (music_files != null) {
			music_files.setProductId(prod.getProductId());
			music_files.setCover(prod.getCover());
			music_files.setTitle(prod.getTitle());
			// When no folder is returned, paths keep the names sent by the server, and only ids
			// and instrument details are filled in.
			File productFolderDir = ProductHelper.obtain(appCtx)
					.getProductDirectory(prod.getProductId(),
							prod.getProductType());
			if (productFolderDir != null) {
				music_files.setFolderPath(productFolderDir
						.getAbsolutePath());
			}

			String productId = this.productId;
			List<MusicMp3V3> mp3s = music_files.getMusicMP3();
			if (mp3s != null && !mp3s.isEmpty()) {
				for (MusicMp3V3 m : mp3s) {
					if (m != null) {

						// The instrument is looked up in the local instrument table by its id; if
						// no row is found, the icon and name stay unset.
						PlayerInstrumentTable instrument = daoIns
								.queryForId(m.getInstrumentId());

						if (instrument != null) {
							m.setInstrumentIcon(instrument.getFile());
							m.setInstrumentName(instrument.getName());
						}
						m.setProductId(productId);

						if (productFolderDir != null) {
							Uri mp3File = Uri.fromFile(new File(
									productFolderDir.getAbsolutePath()
											+ File.separator
											+ m.getMp3File()));

							m.setMp3File(mp3File.toString());
						}
					}
				}
			}
			List<MusicScore> mScore = music_files.getMusicScore();
			if (mScore != null) {
				for (MusicScore score : mScore) {
					if (score != null) {
						score.setProductId(productId);
						if (productFolderDir != null) {
							Uri coverLocal = Uri.fromFile(new File(
									productFolderDir.getAbsolutePath()
											+ File.separator
											+ score.getImageUrl()));
							score.setImageUrl(coverLocal.toString());
						}
						// Every non-null score is marked as not a preview.
						score.setPreview(false);
					}
				}
			}

			if (productFolderDir != null) {
				// Unlike the mp3 and score fields, "second" becomes a plain absolute path rather
				// than a file URI.
				music_files.setSecond(new File(
						productFolderDir.getAbsolutePath() + File.separator
								+ music_files.getSecond())
						.getAbsolutePath());
			}
		}

		return music_files;
	}

	/**
	 * API errors are ignored here.
	 */
	@Override
	public void handleError(Context appCtx,
			MusicPlayAlongAPIException ex) {
	}
}
