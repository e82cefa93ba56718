/*
 * Converts Android bitmaps into 1-bit-per-dot printer rasters and wraps them in GS v 0 raster
 * image commands, alongside byte, hex, string, serial-device and file helpers. Three rasterizers
 * exist: getBitmapDotData tests exact pixel values, getStandardModeRaster applies serpentine error
 * diffusion before thresholding, and the static getBitmapDotData2 thresholds luminance into rows a
 * full 384 or 576 dots wide. getEscDataFromDot needs a dot width whose byte count equals the
 * raster's row length, which is why the two wrappers pass different widths. The static bFlagLog
 * gates every log helper.
 */
package norlavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.FutureThreadPool;

public class AclasTool {
	
	/**
	 *  *************************************************************************************************
	 *  Acals Tool Function
	 *  *************************************************************************************************
	 */
	
	public static boolean bFlagLog = false;
	
	private static AclasTool instance = null;
	
	private AclasTool()
	{
		
	}
	
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static AclasTool getInstance()
	{
		if(null == instance)
		{
			instance = new AclasTool();
		}
		return(instance);
	}
	
    /**
	 *  Get Bitmap Dot Data
	 */
	public byte[] getBitmapDotData(Bitmap bmp, int iDotLineWidth)
	{
		if(null == bmp)
		{
			return(null);
	    }
		
		// Rounds up to whole bytes, e.g. 100 dots gives 13 bytes.
		int DotLineBytes = (iDotLineWidth + 7) / 8;
		
		int height = bmp.getHeight();
        int width = bmp.getWidth();
        
        // Pixels past the dot line are dropped, so each row always fits in DotLineBytes.
        if(width > iDotLineWidth)
        {
        	width = iDotLineWidth;
        }
        
        byte[] BitMapBuf = new byte[DotLineBytes];
        // The eight spare ints are never written by getPixels and stay zero, so a final partial
        // group of eight reads them as blank dots.
        int[] tmpbuf = new int[width + 8];
        
        byte[] bmpData = new byte[DotLineBytes * height];
        
        for(int i = 0 ; i < height ; i++)
        {
        	bmp.getPixels(tmpbuf, 0, width, 0, i, width, 1);
            for(int j = 0 ; j < width ; j+=8)
            {
            	for(int k = 0 ; k < 8 ;k++)
            	{
            		// Only fully transparent black (0) and opaque white (-1) count as blank; any
            		// other colour, even light grey, becomes a printed dot with the most
            		// significant bit leftmost.
            		if(tmpbuf[j + k] != 0 && tmpbuf[j + k] != -1)
            		{
            			BitMapBuf[j / 8] = (byte) (BitMapBuf[j / 8] | ((byte)(0x80 >> k)));
            		}
            		else
            		{
            			BitMapBuf[j / 8] = (byte) (BitMapBuf[j / 8] & (~((byte)(0x80 >> k))));
            		}
            	}
        	}
            // BitMapBuf is reused for every row; each bit for columns below width is overwritten,
            // while bytes past width stay zero.
            System.arraycopy(BitMapBuf, 0, bmpData, i * DotLineBytes, DotLineBytes);
        }
		
        return bmpData;
	}
	
    /**
	 *  Get Esc Data From Bitmap
	 */
	public byte[] getEscDataFromBmp(Bitmap bmp, int iDotLineWidth)
	{
        byte[] bmpData = getBitmapDotData(bmp, iDotLineWidth);
		return(getEscDataFromDot(bmpData, iDotLineWidth));
	}
	
