/*
 * Checks the signature a SignPanel returns on confirm and the 1-bit BMP encoder behind it. ink
 * reads pixels straight from BMP bytes, so assertions can test where strokes landed after a
 * JBigCompress round trip.
 */
package com.sytadex.signpanel;

import static com.sytadex.signpanel.SignPanelTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.KeyEvent;

import com.sytadex.pub.util.JBigCompress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    /**
     * Keeps nulls as real nulls, unlike the string form in SignPanelTest.
     */
    final List<String[]> results = new ArrayList<>();
    final SignPanel panel = new SignPanel(app);

    SignPanelDialog open() {
        panel.showSignPanel(30, "12345678", 2, true, (code, data, picture) -> results.add(new String[] {"" + code, data, picture}));
        idle(0);
        return latest();
    }

    /** Whether the pixel at (x, y) is ink in a BMP that convert1BitBmp wrote (rows in the order written). */
    static boolean ink(byte[] bmp, int x, int y) {
        // Row stride is the width rounded up to 32 bits, in bytes: 240 gives 32 and 40 gives 8.
        // Only the width's low byte is read, and pixels start at offset 62 with the leftmost pixel
        // in the high bit.
        int stride = ((bmp[18] & 0xff) + 31) / 32 * 4;
        return (bmp[62 + y * stride + x / 8] & (0x80 >> (x % 8))) != 0;
    }

    /**
     * Scans the half-open box and stops at the first ink pixel.
     */
    static boolean inkIn(byte[] bmp, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (ink(bmp, x, y))
                    return true;
        return false;
    }

    @Test
    public void okReturnsTheCompressedSignatureWithStrokesAndCode() {
        SignPanelDialog dialog = open();
        stroke(20, 10, 220, 10);
        // Enter, OK and Cancel are all pressed, yet only one callback, code 0, may arrive.
        dialog.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        view("signPanel_btnOK").performClick();
        view("signPanel_btnCancel").performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(1, results.size());
        assertEquals("0", results.get(0)[0]);
        byte[] compressed = Base64.decode(results.get(0)[1], Base64.NO_WRAP);
        byte[] bmp = Base64.decode(results.get(0)[2], Base64.NO_WRAP);
        assertArrayEquals(bmp, JBigCompress.decompress(compressed));
        // 62 header bytes plus 80 rows of 32 bytes for the 240-pixel width.
        assertEquals(62 + 32 * 80, bmp.length);
        assertTrue(inkIn(bmp, 20, 8, 40, 13));
        assertFalse(inkIn(bmp, 0, 60, 240, 80));
        // Ink is also expected in a band at y 30 to 50, well below the stroke at y 10.
        assertTrue(inkIn(bmp, 70, 30, 170, 50));
    }

    @Test
    public void emptyOrTooComplexSignatureStaysOpenWithAToast() {
        SignPanelDialog dialog = open();
        view("signPanel_btnOK").performClick();
        assertEquals(ResUtil.getString(app, "signpanel_error_empty"), ShadowToast.getTextOfLatestToast());

        Random random = new Random(1);
        for (int i = 0; i < 1000; i++) {
            // The fixed seed keeps the 1000 strokes repeatable, and the bounds keep each 4-pixel
            // stroke inside 240 by 80.
            int x = random.nextInt(236), y = random.nextInt(76);
            stroke(x, y, x + 4, y + 4);
        }
        view("signPanel_btnOK").performClick();
        assertEquals(ResUtil.getString(app, "signpanel_error_too_complex"), ShadowToast.getTextOfLatestToast());
        idle(100);
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
    }

    @Test
    public void bmpHasItsHeaderAndOneBitPerPixelAndRoundTripsThroughJbig() {
        // 40 pixels need 5 bytes, padded to an 8-byte row, so 3 rows give 62 + 24 = 86 bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // A pixel one step off white must still count as ink.
        bitmap.setPixel(39, 2, Color.rgb(254, 255, 255));
        byte[] bmp = SignBitmapUtil.convert1BitBmp(bitmap).toByteArray();

        assertEquals(62 + 8 * 3, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2));
        // The file size field is checked through its low byte only.
        assertEquals(bmp.length, bmp[2] & 0xff);
        assertEquals(62, bmp[10]);
        assertEquals(40, bmp[18]);
        assertEquals(3, bmp[22]);
        assertEquals(1, bmp[28]);
        assertEquals(0, bmp[54]);
        assertEquals((byte) 0xff, bmp[58]);
        assertTrue(ink(bmp, 0, 0));
        assertFalse(ink(bmp, 1, 0));
        assertTrue(ink(bmp, 39, 2));
        assertFalse(ink(bmp, 0, 2));
        // Bytes 5 to 7 of the first row are padding and must be zero.
        assertArrayEquals(new byte[3], Arrays.copyOfRange(bmp, 62 + 5, 62 + 8));

        byte[] compressed = JBigCompress.compress(bmp);
        assertArrayEquals(bmp, JBigCompress.decompress(compressed));
    }
}
