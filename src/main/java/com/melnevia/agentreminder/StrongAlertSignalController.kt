/*
 * Drives a repeating alarm signal of sound plus looping vibration that continues until stop() is
 * called or the app's alert policy forbids it. start() posts a policy check to the main-thread
 * handler, which re-runs every POLICY_CHECK_MS and, while alerts are allowed, reconciles sound and
 * vibration with the current interruption filter and alarm volume. Sound tries the default alarm
 * URI, then the default ringtone URI, retrying each a bounded number of times, and falls back to a
 * timed ToneGenerator cadence once both are used up. stop() cancels both runnables and releases
 * the ringtone, tone generator and vibration.
 */
package com.melnevia.agentreminder

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

// 强提醒按 系统闹钟铃声 → 系统来电铃声 → ToneGenerator 的顺序尝试，并同时启动循环震动。
@Suppress("TooGenericExceptionCaught")
internal class StrongAlertSignalController(context: Context) {
    /**
     * Service and reminderApp lookups all go through the application context rather than the
     * context passed in.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    private val notificationManager = appContext.getSystemService(NotificationManager::class.java)
    private val vibrator = appContext.getSystemService(Vibrator::class.java)
    /**
     * Both runnables are posted to this main-looper handler, so policy checks and the tone cadence
     * run one after another on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Applied to ringtones and to pre-Android-13 vibration so both use alarm usage, which ties
     * audibility to the alarm stream volume checked in mayPlaySound.
     */
    private val alarmAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private var running = false
    private var ringtone: Ringtone? = null
    /**
     * Index into RINGTONE_TYPES: 0 is the alarm ringtone, 1 the phone ringtone, and 2 means both
     * are exhausted and the tone fallback applies.
     */
    private var ringtoneCandidate = 0
    /**
     * Counts play() calls on the current ringtone that isPlaying has not yet confirmed; it is
     * reset to 0 once the ringtone reports playing.
     */
    private var ringtoneStartAttempts = 0
    private var toneGenerator: ToneGenerator? = null
    /**
     * True while toneCadence is scheduled, so ensureSoundPlaying does not post a second copy of
     * it.
     */
    private var toneCadenceRunning = false
    /**
     * Set only after a vibrate call succeeds, so a failed start is retried on the next policy
     * check.
     */
    private var vibrationRunning = false
    private var missingVibratorLogged = false
    /**
     * Limits the sound-started log to once per start/stop cycle; stop() clears it.
     */
    private var soundStartLogged = false

    fun start() {
        // Repeated start() calls are ignored so a second policy loop is never posted.
        if (running) return
        running = true
        ringtoneCandidate = 0
        ringtoneStartAttempts = 0
        handler.post(policyCheck)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(policyCheck)
        handler.removeCallbacks(toneCadence)
        // Candidates are reset so the next start() begins again from the alarm ringtone.
        stopSound(resetCandidates = true)
        stopVibration()
        soundStartLogged = false
    }

    private val policyCheck = object : Runnable {
        override fun run() {
            // A check that was already queued before stop() exits here without rescheduling.
            if (!running) return
            if (appContext.reminderApp.preferences.areAlertsSuppressed()) {
                stop()
                return
            }
            // Reconciliation runs only inside the notifier's gate; a false result means alerts are
            // not allowed, so the whole signal is stopped instead of rescheduled.
            val allowed = appContext.reminderApp.notifier.runIfAlertsAllowed {
                reconcileSignals()
            }
            if (!allowed) {
                stop()
                return
            }
            // Rescheduling keeps sound and vibration re-evaluated every 750 ms, so a ringtone that
            // went silent is replayed and a drop of the alarm volume to 0 tears sound down within
            // one period.
            handler.postDelayed(this, POLICY_CHECK_MS)
        }
    }

    private fun reconcileSignals() {
        if (appContext.reminderApp.preferences.areAlertsSuppressed()) {
            stop()
            return
        }
        if (mayPlaySound()) {
            ensureSoundPlaying()
        } else {
            // When the interruption filter is none or the alarm volume is 0, sound is torn down
            // and candidates reset, so sound resumes from the alarm ringtone once allowed again;
            // vibration is still started either way.
            stopSound(resetCandidates = true)
        }
        if (!vibrationRunning) startVibration()
    }

