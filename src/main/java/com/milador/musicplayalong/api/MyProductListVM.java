/*
 * Product built directly from one JSON object, used for the entries of MyProductList's product
 * map.
 */
package com.milador.musicplayalong.api;

import com.milador.musicplayalong.Product;

import org.json.JSONObject;

public class MyProductListVM extends Product {

	public MyProductListVM(JSONObject data) {
		super(data);
	}

}
