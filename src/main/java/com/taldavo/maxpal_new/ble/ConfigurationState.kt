package com.taldavo.maxpal_new.ble

/**
 * BLEManager sets INIT when the write characteristic is found, SENDCOMMAND after each write
 * completes, and OFF on disconnect.
 */
enum class ConfigurationState{
    SENDCOMMAND,
    SHUTDOWN,
    WORKING,
    INIT,
    OFF
}
