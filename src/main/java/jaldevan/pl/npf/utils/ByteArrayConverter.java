/*
 * Lets the Simple XML framework hold a byte[] as element text: read turns the node's hex string
 * into bytes through Utils.hexStringToByteArray, and write does the reverse through
 * Utils.bytesToHexString, then commits the node.
 */
package jaldevan.pl.npf.utils;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class ByteArrayConverter implements Converter<byte[]>
{

    @Override
    public byte[] read(InputNode node) throws Exception
    {
        String value = node.getValue();
        byte[] bytes = Utils.hexStringToByteArray(value);
        return bytes;
    }

    @Override
    public void write(OutputNode node, byte[] bytes) throws Exception
    {
        String value = Utils.bytesToHexString(bytes, false);
        node.setValue(value);
        node.commit();
    }
}