    /**
	 *  Get Esc Data From Dot Buffer
	 *  Splits the raster into GS v 0 blocks of at most 24 dot lines each.
	 */
	public byte[] getEscDataFromDot(byte[] bmpData, int DotLineWidth)
	{
		byte[] escData = null;
		
		if(null == bmpData)
		{
			return(escData);
		}
		
		// Header bytes are GS v 0, mode 0, then width in bytes and height in dot lines, both
		// little-endian; height starts at 24 for full blocks.
		byte[] head = new byte[8];
		head[0] = 0x1d;
		head[1] = 0x76;
		head[2] = 0x30;
		head[3] = 0;
		head[4] = (byte) ((DotLineWidth + 7) / 8);
		head[5] = (byte) ((DotLineWidth + 7) / 8 >> 8);
		head[6] = 24;
		head[7] = 0;
		
		int iMaxData = ((DotLineWidth + 7) / 8) * 24;
		
		byte[] data = new byte[iMaxData + 8];
		System.arraycopy(head, 0, data, 0, 8);
		
		// Worked example: 384 dots gives 48 bytes per line and 1152 bytes per block; a 50-line
		// raster of 2400 bytes needs 3 blocks, carrying 1152, 1152 and 96 bytes, so the output is
		// 2400 + 3 × 8 bytes. An empty raster yields an empty array.
		int iBlockCount = (bmpData.length + iMaxData - 1) / iMaxData;
		
		escData = new byte[bmpData.length + (iBlockCount << 3)];
		
		int readlen = 0;
		int writelen = 0;
		int iLen = 0;
		
		while(readlen < bmpData.length)
		{
			if(readlen + iMaxData <= bmpData.length)
			{
				iLen = iMaxData;
			}
			else
			{
				iLen = bmpData.length - readlen;
			}
			
			// Only the last block can be short; its height is rounded up to whole lines, e.g. 96
			// bytes at 48 per line gives 2, and data is not reused afterwards.
			if(iLen < iMaxData)
			{
				int iLeftHeight = (iLen + (DotLineWidth + 7) / 8 - 1) / ((DotLineWidth + 7) / 8);
				
				data[6] = (byte) iLeftHeight;
		        data[7] = (byte) (iLeftHeight >> 8);
			}
			
			System.arraycopy(bmpData, readlen, data, 8, iLen);
			
			System.arraycopy(data, 0, escData, writelen, iLen + 8);
			
			readlen += iLen;
			writelen += (8 + iLen);
		}
		
		return(escData);
	}
	
	/**
	 *  Bytes to Hex String
	 */
	public static String bytesToHexString(byte[] src, int len)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		
		if (src == null || src.length <= 0)
		{
			return null;
		}
		
		if(len > src.length)
		{
			len = src.length;
		}
		
		for (int i = 0; i < len; i++)
		{
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}
	
	/**
	 *  Bytes to int
	 */
	public int bytesToInt(byte[] bIn, int iIn)
	{
		int iRet = -1;
		
		if(null != bIn && bIn.length >= iIn)
		{
			iRet = 0;
			
			for(int i = 0 ; i < iIn ; i ++)
			{
				iRet <<= 8;
				iRet += byteToInt(bIn[iIn - 1 - i]);
			}
		}
		return(iRet);
	}
	
	/**
	 * Gives the unsigned value 0 to 255 of a byte, e.g. (byte) 0xF0 gives 240.
	 */
	public int byteToInt(byte bIn)
	{
		int iRet = 0x00;
		
		if((bIn & 0x80) != 0)
		{
			iRet = 0x80;
		}
		iRet += (bIn & 0x7F);
		
		return(iRet);
	}
	
	public static void showLog(String strTag, String strInfo){
		if(bFlagLog)
		{
			Log.d(strTag, strInfo);
		}
	}
	
	public static void showLog(String strTag, byte[] bData, int iLen){
		if(bFlagLog)
		{
			String strInfo = "Len:" + String.valueOf(iLen) + " Data:";
			strInfo += bytesToHexString(bData, iLen);
			
			Log.d(strTag, strInfo);
		}
	}
	
	public static void showError(String strTag, String strInfo){
		if(bFlagLog)
		{
			Log.e(strTag, strInfo);
		}
	}
	
	/**
	 * Decodes the first iLen bytes with the platform default charset and splits on ';';
	 * String.split drops trailing empty entries. Returns null if bData is null or shorter than
	 * iLen.
	 */
	public String[] getStringListByBytes(byte[] bData, int iLen)
	{
		String[] sListRet = null;
		if(null != bData && bData.length >= iLen)
		{
			String strList = new String(bData, 0, iLen);
			
			if(strList.contains(";"))
			{
				sListRet = strList.split(";");
			}
			else
			{
				sListRet = new String[1];
				sListRet[0] = strList;
			}
		}
		
		return(sListRet);
	}
	
