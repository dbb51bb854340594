package ai.tellavo.recordercore.serialization

import kotlinx.serialization.json.Json

/**
 * The JSON of every message between client and recorder server. Sealed types carry their case in
 * "kind" ("type" is a field of commands and nodes); null fields are left out and unknown keys are
 * ignored.
 */
val recorderWireJson: Json = Json {
    classDiscriminator = "kind"
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
