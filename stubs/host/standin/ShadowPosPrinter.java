// Stand-in for PosPrinter's vendor native library (a Robolectric shadow).
package standin;

import NorneZo.Printer.PosPrinter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Stand-in for PosPrinter's vendor library (its native method, as a Robolectric shadow): the same
 * bitmap conversion as LabelPrinter's.
 */
@Implements(PosPrinter.class)
public class ShadowPosPrinter extends ShadowBroadcastReceiver {

    @Implementation
    protected byte[] opoBmpARGBToESC(int[] pixels, int bufferLen, int bmpWidth, int bmpHight) {
        return ShadowLabelPrinter.raster(pixels, bmpWidth, bmpHight);
    }
}
