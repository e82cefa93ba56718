/*
 * Tests AclasSerialPort against a pseudo-terminal pair made by socat. The port opens the aclas
 * end, and the test reads and writes the device end as a plain file, acting as the attached
 * device. Each test gets a fresh temp directory and pair from startPair, and stopPair closes the
 * port, ends socat and deletes the files. The tests check open-spec parsing and its return codes,
 * the line settings stty reports, the exact bytes written and read, the read wait set by a type-1
 * write, and the -1 returned before open and after close.
 */
package norlavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AclasSerialPort on a pty pair from socat: the test plays the device on the other end. */
public class AclasSerialPortTest {
    private File dir;
    private Process socat;
    private String aclas;
    private File device;
    private final AclasSerialPort port = new AclasSerialPort();

    @Before
    public void startPair() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        aclas = new File(dir, "aclas").getPath();
        device = new File(dir, "device");
        // socat creates the two links asynchronously, and its -d -d log goes into the temp
        // directory so that it is deleted with it.
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + aclas,
                "pty,raw,echo=0,link=" + device).redirectErrorStream(true)
                .redirectOutput(new File(dir, "socat.log")).start();
        // Polls for at most 200 × 10 ms = 2 s. The loop does not fail if the links never appear,
        // so the open in the test reports that case.
        for (int i = 0; i < 200 && !(new File(aclas).exists() && device.exists()); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void stopPair() throws Exception {
        // Tests may leave the port open, and a second close is shown to be harmless, so the port
        // is always closed here first.
        port.AclasClose();
        socat.destroy();
        socat.waitFor();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    private String stty() throws Exception {
        // stty -a on the aclas end prints the settings AclasOpen left on the line.
        Process p = new ProcessBuilder("stty", "-F", aclas, "-a").redirectErrorStream(true).start();
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void opensWithEachSpecAndSetsTheLine() throws Exception {
        // A return of 1 means the port opened. From this spec the test expects 115200 baud, cs8,
        // two stop bits, RTS/CTS and XON/XOFF.
        assertEquals(1, port.AclasOpen(aclas + ",115200,2048,8,0,2,0,1,1"));
        String settings = stty();
        assertTrue(settings, settings.contains("115200"));
        for (String flag : new String[] {"cs8", "cstopb", "crtscts", "ixon"}) {
            // Padding with spaces and turning newlines into spaces matches whole words, so
            // "cstopb" does not match "-cstopb".
            assertTrue(flag + " in " + settings, (" " + settings.replace('\n', ' ')).contains(" " + flag + " "));
        }
        port.AclasClose();
        // A bare path and a path with only a baud rate must also open.
        assertEquals(1, port.AclasOpen(aclas));
        port.AclasClose();
        assertEquals(1, port.AclasOpen(aclas + ",9600"));
        assertTrue(stty().contains("speed 9600"));
    }

    @Test(timeout = 10000)
    public void writeSendsTheBytesToTheDevice() throws Exception {
        assertEquals(1, port.AclasOpen(aclas));
        // only InSize bytes of each buffer go out
        assertEquals(1, port.AclasWrite(new byte[] {0x1b, 0x40, 0x0a, (byte) 0xff, 0x55}, 4, 0));
        assertEquals(1, port.AclasWrite(new byte[] {0x0d, 0x55}, 1, 0));
        byte[] sent = {0x1b, 0x40, 0x0a, (byte) 0xff, 0x0d};
        byte[] got = new byte[sent.length];
        try (FileInputStream in = new FileInputStream(device)) {
            // A pty read can return fewer bytes than asked, so the loop keeps reading, and the
            // timeout stops a hang if bytes never arrive.
            for (int n = 0; n < got.length; ) n += in.read(got, n, got.length - n);
        }
        assertArrayEquals(sent, got);
    }

    @Test
    public void readReturnsWhatTheDeviceSent() throws Exception {
        assertEquals(1, port.AclasOpen(aclas));
        byte[] buffer = new byte[16];
        // Nothing has been sent yet, so the read must come back without data instead of blocking.
        assertTrue(port.AclasRead(buffer, 0) <= 0);
        try (FileOutputStream out = new FileOutputStream(device)) {
            out.write(new byte[] {0x31, 0x32, 0x33});
            out.flush();
            // The pause gives the three bytes time to cross the pty before AclasRead.
            Thread.sleep(100);
            assertEquals(3, port.AclasRead(buffer, 0));
        }
        assertArrayEquals(new byte[] {0x31, 0x32, 0x33}, Arrays.copyOf(buffer, 3));
    }

    @Test
    public void writeTypeOneSetsTheReadWait() {
        assertEquals(1, port.AclasOpen(aclas));
        byte[] buffer = new byte[16];
        long start = System.nanoTime();
        port.AclasRead(buffer, 0);
        long byDefault = System.nanoTime() - start;
        // The bytes f4 01, read little-endian, give 500, the value the example sets as a 500 ms
        // read wait. An empty read after this must take more than 4 times as long as the default
        // one.
        port.AclasWrite(new byte[] {(byte) 0xf4, 0x01}, 2, 1);
        start = System.nanoTime();
        port.AclasRead(buffer, 0);
        long set = System.nanoTime() - start;
        assertTrue(set + " against " + byDefault, set > 4 * byDefault);
    }

    @Test
    public void closeEndsReadsAndWrites() {
        assertEquals(1, port.AclasOpen(aclas));
        port.AclasClose();
        assertEquals(-1, port.AclasRead(new byte[4], 0));
        assertEquals(-1, port.AclasWrite(new byte[] {1}, 1, 0));
        // A second close must not throw.
        port.AclasClose();
    }

    @Test
    public void openRefusesBadSpecsAndCallsBeforeOpenFail() throws Exception {
        assertEquals(-1, port.AclasRead(new byte[4], 0));
        assertEquals(-1, port.AclasWrite(new byte[] {1}, 1, 0));
        // null, an empty spec, a trailing comma and a non-numeric baud all give -1, a missing path
        // gives -4, and an existing regular file gives -2.
        assertEquals(-1, port.AclasOpen(null));
        assertEquals(-1, port.AclasOpen(""));
        assertEquals(-1, port.AclasOpen(aclas + ","));
        assertEquals(-1, port.AclasOpen(aclas + ",fast"));
        assertEquals(-4, port.AclasOpen(new File(dir, "missing").getPath()));
        File plain = new File(dir, "plain");
        Files.write(plain.toPath(), new byte[] {1});
        assertEquals(-2, port.AclasOpen(plain.getPath()));
    }
}
