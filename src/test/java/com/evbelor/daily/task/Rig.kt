package com.evbelor.daily.task

import NorneZo.Printer.LabelPrinter
import NorneZo.Printer.PosPrinter
import org.robolectric.util.ReflectionHelpers
import print.Print

/** Fresh SDK singletons for each test: they would keep the context and devices of an earlier test. */
fun freshSdk() {
    ReflectionHelpers.setStaticField(LabelPrinter::class.java, "instance", null)
    ReflectionHelpers.setStaticField(PosPrinter::class.java, "instance", null)
    MainActivity.device = null
    Print.PortClose()
}
