/*
 * Serializable record of one video with its name, source URL and local path.
 * DownloadHelper.startDownloads reads these to build one download request per video, and uses only
 * the first entry's local path for the whole batch.
 */
package com.talbeto.fish.data;

import java.io.Serializable;

public class VideoInfo implements Serializable {

    private String videoName;

    private String videoURL;
    private String localPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }
}
