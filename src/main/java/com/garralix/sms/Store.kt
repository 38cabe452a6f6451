/*
 * Keeps a queue of text-message jobs as one JSON array under a single SharedPreferences key. Every
 * change follows the same path under one lock shared by all Store instances: read the array with
 * jobs(), edit the list in memory, prune and sort it with tidy(), then write it back with save().
 * Jobs are matched by id, move out of "queued" into another state, and have their text blanked
 * once they leave it. The screen gets a copy through toPublicJson() that masks the number and
 * leaves out the text.
 */
package com.garralix.sms

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only place the queue is read or written. The queue lives in
 * SharedPreferences as one JSON array.
 */
class Store(context: Context) {

    companion object {
        /**
         * Name of the preferences file that holds both the autostart flag and the job array.
         */
        private const val PREFS = "slpa_sms"

        /** Every entry point that reads or rewrites the queue shares this lock. */
        private val LOCK = Any()

        /** How long a finished job is kept before it is dropped: three days. */
        private const val KEEP_DONE_MILLIS = 1000L * 60 * 60 * 24 * 3

        /**
         * Nothing in this class counts against it; it is only handed out through maxTries().
         */
        private const val MAX_TRIES = 3
    }

    /**
     * The application context is used so the store holds no reference to whichever activity or
     * service created it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------------------------------------------------------------- flags

    /** Has the person confirmed the autostart step on this brand of phone? */
    var autostartConfirmed: Boolean
        get() = prefs.getBoolean("autostart", false)
        set(value) {
            // apply() writes in the background, unlike the queue, which is committed.
            prefs.edit().putBoolean("autostart", value).apply()
        }

    // ----------------------------------------------------------------- jobs

