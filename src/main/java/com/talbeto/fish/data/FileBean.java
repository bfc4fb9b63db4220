/*
 * Describes one download: an id, a target file name, a source url and the byte counts that the
 * download fills in.
 */
package com.talbeto.fish.data;

import java.io.Serializable;

/**
 * Serializable so it can travel as an Intent extra; finished and length are set by the download.
 */
public class FileBean implements Serializable {

    private int id;
    private String fileName;
    private String url;
    /**
     * DownloadServices overwrites this with the server's Content-Length, which HttpURLConnection
     * reports as -1 when unknown.
     */
    private int length;
    /**
     * Bytes written so far; starts at 0 and grows as DownloadServices writes each buffer.
     */
    private int finished;

    public FileBean(int id, String fileName, String url, int length) {
        this.id = id;
        this.fileName = fileName;
        this.url = url;
        this.length = length;
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }
}