	/**
	 *  get Available Uart List
	 */
	public List<String> getAvailableUartList()
	{
		List<String> sDeviceList = new ArrayList<String>();
		
		File devDir = new File("/dev");
		
		if (devDir.isDirectory())
		{
			String files[] = devDir.list();
			
			if(files != null && files.length > 0)
			{
				 for (String file : files)
				 {
					 if(file.startsWith("ttyS")
							 ||file.startsWith("ttyMFD")
							 ||file.startsWith("ttyUS")
							 ||file.startsWith("ttyHSL")
							 ||file.startsWith("ttyACM")
							 ||file.startsWith("ttyMSM"))
					 {
						 String deviceName = "/dev/" + file;
						 sDeviceList.add(deviceName);
					 }
				 }
			}
		}
		
		Collections.sort(sDeviceList, String.CASE_INSENSITIVE_ORDER);
		
		return(sDeviceList);
	}
	
	/**
	 * Parses pairs of hex digits, so "1d7" gives {0x1d} and the odd last digit is ignored. s must
	 * not be null; a string shorter than two characters gives null, and an unparsable pair leaves
	 * 0 in its slot.
	 */
	public byte[] stringToHexBytes(String s)
	{
		byte[] bRet = null;
		
		if(!s.isEmpty() && s.length() > 1)
		{
			bRet = new byte[s.length() / 2];
			
			for(int i = 0; i < s.length() / 2 ; i ++)
			{
				String tmp = s.substring(i << 1, (i << 1) + 2);
				try{
					int ch = Integer.valueOf(tmp, 16);
					bRet[i] = (byte) ch;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return(bRet);
	}
	
	  public byte[] getStandardModeRaster(Bitmap bitmap, int iWidthDot) {
		  // Works on a mutable ARGB_8888 copy because the dithering pass rewrites pixels with
		  // setPixel.
		  bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    byte BitMask[] = {
	      (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
	    };
	    int des_pos = 0;
	    int image_height = bitmap.getHeight();
	    int image_width = bitmap.getWidth();
	    if (image_width > iWidthDot) {
	      image_width = iWidthDot;
	    }

	    int imagePixelLen = (image_height > image_width) ? image_height : image_width;

	    // 误差扩散缓冲区，默认为0
	    int[][] err = new int[imagePixelLen * 2][imagePixelLen * 2];

	    for (int y = 0; y < imagePixelLen * 2; ++y) {
	      for (int x = 0; x < imagePixelLen * 2; ++x) {
	        err[x][y] = 0;
	      }
	    }

	    // Serpentine error diffusion: err holds accumulated darkness (255 minus grey); once it
	    // reaches 255 the pixel becomes black (0) and 255 is removed, otherwise it becomes white
	    // (-1). The remainder divided by 16 is spread 7, 5, 3 and 1 to the neighbours ahead,
	    // below, below-behind and below-ahead. Example: grey 200 gives err 55, so the pixel stays
	    // white and errDiv 3 passes on 21, 15, 9 and 3.
	    for (int y = 0; y < image_height; ++y) {
	      if ((y & 1) == 0) // 偶数行
	      {
	        for (int x = 0; x < image_width; ++x) {
	          int pixel = bitmap.getPixel(x, y);
	          int grey = toGray(pixel, 1.0f);
	          err[x][y] += 255 - grey;
	          if (err[x][y] >= 255) {
	            err[x][y] -= 255;
	            bitmap.setPixel(x, y, 0);
	          } else {
	            bitmap.setPixel(x, y, -1);
	          }
	         
	          int errDiv = err[x][y] / 16;
	          if (x < image_width - 1) {
	            err[x + 1][y] += errDiv * 7;
	          }
	          if (y < image_height - 1) {
	            err[x][y + 1] += errDiv * 5;
	            if (x > 0) {
	              err[x - 1][y + 1] += errDiv * 3;
	            }
	            if (x < image_width - 1) {
	              err[x + 1][y + 1] += errDiv;
	            }
	          }
	        }
	      } else // 奇数行
	      {
	        for (int x = image_width - 1; x >= 0; --x) {
	          int pixel = bitmap.getPixel(x, y);
	          int grey = toGray(pixel, 1.0f);
	          err[x][y] += 255 - grey;
	          if (err[x][y] >= 255) {
	            err[x][y] -= 255;
	            bitmap.setPixel(x, y, 0);
	          } else {
	            bitmap.setPixel(x, y, -1);
	          }
	         
	          int errDiv = err[x][y] / 16;
	          if (x > 0) {
	            err[x - 1][y] += errDiv * 7;
	          }
	          if (y < image_height - 1) {
	            err[x][y + 1] += errDiv * 5;
	            if (x < image_width - 1) {
	              err[x + 1][y + 1] += errDiv * 3;
	            }
	            if (x > 0) {
	              err[x - 1][y + 1] += errDiv;
	            }
	          }
	        }
	      }
	    }

	    // Rows are only as wide as the clipped bitmap, e.g. width 100 gives 13 bytes with 4 used
	    // bits in the last.
	    int bytes_per_line = (image_width + 7) >> 3;
	    int last_byte_bits = (image_width & 0x07);
	    byte[] data = new byte[bytes_per_line];
	    byte[] retData = new byte[image_height * bytes_per_line];
	    Arrays.fill(retData, (byte) 0x00);
	    
	    int colorValue = 127;
	    
	    for (int y = 0; y < image_height; ++y) {
	      Arrays.fill(data, (byte) 0x00);
	      for (int x = 0; x < bytes_per_line; ++x) {
	        int cur_byte_bits = 8;
	        if (x == bytes_per_line - 1 && last_byte_bits > 0) {
	          cur_byte_bits = last_byte_bits;
	        }
	        for (int xbit = 0; xbit < cur_byte_bits; ++xbit) {
	          int pixel = bitmap.getPixel(((x << 3) + xbit), y);
	          int gray = toGray(pixel, 1.0f);
	          // After dithering every pixel is 0 (grey 0, dot set) or -1 (grey 255, dot clear), so
	          // 127 just separates the two values.
	          if (gray < colorValue) {
	            data[x] |= BitMask[xbit];
	          }
	        }
	      }
	      System.arraycopy(data, 0, retData, des_pos, data.length);
	      des_pos += data.length;
	    }
	    return retData;
	  }
	  
	  /**
	   * Plain mean of red, green and blue with alpha ignored, e.g. pure red gives 85.
	   */
	  private static int toGray(int pixel, float intensity) {
		  int r = Color.red(pixel);
		  int g = Color.green(pixel);
		  int b = Color.blue(pixel);
			int gray = (r+g+b)/3;
			if(gray > 0xFF){
				gray = 0xFF;
			}
			return  gray;
	  }
	  
	public byte[] getEscDataFromBmp1(Bitmap bmp, int iDotLineWidth)
	{
        byte[] bmpData = getStandardModeRaster(bmp, iDotLineWidth);
		// The raster's rows are only as wide as the bitmap, up to the dot line.
		return(getEscDataFromDot(bmpData, Math.min(bmp.getWidth(), iDotLineWidth)));
	}
	
	//get image raster on the thread pool
	public byte[] getBitmapDotData1(final Bitmap bmp,final int iDotLineWidth){
		byte [] result = null;
		// Runs the dithering on FutureThreadPool but blocks on get, so the caller still waits for
		// the result; any failure or interruption returns null.
		Future<byte []> futureTask = FutureThreadPool.getInstance().executeTask(new Callable<byte []>() {
			@Override
			public  byte[] call() throws Exception {
				return getStandardModeRaster(bmp, iDotLineWidth);
			}
		} );
		try {
			result = futureTask.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	  public static byte[] getBitmapDotData2(Bitmap bitmap, int iPrintType) {
	        // Uses a luminance threshold of 200.
	        return(getBitmapDotData2(bitmap,iPrintType, 200));
	    }
	  
	public static byte[] getBitmapDotData2(Bitmap bitmap,int iPrintType, int iGrayVal) {  
	        if(null == bitmap)
	        {
	            return(null);
	        }
	
	        // print type 0 uses 384 dots per line, any other type 576
	        int DotLineWidth = (0 == iPrintType) ? 48 * 8 : 72 * 8;
	        if(bitmap.getWidth() > DotLineWidth)
	        {
	            // Scales down keeping the aspect ratio, e.g. 800×400 with 576 dots becomes
	            // 576×288.
	            bitmap = Bitmap.createScaledBitmap(bitmap,DotLineWidth,bitmap.getHeight() * DotLineWidth/bitmap.getWidth(), true);
	        }
	        
	        int width = bitmap.getWidth(),
	          height = bitmap.getHeight();
	
	        // Every row takes a full printer line, 48 or 72 bytes, however narrow the bitmap is.
	        int bw=(DotLineWidth-1)/8+1;
	
	        byte[] rv = new byte[height*bw];
	
	        int[] pixels = new int[width * height];
	        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	        for(int i = 0; i < height; i++)  
	        {  
	            for(int j = 0; j < width; j++)  
	            {  
	                int pixel = pixels[width * i + j];  
	
	                int red = ((pixel  & 0x00FF0000 ) >> 16);  
	                int green = ((pixel & 0x0000FF00) >> 8);  
	                int blue = (pixel & 0x000000FF);  
	
	                // Luminance below iGrayVal sets the dot; alpha is ignored, so transparent
	                // pixels whose colour bits are 0 print black.
	                byte val = (int)(0.299 * red + 0.587 * green + 0.114 * blue) < iGrayVal ? (byte) 1 : (byte) 0;
	                // Since the line width is a multiple of 8, bit index DotLineWidth*i+j lands in
	                // row i's bytes; e.g. 576 dots, i=1, j=10 gives bit 586, byte 73, shift 5.
	                rv[(DotLineWidth*i+j)/8] |= val <<(7-(DotLineWidth*i+j)%8);
	            }  
	        }  
	
	        return(rv);  
	    } 
	  
	  /**
		 * Copies the content behind the URI into the application's external files directory.
		 * @param context context used to resolve the URI
		 * @param contentUri URI of the file to copy
		 * @return path of the copy, or null if no file name can be taken from the URI
		 */
		public String getFilePathFromURI(Context context,Uri contentUri) {
			// The copy keeps the last segment of the URI path as its name and overwrites any
			// same-named file in the external files directory.
			File rootDataDir = context.getExternalFilesDir(null);
		    String fileName = null;
		    if(contentUri != null) {
		    	String path = contentUri.getPath();
		    	int index = path.lastIndexOf('/');
		    	if(index != -1) {
		    		fileName = path.substring(index + 1);
		    	}
		    }
		    if(!TextUtils.isEmpty(fileName)) {
		    	File copyFile = new File(rootDataDir, fileName);
		           // try-with-resources closes the input even when the copy cannot be created
		           try (InputStream inputStream = context.getContentResolver().openInputStream(contentUri)) {  
		                if(inputStream != null) {  
		                    OutputStream outputStream = new FileOutputStream(copyFile);  
		                    copyStream(inputStream, outputStream);  
		                    outputStream.close();  
		                }
		            } catch (Exception e) {  
		                e.printStackTrace();
		            }
		        // The path is returned whether or not the copy succeeded, since exceptions are
		        // only printed.
		        return copyFile.getAbsolutePath();
		    }
		    return null;
		}
		 /**
		  * Copies in 2 KB chunks and returns the byte count. The finally block closes both
		  * wrappers, which also closes the caller's streams, so later close calls on them repeat a
		  * close.
		  */
		 private static int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
				final int BUFFER_SIZE = 1024 * 2;
				BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);  
				BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);  
				int count = 0, n = 0;
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1)
					{
						out.write(buffer, 0, n);
						count += n;  
					}  
					out.flush();  
				} finally {  
					try {  
						out.close();  
					} catch (IOException e) {  
						e.printStackTrace();
					}  
					try {  
						in.close();  
					} catch (IOException e) {  
						e.printStackTrace();
					}  
				}  
				return count;
			}
		 
		 public static String unicode2String(String unicode) {
			        StringBuffer string = new StringBuffer();
			        String[] hex =         unicode.split("\\\\u");
			        showLog("AclasTool","unicode2String len:"+hex.length + " unicode len:" + unicode.length());
			        for (int i = 0; i < hex.length; i++) {
			        	
			            // 跳过前缀之前的空段
			            if (hex[i].isEmpty()) {
			                continue;
			            }

			            // 转换出每一个代码点
			            int data = Integer.parseInt(hex[i], 16);

			            // 追加成string
			            string.append((char) data);
			        }

			        return string.toString();
			}
		 
		 public static String unicodeStr2String(String unicodeStr){
		     
		       if (unicodeStr == null){
		           return null; 
		       }
		       
		       int length=unicodeStr.length();
		       
		       Pattern p=Pattern.compile("\\\\u[a-f0-9A-F]{1,4}");
		       Matcher m=p.matcher(unicodeStr);
		       int i=0;
		       StringBuffer sb=new StringBuffer();
		       while(m.find()){
		           String tmp=unicode2String(m.group());
		           int start=m.start();    
		           sb.append(unicodeStr.substring(i, start));           
		           sb.append(tmp);
		           // i marks the end of the last match, so the next plain-text run starts just
		           // after it.
		           i=start+m.group().length();
		           
		       }
		       sb.append(unicodeStr.substring(i,length));
		       return sb.toString();
		    }
}
