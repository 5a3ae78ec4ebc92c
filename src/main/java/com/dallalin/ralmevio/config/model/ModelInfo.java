package com.dallalin.ralmevio.config.model;

/**
 * Every field is a String, including the isVoice and isMessage flags, and stays null until
 * assigned.
 */
public class ModelInfo {

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "modelID")
    private String modelId;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "name")
    private String name;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "preview")
    private String preview;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "url")
    private String url;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "author")
    private String author;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "version")
    private String version;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "isVoice")
    private String isVoice;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "isMessage")
    private String isMessage;

    @com.a.a.a.a_2
    @com.a.a.a.c_2(a = "mb")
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

    /**
     * url and mb have getters only, so once read in they cannot be changed through this class.
     */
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
