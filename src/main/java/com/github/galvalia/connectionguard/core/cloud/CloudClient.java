/*
 * Holds the JSON settings shared by everything that talks to the cloud: request bodies, answers
 * and the link identity kept in the data folder are all written and read through GSON. Nulls are
 * written, because a JSON null carries meaning in uploads (expires_at of a permanent punishment).
 */
package com.github.galvalia.connectionguard.core.cloud;

import com.github.galvalia.connectionguard.libs.com.google.gson.Gson;
import com.github.galvalia.connectionguard.libs.com.google.gson.GsonBuilder;

final class CloudClient {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private CloudClient() {
    }
}
