/*
 * Opens a serial device from a comma-separated spec and moves bytes through the port's output and
 * input streams. AclasWrite and AclasRead act only while the opened flag is set, which only a
 * successful AclasOpen sets and AclasClose clears. A type 1 write changes the read timeout, and
 * readWithTimeout uses it to decide how long to keep polling after data stops. Results are integer
 * codes: 1 for success, negative for failure.
 */
package norlavio;

import norlavio.data.St_SerialPortPara2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AclasSerialPort implements AclasDevice {
    private final String TAG = "AclasSerialPort";

    private SerialPort port = null;
    private boolean opened = false;
    private final int defaultFlag = 2048;
    /**
     * This value is in milliseconds. It survives AclasClose and reopening, because only AclasWrite
     * type 1 changes it.
     */
    private int readTimeout = 20;
    private OutputStream output = null;
    private InputStream input = null;



    /**
     * Returns 1 when open, -1 for a bad spec, -4 on SecurityException and -2 on IOException. A bad
     * spec returns before AclasClose runs, so a port that is already open stays open.
     */
    @Override
    public int AclasOpen(String lpPortName) {
        int iRet = -1;
        int iBaudrate = 9600;
        int iFlag = defaultFlag;
        St_SerialPortPara2 para = null;
        boolean bFlagPara = false;
        String strPath = null;
        // spec:path 或者path,baudrate 或 path,baudrate,blocking mode
        if (lpPortName == null || lpPortName.isEmpty()) return -1;

        // The fields are path, baudrate, flag, size, parity, stop, DTR/DSR, RTS/CTS and XON/XOFF,
        // in that order. A missing baudrate or a non-numeric field returns -1.
        if(lpPortName.contains(","))
        {
            // split drops trailing empty fields, so a spec ending in a lone comma gives one
            // element and fails on the baudrate index.
            String[] nameArray = lpPortName.split(",");
            strPath = nameArray[0];
            try {
                iBaudrate = Integer.valueOf(nameArray[1]);
                if (nameArray.length > 2)
                {
                    iFlag = Integer.valueOf(nameArray[2]);

                }
                // With a fourth field the full parameter record is used. Its baudrate comes from
                // the second field, and the flag is still passed on its own.
                if (nameArray.length > 3) {
                    bFlagPara = true;
                    para = new St_SerialPortPara2();
                    para.iBaudrate = iBaudrate;
                    para.iSize = Integer.valueOf(nameArray[3]);
                }
                if (nameArray.length > 4) {
                    para.iParity = Integer.valueOf(nameArray[4]);
                }
                if (nameArray.length > 5) {
                    para.iStop = Integer.valueOf(nameArray[5]);
                }
                if (nameArray.length > 6) {
                    para.bDTRDSR = (byte) Integer.parseInt(nameArray[6]);
                }
                if (nameArray.length > 7) {
                    para.bRTSCTS = (byte) Integer.parseInt(nameArray[7]);
                }
                if (nameArray.length > 8) {
                   para.bXONXOFF = (byte) Integer.parseInt(nameArray[8]);
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                AclasTool.showError(TAG, "AclasSerialPort bad port spec:" + ex.toString());
                return -1;
            }
        }
        else
        {
            strPath = lpPortName;
        }
        try {
            // a port that is already open is closed first
            AclasClose();
            if(!bFlagPara) {
                port = new SerialPort(new File(strPath), iBaudrate,iFlag);
            } else {
                port = new SerialPort(new File(strPath), iFlag,para);
            }

            port.openCom();
            output = port.getOutputStream();
            input = port.getInputStream();
            opened = true;
            iRet = 1;
        }catch (SecurityException  ex)
        {
            port = null;
            iRet = -4;
            AclasTool.showError(TAG, "AclasSerialPort open SecurityException error:" + ex.toString());

        }
        catch (IOException ioex) {
            // port is left as is here. If openCom threw, port still holds the object and a later
            // AclasClose closes it, while opened stays false.
            iRet = -2;
            AclasTool.showError(TAG, "AclasSerialPort open IOException error:" + ioex.toString());

        }
        return iRet;
    }

    @Override
    public void AclasClose() {
        // opened is cleared first, so reads and writes return -1 even when no port exists.
        opened = false;
        if (port != null)
        {
            input = null;
            output = null;
            port.close();
            port = null;
        }
    }

    @Override
    public int AclasWrite(byte[] bIn, int InSize, int iType) {
        int iRet = -1;
        if (!opened || bIn == null) return iRet;
        switch (iType) {
            // Writes the first InSize bytes of bIn.
            case 0:
                try {
                    // A negative InSize, or one larger than bIn, throws inside write; the
                    // exception is caught below and the result is -1.
                    output.write(bIn, 0, InSize);
                    iRet = 1;
                } catch (Exception e) {
                    AclasTool.showError(TAG, "AclasWrite error:" + e.toString());
                }
                break;
            case 1:
                // type 1 sets the read timeout in milliseconds
                readTimeout = AclasTool.getInstance().bytesToInt(bIn, InSize);
                iRet = 1;
                break;
        }
        return iRet;
    }

    @Override
    public int AclasRead(byte[] bOut, int iType) {
        int iRet = -1;

        if (!opened) return iRet;

        // iType is ignored and bOut.length is the limit. The result is the byte count, or 0 or a
        // negative code when nothing arrived.
        iRet = readWithTimeout(bOut, bOut.length, readTimeout);

        return iRet;
    }

    // Polls every 10 ms; gives up after waitms without new data
    private int readWithTimeout(byte[] buffer,int maxlen,int waitms)
    {
        if(input == null)
            return  -1;
        try {
            // With the default 20 ms this allows 2 empty polls. A read of 5 bytes resets the count
            // to 2, then two empty reads bring it to 0 and 5 is returned. Below 10 ms the count is
            // 0, so the loop reads once.
            int icntbase = waitms/10;
            int trycnt = icntbase;
            int rcnt = 0;
            int ret = 0;
            do {

                ret = input.read(buffer,rcnt,maxlen - rcnt);

                if (ret > 0)
                {
                    trycnt = icntbase;
                    rcnt += ret;
                    if (rcnt >= maxlen) break;

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    if (ret <= 0) trycnt--;

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (trycnt > 0);
            // Once any bytes have arrived, their total is returned, even if the last read reported
            // end of stream.
            if (rcnt > 0)
            {
                ret = rcnt;
            }

            return ret;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return -2;
    }
}
