/*
 * Stores bookmarked stations as one JSON file per station, named by station id, inside a bookmarks
 * folder under the app's files directory. Each bookmark is mirrored as a Firebase Messaging topic
 * subscription named "prices." plus the id. Adding or removing writes or deletes the file,
 * notifies registered listeners, and then starts the subscribe or unsubscribe call, which
 * completes later. Topic failures are recorded in Crashlytics and logged rather than thrown.
 * Reading lists the regular files in the folder, parses each with Gson, and skips any that fail to
 * parse.
 */
package stations

import android.content.Context
import app.bookmarks.SubscribeTopicException
import app.bookmarks.UnsubscribeTopicException
import app.station.Station
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import logging.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStreamWriter
import java.util.concurrent.CopyOnWriteArrayList

class StationStore : BookmarksRepository {

    /**
     * Notification loops over a snapshot of this list. A listener that registers or unregisters
     * during its callback therefore does not disturb the loop in progress.
     */
    private val listeners = CopyOnWriteArrayList<BookmarksRepository.Listener>()

    private fun subscribe(station: Station) {
        val topic = topicName(station)
        // This call returns immediately and the outcome arrives in the listener, so addStation can
        // return before the subscription is done.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { onSubscribeComplete(topic, station, it) }
    }

    private fun onSubscribeComplete(topic: String, station: Station, task: Task<Void>) {
        if (!task.isSuccessful) {
            FirebaseCrashlytics.getInstance().recordException(SubscribeTopicException(topic, task.exception))
            Logger.error(task.exception!!, "subscribeToTopic failed")
            return
        }
        Logger.info("subscribeToTopic prices." + station.id)
    }

    private fun unsubscribe(station: Station) {
        val topic = topicName(station)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { onUnsubscribeComplete(topic, station, it) }
    }

    private fun onUnsubscribeComplete(topic: String, station: Station, task: Task<Void>) {
        if (!task.isSuccessful) {
            FirebaseCrashlytics.getInstance().recordException(UnsubscribeTopicException(topic, task.exception))
            Logger.error(task.exception!!, "unsubscribeFromTopic failed")
            return
        }
        Logger.info("unsubscribeFromTopic prices." + station.id)
    }

    private fun writeStation(context: Context, station: Station) {
        Logger.debug("write")
        val file = stationFile(context, station)
        // Only the bookmarks folder itself is created here, and mkdir's result is not checked.
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdir()
        }
        // FileOutputStream in writeFile truncates an existing file, so writing a station whose id
        // already has a file replaces that bookmark.
        if (!file.exists()) {
            file.createNewFile()
        }
        writeFile(station, file)
    }

    override suspend fun addStation(context: Context, station: Station) {
        Logger.info("addStation $station")
        writeStation(context, station.copyWithServices())
        // The file is written before listeners are notified, so a listener that reads stations in
        // its callback already sees the new entry.
        notifyBookmarksChanged()
        subscribe(station)
    }

    private fun notifyBookmarksChanged() {
        Logger.debug("dispatchBookmarksChanged $listeners")
        for (listener in listeners) {
            listener.onBookmarksChanged()
        }
    }

    private fun readStation(file: File): Station? {
        FileReader(file).use { reader ->
            return try {
                serializer.fromJson(reader, Station::class.java)
            } catch (e: Throwable) {
                // Log the raw file content to help diagnose the broken bookmark
                val text = FileReader(file).use { it.readText() }
                Logger.error(e, "Can't read bookmark ${file.name}: '$text'")
                null
            }
        }
    }

    /**
     * The file name is the id's toString, so two stations with the same id share one file.
     */
    private fun stationFile(context: Context, station: Station) = File(
        bookmarkDirectory(context),
        station.id.toString()
    )

    private fun bookmarkDirectory(context: Context) = File(context.filesDir, "bookmarks")

    private fun topicName(station: Station) = "prices." + station.id

    override suspend fun getStations(context: Context): List<Station> {
        Logger.info("getStations")
        return readAllStations(context)
    }

    override suspend fun countStations(context: Context): Int {
        // A null listing counts as zero, and a missing folder yields an empty array. Files that
        // fail to parse are still counted, so this can exceed the size of getStations.
        val files = listStationFiles(context) ?: return 0
        return files.size
    }

    override suspend fun removeStation(context: Context, station: Station) {
        Logger.info("removeStation $station")
        // The result of delete is ignored. Listeners are notified and the unsubscribe is started
        // even when no file existed.
        stationFile(context, station).delete()
        notifyBookmarksChanged()
        unsubscribe(station)
    }

    private fun writeFile(station: Station, file: File) {
        OutputStreamWriter(FileOutputStream(file)).use {
            serializer.toJson(station, it)
        }
    }

    override fun registerListener(listener: BookmarksRepository.Listener) {
        Logger.info("registerListener $listener")
        listeners.add(listener)
    }

    override suspend fun unsubscribeAll(context: Context) {
        // Only stations whose files parse are covered, so a topic for an unreadable bookmark stays
        // subscribed.
        getStations(context).forEach {
            unsubscribe(it)
        }
    }

    private fun listStationFiles(context: Context): Array<File>? {
        Logger.debug("list")
        val dir = bookmarkDirectory(context)
        if (!dir.exists()) {
            return arrayOf()
        }
        // Subdirectories are excluded by this filter. listFiles returns null if the folder cannot
        // be listed.
        return dir.listFiles { file -> isStationFile(file) }
    }

   private fun isStationFile(file: File): Boolean {
        return file.isFile
    }

    private fun readAllStations(context: Context): List<Station> {
        Logger.debug("read")
        val files = listStationFiles(context)
        // A null listing is treated the same as having no stations.
        if (files != null) {
            val list = mutableListOf<Station>()
            for (file in files) {
                val station = readStation(file)
                if (station != null) {
                    list += station
                }
            }
            return list
        }
        return mutableListOf<Station>()
    }

    override suspend fun subscribeAll(context: Context) {
        getStations(context).forEach {
            subscribe(it)
        }
    }

    override fun unregisterListener(listener: BookmarksRepository.Listener) {
        Logger.info("unregisterListener $listener")
        listeners.remove(listener)
    }

    override suspend fun hasStation(context: Context, station: Station): Boolean {
        val file = stationFile(context, station)
        return file.exists()
    }

    companion object {
        private val serializer: Gson = GsonBuilder().apply {
            // With HTML escaping off, characters such as <, > and & are written literally in the
            // JSON instead of as unicode escapes.
            disableHtmlEscaping()
        }.create()
    }
}
