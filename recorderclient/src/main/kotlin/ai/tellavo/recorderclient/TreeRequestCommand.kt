package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.api.ApiUiFrameData

/**
 * A null result makes sendTreeFrame log and skip the send.
 */
internal suspend fun AndroidRecorderWebSocketClient.requestTreeCommand(): ApiUiFrameData? = this.buildFrameData()
