/*
 * A started service that downloads an APK from the versionUrl extra through the shared RxHttpUtils
 * client, writes it under files/download and opens the system installer. The stream is copied on
 * an io thread in saveFile, which also posts progress notifications. Success and failure are
 * handled on the main thread, and each run stops itself with its own startId. All notifications
 * share one id, so progress, failure and cancel act on the same entry, and pending downloads are
 * disposed in onDestroy.
 */
package com.dranotec.snowjun.bookstore.book_download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import android.util.Log

import com.allen.library.RxHttpUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

import java.io.File
import java.io.FileOutputStream

/**
 *  说明:下载新版本安装包(versionUrl)，通知栏显示进度，下载完成后打开安装
 */
class DownloadService : Service() {

    private val TAG = DownloadService::class.java.simpleName
    private val NOTIFY_ID = 1001
    private val CHANNEL_ID = "book_download"
    /**
     * Holds each started download so onDestroy can cancel it.
     */
    private var mDisposable: CompositeDisposable = CompositeDisposable()
    private var notificationManager: NotificationManager? = null

    /**
     * 下载接口：走应用同一个 RxHttpUtils 客户端
     */
    interface DownloadApi {
        @Streaming
        @GET
        fun download(@Url url: String): Observable<ResponseBody>
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val versionUrl = intent?.getStringExtra("versionUrl")
        val versionName = intent?.getStringExtra("versionName") ?: ""
        // Without a URL the start is stopped at once, and START_NOT_STICKY keeps the system from
        // restarting it.
        if (versionUrl == null || versionUrl.isEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Assigned before the first showProgress call, which dereferences it with !!.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager!!.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
        }
        showProgress(versionName, 0)
        val folder = File(filesDir, "download")
        folder.mkdirs()
        // Named by version, so versionName "2.1" gives bookstore_2.1.apk; downloading the same
        // version again overwrites that file.
        val file = File(folder, "bookstore_$versionName.apk")
        mDisposable.add(RxHttpUtils.getSInstance().createSApi(DownloadApi::class.java)
                .download(versionUrl)
                .subscribeOn(Schedulers.io())
                .map { body -> saveFile(body, file, versionName) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Removes the ongoing progress notification before handing the file to the
                    // installer.
                    notificationManager!!.cancel(NOTIFY_ID)
                    install(it)
                    stopSelf(startId)
                }, {
                    Log.e(TAG, "download:" + it.message)
                    showFailed(versionName)
                    stopSelf(startId)
                }))
        return START_NOT_STICKY
    }

    //写入文件，进度每变化1%更新一次通知
    private fun saveFile(body: ResponseBody, file: File, versionName: String): File {
        // contentLength() is -1 when the size is unknown; the total > 0 check then skips progress
        // updates, but the copy still runs.
        val total = body.contentLength()
        var read = 0L
        var lastProgress = 0
        body.byteStream().use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(8192)
                var len = input.read(buffer)
                while (len != -1) {
                    output.write(buffer, 0, len)
                    read += len
                    if (total > 0) {
                        // Integer percent: 3,000,000 of 12,000,000 bytes gives 25. A notification
                        // is posted only when this value changes, so there are at most 100
                        // updates.
                        val progress = (read * 100 / total).toInt()
                        if (progress != lastProgress) {
                            lastProgress = progress
                            showProgress(versionName, progress)
                        }
                    }
                    len = input.read(buffer)
                }
            }
        }
        return file
    }

    private fun showProgress(versionName: String, progress: Int) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载新版本 $versionName")
                .setContentText("$progress%")
                .setProgress(100, progress, false)
                .setOngoing(true)
                .build()
        notificationManager!!.notify(NOTIFY_ID, notification)
    }

    private fun showFailed(versionName: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("新版本 $versionName 下载失败")
                .setAutoCancel(true)
                .build()
        notificationManager!!.notify(NOTIFY_ID, notification)
    }

    //打开安装界面
    private fun install(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(android.net.Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        // Cancels any download still running when the service is destroyed.
        mDisposable.dispose()
        super.onDestroy()
    }
}
