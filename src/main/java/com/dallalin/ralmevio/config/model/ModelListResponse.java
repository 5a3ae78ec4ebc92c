package com.dallalin.ralmevio.config.model;

import java.util.List;

/**
 * getModels returns the list field itself, which is null until assigned.
 */
public class ModelListResponse {

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "models")
    private List<ModelInfo> models;

    public List<ModelInfo> getModels() {
        return models;
    }
}
