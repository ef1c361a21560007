/*
 * Every Timber call that passes the tag check is written to logcat by DebugTree, then copied to a
 * file on an IO-scheduler thread so the caller never waits on disk. log wraps saveLogcat in a
 * one-shot Observable whose observer ignores every outcome. saveLogcat formats a timestamped entry
 * with any stack traces and appends it to that day's file. Calls share no in-memory state; only
 * the file on external storage is shared.
 */
package com.bridaro.flyfish.util

import android.annotation.SuppressLint
import android.os.Environment
import android.util.Log
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.observers.DefaultObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Timber tree that, when the "bridaro" tag is loggable at DEBUG, also appends each log line
 * to a daily file under "bridaro-log" on external storage.
 */

class LogTree : Timber.DebugTree() {
    @SuppressLint("CheckResult", "WriteWithoutWriteWriteMode")
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        // Logcat output and the file copy both happen only when the "bridaro" tag is loggable at
        // DEBUG; otherwise the entry is dropped.
        if (Log.isLoggable("bridaro", Log.DEBUG)) {
            super.log(priority, tag, message, t)


            // The source emits true after a successful write or passes any exception to onError.
            Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
                try {
                    saveLogcat(tag, message, t)
                    emitter.onNext(true)
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }).subscribeOn(Schedulers.io())
                    .subscribe(object : DefaultObserver<Boolean>() {
                        override fun onNext(aBoolean: Boolean) {

                        }

                        override fun onComplete() {

                        }

                        // Write failures, such as a missing folder or denied storage access, end
                        // up here and are discarded.
                        override fun onError(e: Throwable) {

                        }
                    })
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun saveLogcat(tag: String?, message: String, t: Throwable?) {
        val stringBuilder = StringBuilder()

        stringBuilder.run {
            // Each entry reads "<yyyy-MM-dd HH:mm:ss>[tag] {message}" plus a newline; a null tag
            // is written as the text "null".
            append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            append("[")
            append(tag)
            append("] {")
            append(message)
            append("}")
            append("\n")

            t?.let {

                val expMessage = StringWriter()
                val printWriter = PrintWriter(expMessage)

                it.printStackTrace(printWriter)
                var cause = it.cause
                // 循环着把所有的异常信息写入writer中
                while (cause != null) {
                    cause.printStackTrace(printWriter)
                    cause = cause.cause
                }
                // Closing flushes the PrintWriter, so the StringWriter holds every trace before
                // toString reads it.
                printWriter.close()
                val result = expMessage.toString()
                append("error：")
                append("\n")
                append(result)
            }
        }

        val storageFile = Environment.getExternalStorageDirectory()
        val fileFolder = File(storageFile.absolutePath + File.separator + "bridaro-log")

        if (!fileFolder.exists()) {
            // The mkdirs result is not checked; if it fails, opening the file throws and the entry
            // is lost.
            fileFolder.mkdirs()
        }
        val fileName = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val file = File(fileFolder, fileName)
        // Append mode adds entries to the end of the file, and use closes the stream even when the
        // write throws; toByteArray encodes as UTF-8.
        FileOutputStream(file, true).use { fos ->
            fos.write(stringBuilder.toString().toByteArray())
            fos.flush()
        }
    }

}
