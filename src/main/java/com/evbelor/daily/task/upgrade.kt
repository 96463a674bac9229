/*
 * Declares the single callback that MainActivity.useUsb implements to refresh the USB device list.
 */
package com.evbelor.daily.task

interface upgrade {
  fun reGetUsbList(useUsb:Boolean)
}