    // 依次尝试系统铃声候选，全部失败时改用 ToneGenerator 兜底。
    @Suppress("TooGenericExceptionCaught")
    private fun ensureSoundPlaying() {
        if (appContext.reminderApp.preferences.areAlertsSuppressed()) return
        val current = ringtone
        if (current != null) {
            if (isPlaying(current)) {
                ringtoneStartAttempts = 0
                // The label follows the candidate index: 0 is the alarm ringtone, anything else
                // here is the phone ringtone.
                logSoundStarted(
                    if (ringtoneCandidate == 0) "系统闹钟铃声" else "系统来电铃声"
                )
                return
            }
            // Retry trace: selectRingtone counts the first play as attempt 1, then a still-silent
            // ringtone is replayed on two later checks (2, then 3); reaching
            // MAX_RINGTONE_START_ATTEMPTS, or a play that throws or is suppressed, moves on to the
            // next candidate.
            if (tryPlay(current)) {
                ringtoneStartAttempts += 1
                if (ringtoneStartAttempts < MAX_RINGTONE_START_ATTEMPTS) return
            }
            advanceRingtoneCandidate()
        }
        // Types with no default URI or whose Ringtone cannot be built are skipped in the same
        // pass; a selected ringtone returns here and is checked by isPlaying on the next policy
        // check.
        while (ringtone == null && ringtoneCandidate < RINGTONE_TYPES.size) {
            if (selectRingtone(RINGTONE_TYPES[ringtoneCandidate])) return
            ringtoneCandidate += 1
        }
        // Reached with ringtoneCandidate at 2, meaning neither default could be used, so the
        // ToneGenerator cadence takes over.
        if (ringtone == null && !toneCadenceRunning) {
            toneCadenceRunning = true
            handler.post(toneCadence)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun selectRingtone(type: Int): Boolean {
        // A null URI, such as when no default is set for this type, rejects the candidate without
        // logging.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(appContext, type)
            ?: return false
        val candidate = try {
            RingtoneManager.getRingtone(appContext, uri)
        } catch (e: RuntimeException) {
            Log.w(TAG, "无法读取系统铃声 type=$type", e)
            null
        } ?: return false
        return try {
            // Alarm attributes route the ringtone to the alarm stream; looping is only set from
            // Android P, so on older devices the periodic replay in ensureSoundPlaying keeps it
            // going.
            candidate.audioAttributes = alarmAttributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                candidate.isLooping = true
            }
            ringtone = candidate
            ringtoneStartAttempts = 1
            // The play result is ignored: the candidate is kept and is judged by isPlaying on the
            // next policy check.
            tryPlay(candidate)
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "无法启动系统铃声 type=$type", e)
            candidate.stopSafely()
            ringtone = null
            false
        }
    }

    private fun advanceRingtoneCandidate() {
        ringtone?.stopSafely()
        ringtone = null
        ringtoneCandidate += 1
        ringtoneStartAttempts = 0
    }

