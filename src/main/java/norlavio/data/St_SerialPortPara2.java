package norlavio.data;

/**
 * Serial port parameters. iSize is data bits (5 to 8), iParity 0 none, 1 odd, 2 even, iStop 1 or 2
 * stop bits; bDTRDSR, bRTSCTS and bXONXOFF are 0 off and 1 on.
 */
public class St_SerialPortPara2 {
    public int iBaudrate;
    public int iSize = 8;
    public int iParity = 0;
    public int iStop = 1;
    public byte bDTRDSR = 0;
    public byte bRTSCTS = 0;
    public byte bXONXOFF = 0;
}
