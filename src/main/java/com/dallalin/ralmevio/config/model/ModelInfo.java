/*
 * Describes one downloadable model as Gson maps it from JSON, one field per key named in
 * @SerializedName, e.g. "modelID" fills modelId. Every field is a String, including the flags
 * isVoice and isMessage and the size mb, so callers compare or parse text themselves. @Expose only
 * matters when the Gson instance is built to require it.
 */
package com.dallalin.ralmevio.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelInfo {

    @Expose
    @SerializedName("modelID")
    private String modelId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("preview")
    private String preview;

    /**
     * url and mb have getters but no setters, so only deserialization fills them.
     */
    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("author")
    private String author;

    @Expose
    @SerializedName("version")
    private String version;

    /**
     * Kept as the raw JSON string rather than parsed into a boolean.
     */
    @Expose
    @SerializedName("isVoice")
    private String isVoice;

    @Expose
    @SerializedName("isMessage")
    private String isMessage;

    @Expose
    @SerializedName("mb")
    private String mb;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsVoice() {
        return isVoice;
    }

    public void setIsVoice(String isVoice) {
        this.isVoice = isVoice;
    }

    public String getIsMessage() {
        return isMessage;
    }

    public void setIsMessage(String isMessage) {
        this.isMessage = isMessage;
    }

    public String getMb() {
        return mb;
    }

}
