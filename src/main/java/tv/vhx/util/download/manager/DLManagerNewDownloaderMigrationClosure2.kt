package tv.vhx.util.download.manager

internal object DLManagerNewDownloaderMigrationClosure2: () -> Unit {
    override fun invoke() {
        DLManager.prepareNextVideoToDownload()
    }
}