    class Job(
        val id: String,
        val to: String,
        /** The whole message in plain text. Blanked once the job is finished. */
        var text: String,
        val at: Long,
        val until: Long,
        val label: String,
        var state: String,
        var tries: Int,
        var doneAt: Long,
        var error: String,
    ) {
        /** What goes to the screen: the number, masked, and never the text. */
        fun toPublicJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("to", masked(to))
            .put("at", at)
            .put("until", until)
            .put("label", label)
            .put("state", state)
            .put("tries", tries)
            .put("doneAt", doneAt)
            .put("error", error)

        /**
         * The full record, with the real number and the text, is what save() stores and what
         * fromJson() reads back.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("to", to).put("text", text).put("at", at)
            .put("until", until).put("label", label)
            .put("state", state).put("tries", tries).put("doneAt", doneAt).put("error", error)

        companion object {
            // Fields missing from stored JSON become empty strings or zero, except state, which
            // becomes "queued".
            fun fromJson(o: JSONObject) = Job(
                id = o.optString("id"),
                to = o.optString("to"),
                text = o.optString("text"),
                at = o.optLong("at"),
                until = o.optLong("until"),
                label = o.optString("label"),
                state = o.optString("state", "queued"),
                tries = o.optInt("tries"),
                doneAt = o.optLong("doneAt"),
                error = o.optString("error"),
            )

            // Numbers of four characters or fewer come back unchanged; "0712345678" becomes
            // "•••678" and "12345" becomes "•••345".
            fun masked(number: String): String {
                if (number.length <= 4) return number
                return "•••" + number.takeLast(3)
            }
        }
    }

    /**
     * Callers such as add() already hold LOCK, and JVM monitors are reentrant, so this nested lock
     * does not block them.
     */
    fun jobs(): List<Job> = synchronized(LOCK) {
        val out = mutableListOf<Job>()
        try {
            // An empty or never-written store reads as "[]", which gives an empty list.
            val array = JSONArray(prefs.getString("jobs", "[]"))
            for (i in 0 until array.length()) out.add(Job.fromJson(array.getJSONObject(i)))
        } catch (e: Exception) {
            // A damaged store yields whatever was read before the failure.
        }
        out
    }

    /**
     * save() takes no lock itself, so each caller holds LOCK across the whole read, edit and
     * write.
     */
    private fun save(jobs: List<Job>) {
        // commit(), not apply(): the write is finished before this returns.
        val array = JSONArray()
        for (job in jobs) array.put(job.toJson())
        prefs.edit().putString("jobs", array.toString()).commit()
    }

    /** Merge a batch in, keyed on id. Returns how many were added or replaced. */
    fun add(incoming: List<Job>): Int {
        var added = 0
        synchronized(LOCK) {
            val jobs = jobs().toMutableList()
            for (job in incoming) {
                // Only the first job with a matching id is replaced, so ids are expected to be
                // unique in the queue.
                val at = jobs.indexOfFirst { it.id == job.id }
                if (at >= 0) {
                    // A job already sent is left as it is.
                    if (jobs[at].state == "sent") continue
                    jobs[at] = job
                } else {
                    jobs.add(job)
                }
                added += 1
            }
            save(tidy(jobs))
        }
        return added
    }

    /**
     * Replaces the job with the same id or appends it; unlike add(), a job already sent is
     * overwritten as well.
     */
    fun update(job: Job) {
        synchronized(LOCK) {
            val jobs = jobs().toMutableList()
            val at = jobs.indexOfFirst { it.id == job.id }
            if (at >= 0) jobs[at] = job else jobs.add(job)
            save(tidy(jobs))
        }
    }

    /** Cancel the queued job with this id (or, with no id, everything
     *  queued). Returns how many were cancelled. */
    fun cancel(id: String?): Int {
        var dropped = 0
        synchronized(LOCK) {
            val jobs = jobs().toMutableList()
            for (job in jobs) {
                // A null id matches every queued job; jobs in any other state are left alone.
                if (job.state == "queued" && (id == null || job.id == id)) {
                    job.state = "cancelled"
                    job.text = ""
                    job.doneAt = System.currentTimeMillis()
                    dropped += 1
                }
            }
            save(tidy(jobs))
        }
        return dropped
    }

    /** Jobs whose moment has come and which have not yet been sent. */
    fun due(now: Long): List<Job> = synchronized(LOCK) {
        val jobs = jobs().toMutableList()
        var changed = false
        for (job in jobs) {
            // An until of 0 means no deadline, so such a job never expires; with until 500 and now
            // 1000 the job expires.
            if (job.state == "queued" && job.until in 1..now) {
                // A queued job whose "until" has passed is expired, not sent.
                job.state = "expired"
                job.text = ""
                job.doneAt = now
                job.error = "the appointment time had passed (phone off or asleep?)"
                changed = true
            }
        }
        // The expired jobs are written only when something changed, so a plain check for due jobs
        // does not write to storage.
        if (changed) save(tidy(jobs))
        // The list returned is filtered from memory rather than from the tidied copy; only queued
        // jobs are returned, and tidy() never drops those.
        jobs.filter { it.state == "queued" && it.at <= now }
    }

    /**
     * Earliest start time among queued jobs, or 0 when none are queued.
     */
    fun nextAt(): Long = jobs().filter { it.state == "queued" }.minOfOrNull { it.at } ?: 0L

    /** Keep finished jobs around briefly so the screen can show them, then let
     *  them go so the queue stays lean. */
    private fun tidy(jobs: List<Job>): List<Job> {
        val now = System.currentTimeMillis()
        val kept = jobs.filter {
            // Any state other than "queued" counts as finished; a finished job whose doneAt is
            // still 0 is dropped at once, because now minus 0 is far past three days.
            it.state == "queued" || now - it.doneAt < KEEP_DONE_MILLIS
        }
        // Blanks the text of kept finished jobs again, so stored text only ever belongs to queued
        // jobs.
        for (job in kept) if (job.state != "queued") job.text = ""
        // Sorted by start time, so stored order follows at rather than order of arrival.
        return kept.sortedBy { it.at }
    }

    fun maxTries(): Int = MAX_TRIES
}
