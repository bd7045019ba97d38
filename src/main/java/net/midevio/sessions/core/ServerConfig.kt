package net.midevio.sessions.core

/**
 * The app's one server. Every client of it (the placeholder hosts `https://terminal-api.example` and
 * their variants in the code) reads its base URL here. The setting is the JVM system property
 * `sessions.server`: a run points the app at another server, such as the stub server on 127.0.0.1.
 */
object ServerConfig {
    const val DEFAULT = "https://terminal-api.example"

    val baseUrl: String get() = System.getProperty("sessions.server") ?: DEFAULT
}
