/*
 * Turns a Serializable object into a string of letters and back. serialize writes the object with
 * Java serialization and encodes each byte as two letters; deserialize decodes the letters and
 * reads the object. Failures are printed and return "" or null instead of throwing.
 */
package com.belratix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {
    public static String serialize( Serializable obj ) throws IOException {
    	if( obj == null ) return "";
    	try {
	        ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
	        ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
	        objStream.writeObject(obj);
	        objStream.close();
	        return encodeBytes(serialObj.toByteArray());    		
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
    	return "";
    }

    public static Object deserialize( String str ) throws IOException {
    	// An empty or null string maps to null, which mirrors the "" that serialize returns for a
    	// null object.
    	if( str == null || str.length() == 0 ) return null;
    	try {
	        ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
	        ObjectInputStream objStream = new ObjectInputStream(serialObj);
	        return objStream.readObject();
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    public static String encodeBytes( byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two characters between 'a' and 'p', high nibble first. For
            // example, byte 0x3C gives 'd' (3) and then 'm' (12).
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }

    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i+=2) {
            char c = str.charAt(i);
            // The first character of a pair supplies the high four bits and the second is added as
            // the low four. So "dm" gives (3 << 4) + 12 = 60, which is 0x3C. The input length must
            // be even, because each pair is read as i and i+1.
            bytes[i/2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i+1);
            bytes[i/2] += (c - 'a');
        }
        return bytes;
    }    
}
