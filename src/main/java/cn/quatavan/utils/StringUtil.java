/*
 * Converts between bytes and text: spaced or packed hex, zero-padded unsigned decimal through
 * BigInteger, and hex strings back to bytes, plus a JSON check through GsonUtil. The hex writers
 * differ in output: the two-argument toHexString puts a space after every byte, while the others
 * emit packed two-digit pairs. The two hex parsers also differ: toByteArray skips spaces and pads
 * an odd digit count, while toHexBytes reads fixed pairs and returns null on a bad pair.
 */
package cn.quatavan.utils;

import android.util.Log;

import java.math.BigInteger;

public class StringUtil {

    /**
     * Convert byte[] to hex string.
     * @param src byte[] data
     * @return hex string
     */
    public static String toHexString(byte[] src, int length){
        String stmp = new String();
        if(src != null) {
            for (int n = 0; n < length; n++) {
                // Adding 256 maps a negative byte into 0..255 and single-digit results get a
                // leading zero, so (byte)-6 becomes "fa "; length must not exceed src.length.
                stmp = stmp + (Integer.toHexString(src[n] < 0 ? src[n] + 256 : src[n]).length() == 1 ? "0" + (Integer.toHexString(src[n] < 0 ? src[n] + 256 : src[n])) : Integer.toHexString(src[n] < 0 ? src[n] + 256 : src[n])) + " ";
            }
        }
        return stmp;       
}   
	
	/**converts a hexadecimal string to a byte array
	 * 
	 * @param value
	 *            receives a hexadecimal string, if string is null or empty will
	 *            return an empty array
	 * @return the string byte array
	 */
	public static byte[] toByteArray(String value) {
		byte[] bt;
		byte b;

		if (value != null) {			
			char[] valstr = value.toCharArray();			
			char[] str = new char[Math.max(1000, valstr.length)];			
			int i,j = 0;					
			for(i=0;i<valstr.length;i++){
				// Only plain spaces are removed; tabs and other separators stay in the digit
				// stream.
				if(valstr[i]!=' '){ // 去掉空格
					str[j] = valstr[i];
					j++;
				}
			}
			
			int exact;
			int len = j;					
			if (len % 2 == 0) {
				exact = len;				
			} else {
				// An odd digit count is padded with a trailing zero nibble, so "abc" yields bytes
				// 0xab and 0xc0.
				exact = len + 1;
			}
			int block;
			if (exact != 0) {
				int temp[] = new int[exact];
				temp[exact-1] = 0;//final block isn't full, to avoid get null value in block
				// A character outside 0-9, a-f and A-F leaves its slot at 0, so it counts as the
				// nibble 0.
				for (i = 0; i < len; i++) {
					if ((str[i] >= '0') && (str[i] <= '9')) {
						block = str[i] - '0';
						temp[i] = block;
					} else if ((str[i] >= 'a') && (str[i] <= 'f')) {
						block = str[i] - 'a' + 10;
						temp[i] = block;
					} else if ((str[i] >= 'A') && (str[i] <= 'F')) {
						block = str[i] - 'A' + 10;
						temp[i] = block;
					}
				}				
				bt = new byte[exact / 2];				
				for (i = 0; i < exact / 2; i++) {
					b = (byte) (temp[i * 2] * 16 + temp[i * 2 + 1]);
					bt[i] = b;
				}
				return bt;
			}
		}

		return new byte[0];
	}

	public static String toHexString(byte[] byteArray) {
		if (byteArray == null || byteArray.length < 1)
			throw new IllegalArgumentException("this byteArray must not be null or empty");

		final StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < byteArray.length; i++) {
			// Values below 0x10 get a leading zero so each byte takes exactly two characters, e.g.
			// 3 gives "03".
			if ((byteArray[i] & 0xff) < 0x10)//0~F前面补零
				hexString.append("0");
			hexString.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return hexString.toString().toLowerCase();
	}

	/**
	 * Prints the sample bytes as hex, as an unsigned decimal, and as a decimal padded to 10
	 * digits, so the two decimal lines can be compared.
	 */
	public static void main(String[] args){
		byte[] test = new byte[]{(byte)250, (byte)136, (byte)23, 3};
		System.out.println(StringUtil.toHexString(test));
		BigInteger bigInt = new BigInteger(1,test);
		System.out.println(bigInt.toString(10));
		System.out.println(StringUtil.to10DecimalString(test, 10));
	}

	public static String to10DecimalString(byte[] byteArr, int length){
		// Signum 1 reads the bytes as an unsigned big-endian number, so {(byte)0xff} is 255, not
		// -1.
		BigInteger bigInt = new BigInteger(1,byteArr);
		String r = bigInt.toString(10);
		// Left-pads with zeros up to length and leaves longer results as they are, e.g. {1,0} with
		// length 5 gives "00256".
		if(r.length() < length){
			StringBuilder sbb = new StringBuilder();
			for(int i = r.length(); i < length; i++){
				sbb.append("0");
			}
			sbb.append(r);
			r = sbb.toString();
		}
		return r;
	}

	public static String toHexString(byte bb) {
		StringBuilder sb = new StringBuilder();
		int bi = 0;
		// Masking with 0xff turns a negative byte into 0..255 before formatting.
		bi |= (bb & 0xff);
		if(bi < 0x10){
			sb.append("0");
		}
		sb.append(Integer.toHexString(bi));
		return sb.toString().toLowerCase();
	}

	public static byte toHexByte(String value) {
		byte bt;

		// 16进制的字符串转int
		int i = Integer.parseInt(value, 16);
		bt = (byte) (i & 0xff);
		return bt;
	}

	public static byte[] toHexBytes(String value) {
		byte[] bt;

		if (value != null) {
			// Odd-length input drops its last character; any unparsable pair logs and returns null
			// instead of partial bytes.
			bt = new byte[value.length() / 2];
			for (int n = 0; n < bt.length; n++) {
				try {
					// 16进制的字符串转int
					int i = Integer.parseInt(value.substring(n * 2, n * 2 + 2),
							16);
					bt[n] = (byte) (i & 0xff);
				} catch (Exception e) {
					Log.e("Util", e.toString());
					return null;
				}
			}
			return bt;
		} else {
			return null;
		}
	}

	public static boolean isJson(String json){
		boolean result = false;
		try {
			// Any exception thrown by GsonUtil counts as "not JSON".
			result = GsonUtil.isJsonObject(json) || GsonUtil.isJsonArray(json);
		}
		catch (Exception ex){

		}
		return result;
	}
}
