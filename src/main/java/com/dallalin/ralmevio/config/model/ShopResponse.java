package com.dallalin.ralmevio.config.model;

/**
 * shop stays null until assigned, because the field has no initializer.
 */
public class ShopResponse {

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "shop")
    private ModelListResponse shop;

    public ModelListResponse getShop() {
        return shop;
    }
}
