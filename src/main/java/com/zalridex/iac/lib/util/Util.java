/*
 * Static helpers for 4x4 float matrix products and for reading binary data. An input stream is
 * drained into a ByteBuffer, and the load methods then consume strings and floats from that buffer
 * in sequence, each advancing its position.
 */
package com.zalridex.iac.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Util
{
	public static final String LOG_TAG = "TWA";
	public static final boolean DEBUG = true;
	private static final int bufferSize = 1024 * 128;
	public static final float[] m = new float[16];

	/**
	 * Multiplies two column-major 4x4 matrices into result, as result = lhs × rhs. Result column i
	 * is the sum over j of lhs column j scaled by rhs[i*4+j], so an identity rhs copies lhs. Each
	 * rhs column is read in full before the matching result column is written.
	 */
	public static void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset)
	{
		for (int i = 0; i < 4; i++) {
			float rhs_i0 = rhs[rhsOffset + (i * 4) + 0];

			float ri0 = lhs[lhsOffset + 0] * rhs_i0;
			float ri1 = lhs[lhsOffset + 1] * rhs_i0;
			float ri2 = lhs[lhsOffset + 2] * rhs_i0;
			float ri3 = lhs[lhsOffset + 3] * rhs_i0;

			for (int j = 1; j < 4; j++) {
				float rhs_ij = rhs[rhsOffset + (i * 4) + j];

				ri0 += lhs[lhsOffset + (j * 4) + 0] * rhs_ij;
				ri1 += lhs[lhsOffset + (j * 4) + 1] * rhs_ij;
				ri2 += lhs[lhsOffset + (j * 4) + 2] * rhs_ij;
				ri3 += lhs[lhsOffset + (j * 4) + 3] * rhs_ij;
			}

			result[resultOffset + (i * 4) + 0] = ri0;
			result[resultOffset + (i * 4) + 1] = ri1;
			result[resultOffset + (i * 4) + 2] = ri2;
			result[resultOffset + (i * 4) + 3] = ri3;
		}
	}

	/**
	 * Drains the stream until read returns -1, copying in 128 KB chunks. The buffer it wraps
	 * starts at position 0 with the default big-endian order.
	 */
	public static ByteBuffer readToByteBuffer(InputStream inStream) throws IOException
	{
		final byte buffer[] = new byte[bufferSize];
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream(bufferSize);
		int hasRead = 0;
		ByteBuffer byteData;
		while ((hasRead = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, hasRead);
		}
		byteData = ByteBuffer.wrap(outStream.toByteArray());
		return byteData;
	}

	/**
	 * Reads a 4-byte length in the buffer's byte order, then that many bytes, one char per byte; a
	 * length of zero or less yields "".
	 */
	public static String load_string(ByteBuffer bb)
	{
		int len = bb.getInt();
		String s = "";
		while (len > 0) {
			s += (char) bb.get();
			len--;
		}
		return s;
	}

	/**
	 * The length counts two-byte code units, so 2*len bytes are consumed. For example, 0x41 0x00
	 * decodes to "A". A negative length throws NegativeArraySizeException.
	 */
	public static String load_wstring(ByteBuffer bb)
	{
		int len = bb.getInt();
		byte b[] = new byte[len * 2];
		// swap each byte pair so the data decodes as big-endian UTF-16
		for (int i = 0; i < len; i++) {
			b[i * 2 + 1] = bb.get();
			b[i * 2 + 0] = bb.get();
		}

		String s = null;
		try {
			s = new String(b, "UTF-16");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Same as the prefixed version, but the caller supplies the length and no length field is
	 * read.
	 */
	public static String load_string(ByteBuffer bb, int len)
	{
		String s = "";
		while (len > 0) {
			s += (char) bb.get();
			len--;
		}
		return s;
	}

	/**
	 * Fills values[0] through values[len-1] from consecutive floats, so values must hold at least
	 * len entries.
	 */
	public static void load_float(ByteBuffer bb, float values[], int len)
	{
		int i = 0;
		while (len > 0) {
			values[i] = bb.getFloat();
			len--;
			i++;
		}
	}
}
