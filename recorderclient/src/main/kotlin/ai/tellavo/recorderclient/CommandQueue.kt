/*
 * Runs queued commands one at a time, taking socket commands and tree requests from two separate
 * channels. Each channel is drained by its own coroutine launched on the given scope, and one
 * shared mutex keeps any two executions from overlapping. Each command's result is passed to its
 * onResult callback after the lock is released. Failures in execute or onResult are logged and
 * turned into a failed response or null data, so neither loop stops; coroutine cancellation is
 * rethrown.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.newTreeRequestChannel
import ai.tellavo.recorderclient.internal.newWebSocketCommandChannel
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sequential command queue that processes one command at a time.
 * Maintains FIFO ordering and prevents concurrent command execution.
 *
 * Supports two independent command channels:
 * - WebSocketCommandChannel: for socket commands (type-safe, no polling)
 * - TreeRequestChannel: for tree request commands (suspends when idle)
 */
class CommandQueue(
    private val scope: CoroutineScope
) {
    /**
     * Drained only by the first coroutine in startProcessing and fed only by enqueue.
     */
    private val webSocketCommandChannel = newWebSocketCommandChannel()
    /**
     * Drained only by the second coroutine, which pauses 500 ms after each command.
     */
    private val treeRequestChannel = newTreeRequestChannel()
    /**
     * Shared by both processors, so a tree request never executes at the same time as a socket
     * command. The two kinds may still interleave between commands.
     */
    private val executionMutex = Mutex()

    /**
     * The processors start at construction with no separate start call, so the scope must already
     * be active when the queue is created.
     */
    init {
        Log.d("TellavoWS", "CommandQueue: Initializing")
        startProcessing()
        Log.d("TellavoWS", "CommandQueue: startProcessing done")
    }

    /**
     * Starts separate processors for WebSocket commands and tree request commands.
     * Both always run; tree request processor suspends when idle (no polling).
     */
    private fun startProcessing() {
        // Start WebSocket command processor
        scope.launch {
            Log.d("TellavoWS", "WebSocket command processor started")
            try {
                // receive suspends until a command arrives, so an idle loop does not spin; closing
                // the channel through stop ends the loop.
                while (isActive && !webSocketCommandChannel.isClosedForReceive) {
                    try {
                        val command = webSocketCommandChannel.receive()
                        Log.d("TellavoWS", "WS_CMD: received from channel, processing")
                        processWebSocketCommand(command)
                    } catch (e: ClosedReceiveChannelException) {
                        Log.d("TellavoWS", "WebSocket command channel closed")
                        break
                    } catch (e: Throwable) {
                        Log.e("TellavoWS", "WS_CMD: loop Throwable ${e::class.qualifiedName}", e)
                        if (e is CancellationException) throw e
                    }
                }
            } catch (e: CancellationException) {
                Log.d("TellavoWS", "WebSocket processor cancelled")
                throw e
            } catch (e: Throwable) {
                Log.e("TellavoWS", "WS_CMD: fatal ${e::class.qualifiedName}", e)
            }
            Log.d("TellavoWS", "WebSocket command processor stopped")
        }

        // Start tree request command processor
        scope.launch {
            Log.d("TellavoWS", "TreeRequest command processor started")
            try {
                while (isActive && !treeRequestChannel.isClosedForReceive) {
                    try {
                        val command = treeRequestChannel.receive()
                        Log.d("TellavoWS", "TREE_CMD: received from channel")
                        processTreeRequestCommand(command)
                    } catch (e: ClosedReceiveChannelException) {
                        Log.d("TellavoWS", "TreeRequest channel closed")
                        break
                    } catch (e: Throwable) {
                        Log.e("TellavoWS", "TREE_CMD: loop Throwable ${e::class.qualifiedName}", e)
                        if (e is CancellationException) throw e
                    }
                }
            } catch (e: CancellationException) {
                // Unlike the socket processor, cancellation here is rethrown without a log line.
                throw e
            } catch (e: Throwable) {
                Log.e("TellavoWS", "TREE_CMD: fatal ${e::class.qualifiedName}", e)
            }
            Log.d("TellavoWS", "TreeRequest command processor stopped")
        }
    }

    /**
     * Executes a WebSocket command and catches all problems (Exception and Error).
     */
    private suspend fun processWebSocketCommand(command: QueuedCommand.WebSocketCommand) {
        Log.d("TellavoWS", "WS_CMD: start")
        // Assigned on both the normal path and the Throwable path, so onResult always gets a
        // response.
        var response: CommandResponse
        try {
            Log.v("TellavoWS", "WS_CMD: acquiring executionMutex")
            // withLock releases the mutex even if the block throws, so an Error escaping execute
            // cannot leave the other processor blocked.
            response = executionMutex.withLock {
                Log.v("TellavoWS", "WS_CMD: executionMutex acquired")
                try {
                    Log.d("TellavoWS", "WS_CMD: before execute()")
                    val r = command.execute()
                    Log.i("TellavoWS", "WS_CMD: after execute() success=${r.success} requestId=${r.requestId}")
                    r
                } catch (e: CancellationException) {
                    Log.e("TellavoWS", "WS_CMD: execute() CancellationException", e)
                    throw e
                } catch (e: Exception) {
                    Log.e("TellavoWS", "WS_CMD: catch Exception in execute()", e)
                    CommandResponse(
                        false,
                        e.message ?: "Unknown error",
                        requestId = command.correlationRequestId
                    )
                } finally {
                    Log.d("TellavoWS", "WS_CMD: finally (inside executionMutex after execute)")
                }
            }
            Log.d("TellavoWS", "WS_CMD: executionMutex released")
        } catch (e: CancellationException) {
            Log.e("TellavoWS", "WS_CMD: outer CancellationException", e)
            throw e
        } catch (e: Throwable) {
            Log.e("TellavoWS", "WS_CMD: catch Throwable class=${e::class.qualifiedName}", e)
            response = CommandResponse(
                false,
                e.message ?: "Throwable: ${e::class.simpleName}",
                requestId = command.correlationRequestId
            )
        }

        // onResult runs after the mutex is released, so a slow callback does not hold up the tree
        // processor. A failing callback is logged only, and the command is not run again.
        try {
            Log.d("TellavoWS", "WS_CMD: before onResult")
            command.onResult(response)
            Log.d("TellavoWS", "WS_CMD: after onResult")
        } catch (e: CancellationException) {
            Log.e("TellavoWS", "WS_CMD: onResult CancellationException", e)
            throw e
        } catch (e: Exception) {
            Log.e("TellavoWS", "WS_CMD: onResult Exception", e)
        } catch (e: Throwable) {
            Log.e("TellavoWS", "WS_CMD: onResult Throwable class=${e::class.qualifiedName}", e)
        }
        Log.d("TellavoWS", "WS_CMD: end")
    }

    /**
     * Executes a tree request command.
     * Includes a 500ms pause after each tree request command.
     * Any errors (Exception or Error) are caught, logged, and the queue keeps running.
     * Cancellation of the coroutine still propagates.
     */
    private suspend fun processTreeRequestCommand(command: QueuedCommand.TreeRequestCommand) {
        Log.d("TellavoWS", "TREE_CMD: start")
        // Null means either that execute returned nothing or that it failed. onResult cannot tell
        // these two cases apart.
        var data: ApiUiFrameData?
        try {
            Log.v("TellavoWS", "TREE_CMD: acquiring executionMutex")
            // Same lock as the socket path, so a tree request waits for any socket command that is
            // running.
            data = executionMutex.withLock {
                Log.v("TellavoWS", "TREE_CMD: executionMutex acquired")
                try {
                    Log.d("TellavoWS", "TREE_CMD: before execute()")
                    val r = command.execute()
                    Log.d("TellavoWS", "TREE_CMD: after execute() data=${r != null}")
                    r
                } catch (e: CancellationException) {
                    Log.e("TellavoWS", "TREE_CMD: execute() CancellationException", e)
                    throw e
                } catch (e: Exception) {
                    Log.e("TellavoWS", "TREE_CMD: catch Exception in execute()", e)
                    null
                } finally {
                    Log.d("TellavoWS", "TREE_CMD: finally (inside executionMutex after execute)")
                }
            }
            Log.d("TellavoWS", "TREE_CMD: executionMutex released")
        } catch (e: CancellationException) {
            Log.e("TellavoWS", "TREE_CMD: outer CancellationException", e)
            throw e
        } catch (e: Throwable) {
            // Errors that escaped the inner Exception catch are turned into null data here.
            Log.e("TellavoWS", "TREE_CMD: catch Throwable class=${e::class.qualifiedName}", e)
            data = null
        }

        // Like the socket path, the callback runs outside the lock, and its failures are
        // swallowed.
        try {
            Log.d("TellavoWS", "TREE_CMD: before onResult")
            command.onResult(data)
            Log.d("TellavoWS", "TREE_CMD: after onResult")
        } catch (e: CancellationException) {
            Log.e("TellavoWS", "TREE_CMD: onResult CancellationException", e)
            throw e
        } catch (e: Exception) {
            Log.e("TellavoWS", "TREE_CMD: onResult Exception", e)
        } catch (e: Throwable) {
            Log.e("TellavoWS", "TREE_CMD: onResult Throwable class=${e::class.qualifiedName}", e)
        }
        Log.d("TellavoWS", "TREE_CMD: end")

        // Pause after each tree request
        delay(500)
    }

    /**
     * Enqueues a command for sequential execution.
     * WebSocket commands go to the WebSocket queue, tree requests to the tree request queue.
     */
    suspend fun enqueue(command: QueuedCommand) {
        // Sends to the channel that matches the command's subtype. send can suspend the caller
        // until the channel accepts the command.
        when (command) {
            is QueuedCommand.WebSocketCommand -> {
                Log.d("TellavoWS", "enqueue WS: offer to channel thread=${Thread.currentThread().name}")
                webSocketCommandChannel.send(command)
                Log.d("TellavoWS", "enqueue WS: channel accepted")
            }
            is QueuedCommand.TreeRequestCommand -> {
                Log.d("TellavoWS", "enqueue TREE: offer thread=${Thread.currentThread().name}")
                treeRequestChannel.send(command)
                Log.d("TellavoWS", "enqueue TREE: channel accepted")
            }
        }
    }

    /**
     * Stops the processor and closes all channels.
     */
    fun stop() {
        // Only closes the channels and does not cancel the scope. A command already executing runs
        // to completion, and each loop ends once its channel reports closed.
        webSocketCommandChannel.close()
        treeRequestChannel.close()
    }
}
