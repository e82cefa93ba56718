/*
 * Tests AclasTool under Robolectric, which supplies Android's Bitmap, Color, Uri, Application and
 * Log on the JVM. The bitmap tests check how pixels become one-bit dot rows, and how those rows
 * are wrapped in ESC/POS GS v 0 raster headers: mode 0, then bytes per row and row count, each low
 * byte first. Other tests cover the hex, integer, string-splitting and unicode-escape helpers,
 * copying a Uri's content into app storage, the order of the UART list, and that logging happens
 * only while bFlagLog is set.
 */
package norlavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AclasToolTest {
    private final AclasTool tool = AclasTool.getInstance();

    @After
    public void logOff() {
        // bFlagLog is static, so it is reset after every test to keep logging from leaking into
        // the next one.
        AclasTool.bFlagLog = false;
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Counts set bits, which is the number of printed dots.
     */
    private static int dots(byte[] data) {
        int n = 0;
        for (byte b : data) n += Integer.bitCount(b & 0xff);
        return n;
    }

    @Test
    public void bitmapDotDataMarksAllButWhiteAndTransparent() {
        Bitmap bmp = filled(10, 2, Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 0, Color.TRANSPARENT);
        bmp.setPixel(9, 1, Color.LTGRAY);
        // Each 10-pixel row takes 2 bytes, with the leftmost pixel in the high bit. Row 0 gives
        // 0x80 because black is marked and transparent is not. Row 1 gives 0, 0x40 because pixel 9
        // is bit 1 of the second byte and light grey counts as a dot.
        byte[] dots = {(byte) 0x80, 0, 0, 0x40};
        assertArrayEquals(dots, tool.getBitmapDotData(bmp, 16));
        byte[] esc = tool.getEscDataFromBmp(bmp, 16);
        // The header gives 2 bytes per row and 2 rows.
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 2, 0, 2, 0}, Arrays.copyOf(esc, 8));
        assertArrayEquals(dots, Arrays.copyOfRange(esc, 8, esc.length));
    }

    @Test
    public void escDataFromDotSplitsIntoBlocksOf24Rows() {
        // 2400 bytes at 384 dots (48 bytes per row) make 50 rows. They split into blocks of 24, 24
        // and 2, so the total is 2400 + 3 × 8 header bytes = 2424.
        byte[] esc = tool.getEscDataFromDot(new byte[2400], 384);
        assertEquals(2424, esc.length);
        int[] rows = {24, 24, 2};
        // Each block starts after the previous block's 8-byte header and its 48 × rows bytes of
        // data.
        for (int b = 0, at = 0; b < rows.length; at += 8 + 48 * rows[b], b++) {
            assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 48, 0, (byte) rows[b], 0}, Arrays.copyOfRange(esc, at, at + 8));
        }
    }

    @Test
    public void standardModeRasterDithersAndLeavesTheBitmap() {
        assertEquals(16 * 16, dots(tool.getStandardModeRaster(filled(16, 16, Color.BLACK), 384)));
        assertEquals(0, dots(tool.getStandardModeRaster(filled(16, 16, Color.WHITE), 384)));
        Bitmap grey = filled(64, 64, Color.rgb(128, 128, 128));
        int half = dots(tool.getStandardModeRaster(grey, 384));
        // Mid grey must be dithered to between 40% and 60% of the 4096 dots, not thresholded to
        // all or none, and the source pixel must be left unchanged.
        assertTrue(String.valueOf(half), half > 64 * 64 * 2 / 5 && half < 64 * 64 * 3 / 5);
        assertEquals(Color.rgb(128, 128, 128), grey.getPixel(5, 5));
    }

    @Test
    public void escHeaderOfANarrowBitmapCoversItsData() {
        Bitmap bmp = filled(100, 30, Color.WHITE);
        for (int x = 0; x < 50; x++) for (int y = 0; y < 30; y++) bmp.setPixel(x, y, Color.BLACK);
        // A width of 100 pixels needs ceil(100 / 8) = 13 bytes per row, and 30 rows split into
        // blocks of 24 and 6.
        byte[] esc = tool.getEscDataFromBmp1(bmp, 384);
        int at = 0;
        List<Integer> rows = new ArrayList<>();
        while (at < esc.length) {
            int rowBytes = (esc[at + 4] & 0xff) | (esc[at + 5] & 0xff) << 8;
            int height = (esc[at + 6] & 0xff) | (esc[at + 7] & 0xff) << 8;
            assertEquals(13, rowBytes);
            rows.add(height);
            // Walking the headers must land exactly on the end of the array, so there are no stray
            // bytes.
            at += 8 + rowBytes * height;
        }
        assertEquals(esc.length, at);
        assertEquals(Arrays.asList(24, 6), rows);
    }

    @Test
    public void bitmapDotData1MatchesTheRaster() {
        Bitmap bmp = filled(40, 20, Color.rgb(90, 90, 90));
        assertArrayEquals(tool.getStandardModeRaster(bmp, 384), tool.getBitmapDotData1(bmp, 384));
    }

    @Test
    public void bitmapDotData2RowsScaleAndThreshold() {
        // Rows are 48 bytes in mode 0 and 72 bytes in mode 1 whatever the bitmap's width. A 768 ×
        // 20 bitmap comes back as 10 rows, half its height.
        assertEquals(3 * 48, AclasTool.getBitmapDotData2(filled(10, 3, Color.WHITE), 0).length);
        assertEquals(3 * 72, AclasTool.getBitmapDotData2(filled(10, 3, Color.WHITE), 1).length);
        assertEquals(10 * 48, AclasTool.getBitmapDotData2(filled(768, 20, Color.BLACK), 0).length);
        Bitmap bmp = filled(8, 1, Color.rgb(150, 150, 150));
        // Grey 150 is all dots under the default threshold and no dots with the threshold argument
        // 100.
        assertEquals((byte) 0xff, AclasTool.getBitmapDotData2(bmp, 0)[0]);
        assertEquals(0, AclasTool.getBitmapDotData2(bmp, 0, 100)[0]);
    }

    @Test
    public void helpers() {
        // Only the given count of bytes is printed, in lowercase hex with a trailing space, and a
        // count beyond the array's length yields null.
        assertEquals("0a ff ", AclasTool.bytesToHexString(new byte[] {0x0a, (byte) 0xff, 3}, 2));
        assertNull(AclasTool.bytesToHexString(new byte[0], 1));
        // A trailing odd nibble is dropped, and a single character yields null.
        assertArrayEquals(new byte[] {0x1b, 0x40}, tool.stringToHexBytes("1b40f"));
        assertNull(tool.stringToHexBytes("1"));
        // Bytes are read little-endian, so 34 12 gives 0x1234, and an array shorter than the count
        // gives -1.
        assertEquals(0x1234, tool.bytesToInt(new byte[] {0x34, 0x12}, 2));
        assertEquals(-1, tool.bytesToInt(new byte[] {1}, 2));
        assertEquals(200, tool.byteToInt((byte) 200));
        // The bytes are split on ';' with the trailing empty part dropped, and text with no ';'
        // comes back as one string.
        assertArrayEquals(new String[] {"a", "b"}, tool.getStringListByBytes("a;b;".getBytes(), 4));
        assertArrayEquals(new String[] {"ab"}, tool.getStringListByBytes("ab".getBytes(), 2));
        assertEquals("xAy", AclasTool.unicodeStr2String("x\\u0041y"));
        assertEquals("AB", AclasTool.unicode2String("\\u0041\\u0042"));
    }

    @Test
    public void filePathFromUriCopiesTheContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = File.createTempFile("logo", ".bmp");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // The content is copied into the app's external files directory under the source's file
        // name. A Uri that names a directory gives null.
        String path = tool.getFilePathFromURI(app, Uri.fromFile(source));
        assertEquals(new File(app.getExternalFilesDir(null), source.getName()).getAbsolutePath(), path);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        assertNull(tool.getFilePathFromURI(app, Uri.parse("file:///dir/")));
        source.delete();
    }

    @Test
    public void availableUartsAreSortedDevices() {
        // The list must be sorted case-insensitively, and every entry must match one of the tty
        // name patterns. An empty list passes both checks.
        List<String> uarts = tool.getAvailableUartList();
        List<String> sorted = new ArrayList<>(uarts);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, uarts);
        for (String uart : uarts) {
            assertTrue(uart, uart.matches("/dev/tty(S|MFD|US|HSL|ACM|MSM).*"));
        }
    }

    @Test
    public void logsOnlyWhenTheFlagIsOn() {
        // ShadowLog records Log calls, so it is cleared first to keep earlier tests' entries out.
        ShadowLog.clear();
        AclasTool.showLog("T", "off");
        AclasTool.showError("T", "off");
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
        AclasTool.bFlagLog = true;
        AclasTool.showLog("T", "on");
        AclasTool.showError("T", "bad");
        AclasTool.showLog("T", new byte[] {0x0a, 0x0b}, 2);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(3, logs.size());
        assertEquals("on", logs.get(0).msg);
        assertEquals("bad", logs.get(1).msg);
        // The byte form logs "Len:" and the count, followed by the hex string.
        assertEquals("Len:2 Data:0a 0b ", logs.get(2).msg);
    }
}