    @Suppress("TooGenericExceptionCaught")
    private fun tryPlay(selected: Ringtone): Boolean {
        // Returning false when suppressed makes ensureSoundPlaying drop the current candidate
        // instead of counting a retry.
        if (appContext.reminderApp.preferences.areAlertsSuppressed()) {
            return false
        }
        return try {
            selected.play()
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "系统铃声播放失败", e)
            false
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun isPlaying(selected: Ringtone): Boolean = try {
        selected.isPlaying
    } catch (e: RuntimeException) {
        Log.w(TAG, "无法读取系统铃声状态", e)
        false
    }

    private fun mayPlaySound(): Boolean {
        val suppressed = try {
            // Only the none interruption filter counts as silencing; a SecurityException when
            // reading it is treated as not silenced, which leaves the alarm volume as the deciding
            // check.
            notificationManager.currentInterruptionFilter ==
                NotificationManager.INTERRUPTION_FILTER_NONE
        } catch (_: SecurityException) {
            false
        }
        return !suppressed && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 0
    }

    @Suppress("TooGenericExceptionCaught")
    private fun ensureToneGenerator(): ToneGenerator? {
        // The generator is created lazily and reused across cadence cycles until stopSound
        // releases it.
        toneGenerator?.let { return it }
        return try {
            ToneGenerator(AudioManager.STREAM_ALARM, TONE_VOLUME)
                .also { toneGenerator = it }
        } catch (e: RuntimeException) {
            Log.w(TAG, "无法启动兜底强提醒铃声", e)
            null
        }
    }

    private fun stopSound(resetCandidates: Boolean) {
        ringtone?.stopSafely()
        ringtone = null
        handler.removeCallbacks(toneCadence)
        toneCadenceRunning = false
        stopTone()
        // The generator is released rather than only stopped, so a later fallback builds a new
        // one.
        toneGenerator?.release()
        toneGenerator = null
        if (resetCandidates) {
            ringtoneCandidate = 0
            ringtoneStartAttempts = 0
        }
    }

    private val toneCadence = object : Runnable {
        override fun run() {
            // The cadence ends itself once the controller is stopped, a ringtone has been selected
            // again, or sound is muted.
            if (running && ringtone == null && mayPlaySound()) {
                var started = false
                val allowed = appContext.reminderApp.notifier.runIfAlertsAllowed {
                    val generator = ensureToneGenerator()
                    // Each cycle sounds for TONE_ON_MS and then stays silent: 1800 ms on and 1200
                    // ms off over the 3000 ms period.
                    started = generator?.startTone(
                        ToneGenerator.TONE_SUP_RINGTONE,
                        TONE_ON_MS
                    ) == true
                }
                // A denied gate ends only the tone cadence here; stopping the rest of the signal
                // is left to policyCheck.
                if (!allowed) {
                    toneCadenceRunning = false
                    stopTone()
                    return
                }
                if (started) logSoundStarted("ToneGenerator兜底")
                handler.postDelayed(this, TONE_CYCLE_MS)
                return
            }
            toneCadenceRunning = false
            stopTone()
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun stopTone() {
        try {
            toneGenerator?.stopTone()
        } catch (e: RuntimeException) {
            Log.w(TAG, "停止兜底强提醒铃声失败", e)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun startVibration() {
        if (appContext.reminderApp.preferences.areAlertsSuppressed()) {
            return
        }
        if (!vibrator.hasVibrator()) {
            if (!missingVibratorLogged) {
                missingVibratorLogged = true
                Log.w(TAG, "设备没有可用的振动硬件")
            }
            return
        }
        try {
            // Repeat index 0 loops the whole pattern: 0 ms delay, 900 on, 500 off, 900 on, 700
            // off, a 3000 ms cycle that matches the tone cadence period.
            val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 0)
            // Android 13 起用 VibrationAttributes 标明闹钟用途。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect, alarmAttributes)
            }
            vibrationRunning = true
            Log.i(TAG, "闹钟式循环震动已开始")
        } catch (e: SecurityException) {
            Log.w(TAG, "无法启动强提醒震动", e)
        }
    }

    private fun stopVibration() {
        vibrator.cancel()
        vibrationRunning = false
    }

    private fun logSoundStarted(source: String) {
        if (soundStartLogged) return
        soundStartLogged = true
        Log.i(TAG, "强提醒铃声已开始播放：$source")
    }

    private fun Ringtone.stopSafely() {
        try {
            stop()
        } catch (e: RuntimeException) {
            Log.w(TAG, "停止系统铃声失败", e)
        }
    }

    private companion object {
        const val TAG = "StrongAlertSignal"
        /**
         * Period of policyCheck, which sets how often sound and vibration are re-evaluated.
         */
        const val POLICY_CHECK_MS = 750L
        const val TONE_CYCLE_MS = 3_000L
        const val TONE_ON_MS = 1_800
        const val TONE_VOLUME = 100
        const val MAX_RINGTONE_START_ATTEMPTS = 3
        val RINGTONE_TYPES = intArrayOf(
            RingtoneManager.TYPE_ALARM,
            RingtoneManager.TYPE_RINGTONE
        )
        val VIBRATION_PATTERN = longArrayOf(0, 900, 500, 900, 700)
    }
}
