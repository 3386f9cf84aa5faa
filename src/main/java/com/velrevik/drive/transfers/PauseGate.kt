package com.velrevik.drive.transfers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Pause switch shared by a transfer's workers: [await] suspends while paused. */
class PauseGate {
    private val paused = MutableStateFlow(false)

    val isPaused: Boolean get() = paused.value

    fun pause() { paused.value = true }

    fun resume() { paused.value = false }

    suspend fun await() { paused.first { !it } }
}

/** Thrown out of a part being sent when its gate pauses; the part is sent again after resume. */
class TransferPaused : Exception("paused")
