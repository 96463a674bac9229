/*
 * Holds the method-name strings for the scale channel, covering open and close, module sends,
 * reading the cached weight, tare and zero, auto mode, programme download and version. It also
 * holds callback names. Its upgradeApp value is the same string as the printer channel's.
 */
package com.evbelor.daily.task

object ScalesChannelMethod {
    const val open = "OPO_Open"
    const val close = "OPO_Close"
    const val moduleSend = "OPO_ModuleSend"

    const val moduleSendA = "OPO_ModuleSendA"
    const val getWeight = "OPO_ReadResultCacheA"
    const val preTare = "OPO_PreTare"
    const val tare = "OPO_Tare"
    const val exitTare = "exitTare"
    const val zero = "OPO_Zero"
    const val setAutoMode = "OPO_SetAutoMode"
    const val downloadProgramme ="OPO_DownloadProgramme"
    const val weightChangedCallback = "To_Flutter_SetModuleCallBack"
    const val adChangedCallback = "To_Flutter_SetAdModuleCallBack"
    const val To_Flutter_FirmwareProgressCallBack="To_Flutter_FirmwareProgressCallBack"
    const val upgradeApp="upgradeApp"
    const val getVersion = "getVersion"
}
