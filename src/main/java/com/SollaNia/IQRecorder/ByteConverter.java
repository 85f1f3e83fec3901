/*
 * Reads a 32-bit integer stored least-significant byte first from a byte array at an offset, and
 * copies the tail of a byte array into a String.
 */
package com.SollaNia.IQRecorder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteConverter {
	private DataInputStream dataIn;
	public ByteConverter(byte[] data){
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		dataIn = new DataInputStream(byteIn);
	}
		
	
	/**
	 * DataInputStream.readInt reads big-endian, so the byte swap gives the little-endian value;
	 * bytes 01 00 00 00 at start yield 1. Fewer than four bytes after start throw EOFException.
	 */
	public static int BytesToInt(byte[] data, int start) throws IOException{
		int result;
		
		try {
		    ByteArrayInputStream byte_in = new ByteArrayInputStream(data);
		    DataInputStream data_in = new DataInputStream(byte_in);
		    data_in.skip(start);
		    result = data_in.readInt();
		    result = little_endian_TO_big_endian(result);
		    return result;
		} catch (IOException e) {
			result = 0;
			System.out.println(e);
			throw e;
		}	
	}
	
	/**
	 * Uses the platform default charset; start equal to data.length yields an empty string.
	 */
	public static String BytesToString(byte[] data, int start){
		byte[] temp = new byte[data.length-start];
		for(int i = start;i<data.length;i++){
			temp[i-start] = data[i];
		}	
		String result =new String(temp);
		return result;
	}
	
	// reverses the byte order of a 32-bit value
	private static int little_endian_TO_big_endian(int i){
		// Each byte moves to the mirrored position, so 0x11223344 becomes 0x44332211; the final
		// mask undoes sign extension from the shift.
		return ((i & 0xff) << 24 )+
				((i & 0xff00 )<< 8) +
				((i & 0xff0000) >> 8)+
				((i>>24) & 0xff);
}

	
}
