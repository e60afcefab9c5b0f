/*
 * Converts an Android Bitmap into an uncompressed 1-bit-per-pixel BMP held in memory.
 * convert1BitBmp writes the file header, the info header and a two-entry palette through the
 * little-endian write helpers. It then packs the pixels eight to a byte, with getPixel turning
 * each pixel into a single bit, and returns the stream holding the whole file.
 */
package com.sytadex.signpanel;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignBitmapUtil {

	/**
	 * Throws IllegalArgumentException for a null bitmap and returns null if a write fails.
	 */
	public static ByteArrayOutputStream convert1BitBmp(Bitmap bitmap)
	{
		if(bitmap==null)
			throw new IllegalArgumentException();
		int nBmpWidth = bitmap.getWidth();
		int nBmpHeight = bitmap.getHeight();
		// Rounds the width up to a multiple of 32 pixels so each row fills whole 4-byte words:
		// width 100 gives 100 + 32 - 4 = 128 bits, or 16 bytes per row.
		int wid = nBmpWidth%32>0?nBmpWidth+32-nBmpWidth%32:nBmpWidth;
		int bufferSize = nBmpHeight * wid / 8;
		try 
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int bfType = 0x4D42;
			// 14 file-header bytes plus 40 info-header bytes and 8 palette bytes; the pixel data
			// starts straight after them.
			long bfSize = 14 + 48 + bufferSize;
			int bfReserved1 = 0;
			int bfReserved2 = 0;
			long bfOffBits = 14+48;
			writeWord(os, bfType);
			writeDword(os, bfSize);
			writeWord(os, bfReserved1);
			writeWord(os, bfReserved2);
			writeDword(os, bfOffBits);
			long biSize = 40L;
			long biWidth = nBmpWidth;
			long biHeight = nBmpHeight;
			int biPlanes = 1;
			int biBitCount =1;
			long biCompression = 0L;
			long biSizeImage = bufferSize;
			long biXpelsPerMeter = 0L;
			long biYPelsPerMeter = 0L;
			long biClrUsed = 0L;
			long biClrImportant = 2L;
			writeDword(os, biSize);
			writeLong(os, biWidth);
			writeLong(os, biHeight);
			writeWord(os, biPlanes);
			writeWord(os, biBitCount);
			writeDword(os, biCompression);
			writeDword(os, biSizeImage);
			writeLong(os, biXpelsPerMeter);
			writeLong(os, biYPelsPerMeter);
			writeDword(os, biClrUsed);
			writeDword(os, biClrImportant);
			
			// Palette entry 0 is black and entry 1 is white, each stored as blue, green, red,
			// reserved.
			byte rgbBlue0=(byte) 0x00;
			byte rgbGreen0=(byte) 0x00;
			byte rgbRed0=(byte) 0x00;
			byte rgbReserved0=(byte) 0x00;
			byte rgbBlue1=(byte) 0xff;
			byte rgbGreen1=(byte) 0xff;
			byte rgbRed1=(byte) 0xff;
			byte rgbReserved1=(byte) 0x00;
			writeByte(os, rgbBlue0);
			writeByte(os, rgbGreen0);
			writeByte(os, rgbRed0);
			writeByte(os, rgbReserved0);
			writeByte(os, rgbBlue1);
			writeByte(os, rgbGreen1);
			writeByte(os, rgbRed1);
			writeByte(os, rgbReserved1);

			//bitmap value
			byte[] bmpData = new byte[bufferSize];
			for(int nRow = 0; nRow < nBmpHeight; nRow++)
			{
				for(int nCol = 0; nCol<nBmpWidth;)
				{
					// Eight pixels per pass, and past the right edge getPixel returns 1. For width
					// 100, bits for columns 100 to 103 are set, while row bytes 13 to 15 are never
					// written and stay 0.
					int color0 = getPixel(bitmap,nCol++,nRow);
					int color1 = getPixel(bitmap,nCol++,nRow);
					int color2 = getPixel(bitmap,nCol++,nRow);
					int color3 = getPixel(bitmap,nCol++,nRow);
					int color4 = getPixel(bitmap,nCol++,nRow);
					int color5 = getPixel(bitmap,nCol++,nRow);
					int color6 = getPixel(bitmap,nCol++,nRow);
					int color7 = getPixel(bitmap,nCol,nRow);
					// nCol now points at the eighth pixel, so nCol/8 is this byte's index in the
					// row; the post-increment starts the next group.
					bmpData[nRow*(wid/8)+nCol++/8] = (byte)(
							(color0<<7) 
							| (color1<<6) 
							| (color2<<5) 
							| (color3<<4) 
							| (color4<<3) 
							| (color5<<2) 
							| (color6<<1) 
							| color7
							);
				}
			}
			os.write(bmpData);
			os.flush();
			return os;
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	private static int getPixel(Bitmap bitmap,int x,int y)
	{
		if(x<bitmap.getWidth() && y<bitmap.getHeight())
		{
			int clr = bitmap.getPixel(x, y);
			// The integer average of the three channels divided by 255 is 1 only for pure white
			// (765 / 3 = 255) and 0 otherwise. XOR with 1 then gives 0 for pure white and 1 for
			// any other colour, with alpha ignored.
			return (Color.blue(clr)+Color.green(clr)+Color.red(clr))/3/255^1;
		}return 1;
	}

	private static void writeByte(OutputStream stream,int value) throws IOException
	{
		byte[] b = new byte[1];
	    b[0] = (byte) (value & 0xff);
	    stream.write(b);
	}

	/**
	 * Each write helper emits the value least significant byte first, as BMP headers are
	 * little-endian, so 0x4D42 is written as 0x42, 0x4D.
	 */
	private static void writeWord(OutputStream stream, int value) throws IOException
	{
	    byte[] b = new byte[2];
	    b[0] = (byte) (value & 0xff);
	    b[1] = (byte) ((value >> 8) & 0xff);
	    stream.write(b);
	}

	private static void writeDword(OutputStream stream,long value) throws IOException
	{
	    byte[] b = new byte[4];
	    b[0] = (byte) (value & 0xffL);
	    b[1] = (byte) (( value >> 8)&0xffL);
	    b[2] = (byte) (( value >> 16)&0xffL);
	    b[3] = (byte) (( value >> 24)&0xffL);
	    stream.write(b);
	}

	/**
	 * Gives the same bytes as writeDword and is used for the signed width, height and resolution
	 * fields.
	 */
	private static void writeLong(OutputStream stream,long value) throws IOException
	{
	    byte[] b = new byte[4];
	    b[0] = (byte) (value & 0xffL);
	    b[1] = (byte) ((value >> 8)&0xffL);
	    b[2] = (byte) ((value >> 16)&0xffL);
	    b[3] = (byte) ((value >> 24)&0xffL);
	    stream.write(b);
	}
}
