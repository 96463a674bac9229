/*
 * Holds the method-name strings for the printer channel, covering creation and destruction, port
 * open and close, data reads and writes, file download, firmware version and upgrade, printing and
 * status. Some names read as callbacks. Because MethodChannel calls are matched by exact string,
 * each value must equal the name used on the Dart side.
 */
package com.evbelor.daily.task

object PrinterChannelMethod {
    const val creatorS = "PrinterCreatorS"
    const val printerDestroy = "PrinterDestroy"

    const val open = "PortOpen"
    const val close = "PortClose"
    const val writeData = "WriteData"
    const val readWaitData = "ReadWaitData"
    const val readDataExist = "ReadDataExist"

    const val statusChangedCallback = "statusChangedCallback"
    const val downloadFile = "downloadFile"
    const val getFirmwareVersion = "GetFirmwareVersion"
    const val firmwareUpgrade = "FirmwareUpgrade"
    const val printImage = "PrintImage"
    const val printStandardMode = "PrintStandardMode"
    const val getStatus = "GetStatus"
    const val downloadFileCallBack = "ESC_DownloadFileCallBack"
    const val downloadFileResponseCallBack = "ESC_DownloadFile_Response_CallBack"
    const val upgradeApp = "upgradeApp"

}
