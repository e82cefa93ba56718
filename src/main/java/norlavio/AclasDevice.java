package norlavio;

/**
 * A device that AclasSerialPort and its like drive: open by a port spec, write, read and close.
 */
public interface AclasDevice {
    int AclasOpen(String lpPortName);

    void AclasClose();

    int AclasWrite(byte[] bIn, int InSize, int iType);

    int AclasRead(byte[] bOut, int iType);
}
