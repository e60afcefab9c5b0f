package com.sytadex.pub.util;

public class JBigCompress
{
	static 
	{
        // Runs once when the class is first used; both native methods need this library.
        System.loadLibrary("jbigcompress_jni"); 
	}

	/**
	 * 压缩图片
	 * @param source 原图BMP数据流
	 * @return result
	 */
	public static native byte[] compress(byte[] source);

	/**
	 * 解压缩图片
	 * @param source 压缩后的数据
	 * @return result
	 */
	public static native byte[] decompress(byte[] source);
}
