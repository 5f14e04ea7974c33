/*
 * Finds downloaded products whose content was republished on the server. It loads products with
 * the in-device status and requests their details through the product-detail API, using a
 * ProductDetailWork built from their ids. Single products whose new publish date is later than the
 * stored one are marked for redownload and take the new date. It returns the flagged products, or
 * null when none qualify, no product is in the device, or the API returns nothing.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.apiwork.product.ProductDetailWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Need2UpdateProductWork implements DataWorkV3<List<ProductV3>> {

	@Override
	public List<ProductV3> doWork(Context context, GartetorDBHelper helper)
			throws MusicPlayAlongAPIException {

		RuntimeExceptionDao<ProductV3, String> dao = helper.getProductDao();
		List<ProductV3> list = dao.queryForEq("prod_status", ProductV3.PRODUCT_STATUS_IN_DEVICE);

		if (list != null && !list.isEmpty()) {
			String[] ids = new String[list.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = list.get(i).getProductId();
			}

			MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context,
					R.string.api_product_detail);
			executor.setExecutionHandler(new ProductDetailWork(ids));

			List<ProductV3> result = null;
			try {
				result = (List<ProductV3>) executor.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure of the detail call reaches the caller as a
				// MusicPlayAlongAPIException; other exception types are converted first.
				if (e instanceof MusicPlayAlongAPIException) {
					throw (MusicPlayAlongAPIException)e;
				} else {
					throw ErrorUtils.convertToApiException(e);
				}
			}
			
			List<ProductV3> forUpdate = new ArrayList<ProductV3>();
			if (result != null) {
				SimpleDateFormat formater = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.getDefault());

				for (ProductV3 newOne : result) {
					for (ProductV3 oriOne : list) {
						if (oriOne.isSingle()
								&& TextUtils.equals(newOne.getProductId(), oriOne.getProductId())) {
							try {
								// Both dates are parsed with the yyyy/MM/dd HH:mm:ss pattern and
								// compared as values. If either side fails to parse, that pair is
								// skipped and the product is not flagged.
								Date oriDate = formater.parse(oriOne
										.getPubDate());
								Date newDate = formater.parse(newOne.getPubDate());
								if (newDate.compareTo(oriDate) > 0) {
									oriOne.setNeedToRedownload(true);
									oriOne.setPubDate(newOne.getPubDate());
									forUpdate.add(oriOne);
								}
							} catch (ParseException e) {
								
								e.printStackTrace();
							}
						}
					}
				}

				// Every in-device product is written back, not only the flagged ones; the
				// unchanged ones are updated with their existing values.
				for (ProductV3 product : list) {
					dao.update(product);
				}
				
				return forUpdate.isEmpty() ? null : forUpdate;
			}
		}
		return null;
	}

}
