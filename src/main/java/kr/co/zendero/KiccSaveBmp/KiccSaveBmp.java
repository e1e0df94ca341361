/*
 * Converts a bitmap into a 128×64 one-bit-per-pixel BMP file. Image2Kiccbmp scales the image and
 * sorts each pixel into light or dark, then packs eight pixels per byte. It then reverses the row
 * order, puts the fixed file header, info header and two-entry color table in front, and writes
 * all 1086 bytes to the given path. dotcheck and int2byte serve that path, and toHexString turns
 * bytes into two-digit hex text. The activity part only sets a layout.
 */
package kr.co.zendero.KiccSaveBmp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import net.milavio.android.medipharm.R;

public class KiccSaveBmp extends Activity{

	ImageView bmp_original;
	ImageView bmp_change;
	Button bt_change;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);

	}

	/**
	 * 이미지 압축 하고 별도의 배열생성후 bmp 파일로 저장...
	 * @param bm
	 * @param filename
	 * @return
	 * 
	 * 성공여부... (성공 0, 실패 -1)
	 */
	public static int Image2Kiccbmp(Bitmap bm, String filename) {

		int status = 0;
		/*
		 * 파라메터 비트맵을 KICC 시그사이즈로 할것인가...
		 * 어찌하였던 64, 128 로 bmp 파일 만들기 위해서...
		 */
		Bitmap signresized = Bitmap.createScaledBitmap(bm, 128, 64,true);		//비트맵을 128x64 크기로 변환합니다.

		int[] pixels;
		int width = signresized.getWidth();
		int height = signresized.getHeight();
		pixels = new int [1024];
		int pos = 0;
		for (int y=0; y<height; y++) {

			// tmp collects one marker character per pixel of the current row, so a character's
			// index in tmp equals its x coordinate, which the packing loop below relies on.
			String tmp = "";

			for (int x=0; x<width; x++) {
				// Masking the ARGB color with 0xFF keeps only the blue channel, which is used as
				// the gray level; a value above 127 counts as light (○), anything else as dark
				// (●).
				int gray = signresized.getPixel(x, y)&0xFF;

				if (gray>127) tmp = tmp + "○";
				else          tmp = tmp + "●";

				// 8픽셀마다 1바이트로 묶음
				if ((x+1)%8 == 0) {
					int val = 0;
					// Packs the eight markers just added, most significant bit first, with i%8
					// choosing the weight. For x=7, a row that starts light, dark, dark, light and
					// then has four dark pixels gives 128+16=144.
					for (int i=x-7; i<x+1; i++){
						switch (i%8) {
							case 0:val = val + dotcheck(tmp.substring(i, i + 1)) * 128;break;
							case 1:val = val + dotcheck(tmp.substring(i, i + 1)) * 64;break;
							case 2:val = val + dotcheck(tmp.substring(i, i + 1)) * 32;break;
							case 3:val = val + dotcheck(tmp.substring(i, i + 1)) * 16;break;
							case 4:val = val + dotcheck(tmp.substring(i, i + 1)) * 8;break;
							case 5:val = val + dotcheck(tmp.substring(i, i + 1)) * 4;break;
							case 6:val = val + dotcheck(tmp.substring(i, i + 1)) * 2;break;
							case 7:val = val + dotcheck(tmp.substring(i, i + 1));break;
							default:break;
						}
					}
					// A 128-pixel row yields 16 bytes and 64 rows yield exactly 1024, so pixels is
					// filled top row first with no slot left over.
					pixels[pos++] = val;
				}
			}
		}

		// Multi-byte header fields are little-endian. Bytes 2–3 (0x043E = 1086) match the length
		// of signBmpData, and byte 10 (0x3E = 62) is the offset where the pixel data is copied
		// below, so a change in size or layout must update all of them together.
		int [] bmpFileHeader = new int[14];
		bmpFileHeader[0] = 0x42;
		bmpFileHeader[1] = 0x4D;
		bmpFileHeader[2] = 0x3E;
		bmpFileHeader[3] = 0x04;

		bmpFileHeader[4] = 0x00;
		bmpFileHeader[5] = 0x00;
		bmpFileHeader[6] = 0x00;
		bmpFileHeader[7] = 0x00;
		bmpFileHeader[8] = 0x00;
		bmpFileHeader[9] = 0x00;
		bmpFileHeader[10] = 0x3E;
		bmpFileHeader[11] = 0x00;
		bmpFileHeader[12] = 0x00;
		bmpFileHeader[13] = 0x00;


		int [] bmpInfoHeader = new int[40]; //40
		bmpInfoHeader[0] = 0x28;
		bmpInfoHeader[1] = 0x00;
		bmpInfoHeader[2] = 0x00;
		bmpInfoHeader[3] = 0x00;
		bmpInfoHeader[4] = 0x80;//128  width value
		bmpInfoHeader[5] = 0x00;
		bmpInfoHeader[6] = 0x00;
		bmpInfoHeader[7] = 0x00;
		bmpInfoHeader[8] = 0x40; // 64 height value
		bmpInfoHeader[9] = 0x00;
		bmpInfoHeader[10] = 0x00;
		bmpInfoHeader[11] = 0x00;
		bmpInfoHeader[12] = 0x01; //1 plain value
		bmpInfoHeader[13] = 0x00;
		bmpInfoHeader[14] = 0x01; //1 bit array
		bmpInfoHeader[15] = 0x00;
		bmpInfoHeader[16] = 0x00;
		bmpInfoHeader[17] = 0x00;
		bmpInfoHeader[18] = 0x00;
		bmpInfoHeader[19] = 0x00;
		bmpInfoHeader[20] = 0x00;
		bmpInfoHeader[21] = 0x04;
		bmpInfoHeader[22] = 0x00;
		bmpInfoHeader[23] = 0x00;
		bmpInfoHeader[24] = 0xC4;
		bmpInfoHeader[25] = 0x0E;
		bmpInfoHeader[26] = 0x00;
		bmpInfoHeader[27] = 0x00;
		bmpInfoHeader[28] = 0xC4;
		bmpInfoHeader[29] = 0x0E;
		bmpInfoHeader[30] = 0x00;
		bmpInfoHeader[31] = 0x00;
		bmpInfoHeader[32] = 0x00;
		bmpInfoHeader[33] = 0x00;
		bmpInfoHeader[34] = 0x00;
		bmpInfoHeader[35] = 0x00;
		bmpInfoHeader[36] = 0x00;
		bmpInfoHeader[37] = 0x00;
		bmpInfoHeader[38] = 0x00;
		bmpInfoHeader[39] = 0x00;

		// Entry 0 is black and entry 1 is white, each stored as blue, green, red, reserved, so a 1
		// bit from dotcheck draws a light pixel.
		int [] bmpColorTable = new int[8];
		bmpColorTable[0] = 0;
		bmpColorTable[1] = 0;
		bmpColorTable[2] = 0;
		bmpColorTable[3] = 0;
		bmpColorTable[4] = 0xFF;
		bmpColorTable[5] = 0xFF;
		bmpColorTable[6] = 0xFF;
		bmpColorTable[7] = 0;

		/*
		 * byte 값을 bmp 파일형식인 SWITCHING 해야하는데 
		 * 이때, Y 높이 만큼 반복후 한라인씩 pixels[] 에서 추출하여 bmpRawData[] 에 차곡차곡 넣어 두면
		 * 1round일 때 0~15번 값이 들어가고 2round일 때 16~31번 값이 들어가고 ... 64round일 때  1008~1023번 값이 들어간다.
		 */
		int[] bmpRawData = new int[1024];
		int xpos = 0;
		// BMP stores rows bottom-up, so source row 63 (pixels[1008..1023]) is written first. Each
		// 16-byte row is already a multiple of four bytes, so no row padding is needed.
		for (int y=63; y>=0; y--) {
			for (int x =0; x<16; x++ ) {
				bmpRawData[xpos++] = pixels[y*16+x];
			}
		}
		/*
		 * bmp 파일생성을 위해 헤더1, 헤더2, 테이블1, 비트맵 데이터를 입력 순서대로
		 * 한개의 배열에 넣어주기 위해 나눠서 합쳐진다.
		 */
		int [] signBmpData = new int[1086];
		System.arraycopy(bmpFileHeader, 0, signBmpData, 0, 14);
		System.arraycopy(bmpInfoHeader, 0, signBmpData, 14, 40);
		System.arraycopy(bmpColorTable, 0, signBmpData, 54, 8);
		System.arraycopy(bmpRawData, 0, signBmpData, 62, 1024);

		/*
		 * 파일에 쓰기 위해 바이트 배열로 변경 !
		 */
		byte[] signBmpDataByte = int2byte(signBmpData);

		try {
			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(signBmpDataByte);
			fos.close();
		} catch (IOException e) {
			// An IOException while opening or writing turns the result into -1; otherwise status
			// stays 0.
			e.printStackTrace(); status = -1;
		}

		return status;

	}	

	public static byte[] int2byte(int[] src) {
		int srcLength = src.length;
		byte[] dst = new byte[srcLength];

		for (int i=0; i<srcLength; i++) {
			// Only the low eight bits survive: values 0x80 to 0xFF become negative Java bytes but
			// are written as the same unsigned values, while anything above 255 loses its high
			// bits.
			dst[i] = (byte) (src[i] & 0xFF);
		}

		return dst;
	}
	public static int dotcheck(String str) {
		// Only the light marker returns 1; any other string, the dark marker included, returns 0.
		if (str.equals("○")) {
			return 1;
		} else {
			return 0;
		}
	}

	public static String toHexString(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		for (int n = 0; n < buf.length; n++ )
			sb.append(Integer.toHexString((buf[n] & 0XFF) + 0X100).substring(1));
		return sb.toString();
	}

}
