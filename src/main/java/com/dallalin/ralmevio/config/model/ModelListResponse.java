/*
 * Gson target whose "models" array becomes a list of ModelInfo; the list is null when the key is
 * absent.
 */
package com.dallalin.ralmevio.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModelListResponse {

    @Expose
    @SerializedName("models")
    private List<ModelInfo> models;

    public List<ModelInfo> getModels() {
        return models;
    }
}
