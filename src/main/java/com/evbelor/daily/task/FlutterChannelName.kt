/*
 * Holds the method channel names shared by the Flutter bridge classes.
 */
package com.evbelor.daily.task

object FlutterChannelName {
    const val printer =  "com.hanin.scale_setting.printer_esc.channel"
    const val scale = "com.hanin.scale_setting.scale.channel"
}
