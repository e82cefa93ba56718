/*
 * Sets up a serial line by running stty on the device file, with settings built from
 * St_SerialPortPara2, and then opens that same file as a plain input stream and a plain output
 * stream. The constructors only store the device, the flags and the parameters. The streams are
 * non-null only after openCom succeeds and before close. The only bit of flags that is read is
 * O_NONBLOCK, which chooses stty min 0 instead of min 1.
 */
package norlavio;

import norlavio.data.St_SerialPortPara2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A serial device: the line is set up with the system's stty, then read and written through the
 * device file.
 */
public class SerialPort {
    // open(2) flag: reads return at once when no byte waits.
    private static final int O_NONBLOCK = 2048;

    private final File device;
    private final int flags;
    private final St_SerialPortPara2 para;
    private FileInputStream input = null;
    private FileOutputStream output = null;

    /**
     * Starts from a default parameter set of 8 data bits, no parity, 1 stop bit and no flow
     * control, and overrides only the baud rate.
     */
    public SerialPort(File device, int baudrate, int flags) {
        this(device, flags, new St_SerialPortPara2());
        para.iBaudrate = baudrate;
    }

    /**
     * para is stored by reference, so changes made to it before openCom still reach the stty
     * command.
     */
    public SerialPort(File device, int flags, St_SerialPortPara2 para) {
        this.device = device;
        this.flags = flags;
        this.para = para;
    }

    /**
     * The access check comes first, so a missing or unreadable device throws SecurityException
     * before any process starts.
     */
    public void openCom() throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Cannot read and write " + device);
        }
        // With default parameters, flags 0 and baud 9600, the command comes out as "stty -F path
        // raw -echo clocal 9600 cs8 -parenb -cstopb -crtscts -ixon -ixoff min 1 time 0".
        List<String> cmd = new ArrayList<>(List.of("stty", "-F", device.getPath(), "raw", "-echo", "clocal",
                String.valueOf(para.iBaudrate), "cs" + para.iSize));
        cmd.add(para.iParity == 0 ? "-parenb" : "parenb");
        // Parity 1 gives parodd, and any other nonzero value gives -parodd, which is even parity.
        if (para.iParity != 0) cmd.add(para.iParity == 1 ? "parodd" : "-parodd");
        cmd.add(para.iStop == 2 ? "cstopb" : "-cstopb");
        cmd.add(para.bRTSCTS != 0 ? "crtscts" : "-crtscts");
        // Linux termios has no DTR/DSR flow control, so bDTRDSR is not applied.
        cmd.addAll(para.bXONXOFF != 0 ? List.of("ixon", "ixoff") : List.of("-ixon", "-ixoff"));
        // time 0 turns off the inter-byte timer, so min alone decides when a read returns: min 0
        // returns at once with whatever waits, and min 1 waits for a byte.
        cmd.addAll(List.of("min", (flags & O_NONBLOCK) != 0 ? "0" : "1", "time", "0"));
        Process stty = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The output is drained before waitFor, so stty cannot stall on a full pipe, and the
        // captured text goes into the failure message.
        stty.getInputStream().transferTo(message);
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("stty failed on " + device + ": " + message.toString().trim());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while setting up " + device, e);
        }
        // The streams open only after stty has exited with 0.
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        // try-with-resources skips null resources, so close before openCom throws nothing, and a
        // failure to close one stream does not stop the other from closing.
        try (FileInputStream in = input; FileOutputStream out = output) {
            // closes both, even when one fails
        } catch (IOException e) {
            AclasTool.showError("SerialPort", "close error:" + e.toString());
        }
        input = null;
        output = null;
    }
}
