/*
 * Singleton AppInitializer using every default method body as written, without overrides.
 */
package app.config

object DefaultAppInitializer : AppInitializer
