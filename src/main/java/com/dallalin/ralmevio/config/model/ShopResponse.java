/*
 * Gson target for the outer object whose "shop" member holds the model list.
 */
package com.dallalin.ralmevio.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShopResponse {

    @Expose
    @SerializedName("shop")
    private ModelListResponse shop;

    public ModelListResponse getShop() {
        return shop;
    }
}
