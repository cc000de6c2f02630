/*
 * Parses the configured WebDAV host into a Uri, gets a WebdavRepo instance with the stored user
 * and password, and fetches the named remote file.
 */
package com.renvabex.tochki.util.log

import android.net.Uri
import com.renvabex.tochki.util.webdav.WebdavRepo

private class LogSenderWebdavDownload(
    private val settings: WebdavRepo.Settings,
    private val remoteFileName: String
) : () -> Unit {

    override fun invoke() {
        val host = Uri.parse(settings.host)
        WebdavRepo.getInstance(host, settings.user, settings.pwd, null)
            .getFile(remoteFileName)
    }
}
