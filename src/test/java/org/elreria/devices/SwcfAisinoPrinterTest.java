/*
 * Prints a receipt and checks, pixel by pixel, the bitmaps Terminal records as pages: aligned
 * text, an inverted line, a separator and an image. Other tests cover how endReceipt and
 * endReceiptEx group queued images into jobs, the paper-out and overheat bits of the state word,
 * and text width.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.vanstone.Terminal;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SwcfAisinoPrinterTest extends DevicesTestBase {
    /**
     * These are the alignment codes as the second argument of swcfDrawItem takes them.
     */
    private static final int LEFT = 0, RIGHT = 1, CENTER = 2;

    @Test
    public void aReceiptReachesThePrinterAsPagesThatShowIt() throws Exception {
        SwcfAisinoPrinter printer = SwcfDevicesPool.getPrinter();
        printer.swcfDrawItem("LEFT", LEFT, 0, false);
        printer.swcfDrawItem("MID", CENTER, 1, false);
        printer.swcfDrawItem("RIGHT", RIGHT, 2, false);
        printer.swcfPrintBufferAndInversion();
        printer.swcfDrawItem("TOTAL", CENTER, 3, true);
        printer.swcfPrintBufferAndInversion();
        printer.swcfDrawSeparator(2, false);
        printer.swcfPrintBufferAndInversion();
        String logo = pngFile(Color.BLACK);
        printer.swcfPrintImage(logo);
        printer.endReceipt();

        List<List<Bitmap>> pages = Terminal.pages;
        // Each flush closes one bitmap, and endReceipt prints every bitmap as a page of its own,
        // so three flushes and one image give four pages.
        assertEquals(4, pages.size());
        Bitmap items = pages.get(0).get(0);
        assertEquals(384, items.getWidth());
        // On the 384-pixel line, columns 0-100, 142-242 (centred on 192) and 284-384 must each
        // hold ink: the left, centre and right text.
        assertTrue(dark(items, 0, 100) > 0 && dark(items, 142, 242) > 0 && dark(items, 284, 384) > 0);
        Bitmap inverted = pages.get(1).get(0);
        // The true flag inverts the line, so the left 100 columns are all dark while the centred
        // text leaves light pixels.
        assertTrue(dark(inverted, 0, 100) == 100 * inverted.getHeight());
        assertTrue(dark(inverted, 142, 242) < 100 * inverted.getHeight());
        assertEquals(Color.BLACK, pages.get(2).get(0).getPixel(10, 0));
        // The 8x8 black logo prints as a page of its own.
        assertEquals(Color.BLACK, pages.get(3).get(0).getPixel(1, 1));

        printer.swcfPrintPNGFile(logo, true, true);
        // This call prints at once, without endReceipt.
        assertEquals(5, pages.size());
        printer.swcfPrintImage(logo);
        printer.swcfPrintPNGFile(new File(context.getCacheDir(), "missing.png").getPath(), false, true);
        // A queued image followed by a missing file adds exactly one page.
        assertEquals(6, pages.size());
    }

    @Test
    public void endReceiptStopsWhenThePaperRunsOutAndEndReceiptExPrintsOneJob() throws Exception {
        SwcfAisinoPrinter printer = SwcfDevicesPool.getPrinter();
        String logo = pngFile(Color.BLACK);
        for (int i = 0; i < 3; i++) printer.swcfPrintImage(logo);
        Terminal.printState = 0;
        printer.endReceipt();
        // With the state word at 0, only one of the three queued images is printed.
        assertEquals(1, Terminal.pages.size());
        printer.endReceipt();
        // The images left over are not kept for a later endReceipt.
        assertEquals(1, Terminal.pages.size());

        Terminal.printState = null;
        for (int i = 0; i < 3; i++) printer.swcfPrintImage(logo);
        printer.endReceiptEx();
        assertEquals(2, Terminal.pages.size());
        // endReceiptEx sends all three images as one job of three bitmaps.
        assertEquals(3, Terminal.pages.get(1).size());
    }

    @Test
    public void paperOutAndOverheatFollowTheStateWord() {
        SwcfAisinoPrinter printer = SwcfDevicesPool.getPrinter();
        assertFalse(printer.isPaperOut());
        assertFalse(printer.isOverheat());
        // Bit 0x00800000 reports paper out and bit 0x00000001 reports overheating.
        Terminal.printState = 0x00800000;
        assertTrue(printer.isPaperOut());
        assertFalse(printer.isOverheat());
        Terminal.printState = 0x00000001;
        assertFalse(printer.isPaperOut());
        assertTrue(printer.isOverheat());
    }

    @Test
    public void textWidthGrowsWithTheText() {
        SwcfAisinoPrinter printer = SwcfDevicesPool.getPrinter();
        int two = printer.swcfTextWindthByPixel("WW", 22);
        assertTrue(two > 0);
        assertTrue(printer.swcfTextWindthByPixel("WWWW", 22) > two);
    }

    private String pngFile(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name is reused, so each call overwrites the previous image.
        File file = new File(context.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static int dark(Bitmap page, int from, int to) {
        int count = 0;
        for (int x = from; x < to; x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                // A pixel counts as dark when its red channel is below half and it is mostly
                // opaque, so a transparent background never counts.
                if (Color.red(page.getPixel(x, y)) < 128 && Color.alpha(page.getPixel(x, y)) > 128) count++;
            }
        }
        return count;
    }
}
