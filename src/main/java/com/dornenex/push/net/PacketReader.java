/*
 * Reads one push packet from a DataInputStream and returns its text only when the packet passes
 * the length and CRC32 checks; otherwise it returns an empty string. fromJson wraps Gson for
 * callers such as SocketCore. readPacket closes the stream it is given in every case, so each
 * stream yields at most one packet.
 */
package com.dornenex.push.net;

import com.google.gson.Gson;
import com.vendor.android.util.StringHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class PacketReader {

	private static byte[] buffer;
	private static CRC32 crc32 = new CRC32();
	//字节buffer

	public static Object fromJson(String json,Class<?> tClass) {
		return new Gson().fromJson(json, tClass);
	}
	
	// 包格式: 总长度(int) + CRC32校验值(long) + 内容
	public static String readPacket(DataInputStream stream) {
		String sourceContent = "";
		long crc32Long = -1;
		byte[] packet = null;

		String tempSourceContent = null;
		try {
			int tempSize = stream.readInt();	
			System.out.println(tempSize);
			long crc32Value = stream.readLong();
			// The 12 bytes counted in the total are the length int and the CRC long: a total of
			// 112 gives 100 content bytes, while 12 or less gives none and returns empty.
			int contentLen = tempSize>12?(tempSize -4-8):0;
			System.out.println(contentLen);
			//判断包是否超过缓冲区的大小，超过了不允许传输
			if (contentLen > 0) {
				if (contentLen > 3072) {
					return sourceContent;// 不允许超过3072字节
				}
				
				packet = new byte[contentLen];
				stream.readFully(packet);
			}
			if (packet == null) {
				return sourceContent;
			}
			sourceContent = new String(packet, "UTF-8");
			System.out.println("--"+sourceContent+"--");
			tempSourceContent = StringHelper.normalize(sourceContent);
			crc32 = new CRC32();
			// The CRC is taken over the normalized text, not over the raw bytes that were read.
			crc32.update(tempSourceContent.getBytes());
			crc32Long = crc32.getValue();
			
			System.out.println(crc32Long+"--"+ crc32Value);
			if ((crc32Long != crc32Value)) {
				System.out.println(sourceContent+"-----sourceContent1---");
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (buffer != null) {
				buffer = null;
				System.gc();
			}
		}
		return sourceContent;
	}
	
}
