// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg): see ContentManager.
package com.kaltura.dtg;

public enum DownloadState {
    NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
}
