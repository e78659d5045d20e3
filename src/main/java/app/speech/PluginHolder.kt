package app.speech

/**
 * Holds a reference to the plugin and nothing else.
 */
class PluginHolder(val plugin: StarburstBleAuthPlugin)
