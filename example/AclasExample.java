import norlavio.AclasSerialPort;
import norlavio.AclasTool;

/**
 * Opens a port, sends bytes given as hex text, prints the reply and closes.
 * Usage: java AclasExample PORTSPEC HEXBYTES, e.g. /tmp/aclas,9600 1b40
 */
public class AclasExample {
    public static void main(String[] args) {
        AclasSerialPort port = new AclasSerialPort();
        int iRet = port.AclasOpen(args[0]);
        if (iRet != 1) {
            System.out.println("AclasOpen: " + iRet);
            System.exit(1);
        }
        // read wait 500 ms, little-endian
        port.AclasWrite(new byte[] {(byte) 0xf4, 0x01}, 2, 1);
        byte[] bSend = AclasTool.getInstance().stringToHexBytes(args[1]);
        port.AclasWrite(bSend, bSend.length, 0);
        byte[] bReply = new byte[256];
        int iCount = port.AclasRead(bReply, 0);
        System.out.println("Read " + iCount + ": " + AclasTool.bytesToHexString(bReply, iCount));
        port.AclasClose();
    }
}
