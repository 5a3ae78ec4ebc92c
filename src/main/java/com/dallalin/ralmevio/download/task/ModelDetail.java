/*
 * Download task that also carries a ModelInfo, set through setDetail and not read in this class.
 */
package com.dallalin.ralmevio.download.task;

public class ModelDetail extends DownloadTask {
    private com.dallalin.ralmevio.config.model.ModelInfo detail;

    public void setDetail(com.dallalin.ralmevio.config.model.ModelInfo detail) {
        this.detail = detail;
    }
}
