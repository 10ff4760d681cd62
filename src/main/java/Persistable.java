/*
 * Lets an object save itself to a binary data stream and restore itself from one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {
    public void readFrom( DataInputStream is ) throws IOException;
    public void writeTo( DataOutputStream os ) throws IOException;
}
