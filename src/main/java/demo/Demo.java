/*
 * Runs a fixed series of checks against a hardware dongle through the ELGenji API, using dongle
 * DngNr on port PortNr. start() initialises the API and calls each test in a set order, stopping
 * at the first one that returns false. When every test passes, it reads the clock and releases the
 * API. Tests that wait for typed input share the reader br on standard input and append plugMsg to
 * their prompts. Timed steps use ELTimer, and binary results are printed in hex by printHex.
 */
package demo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.co.qualaza.genji.ELGenji;
import jp.co.qualaza.genji.ELTimer;

public class Demo {

	/**
	 * Dongle number and port number passed to every dongle call below; Dongle_Count takes only the
	 * port.
	 */
	short DngNr = 1;
	short PortNr = 85;
	/**
	 * Passed to the calls that take a user code and to each ELTimer; Dongle_Count, Dongle_SetLED
	 * and Dongle_MemSize2 do not take it.
	 */
	int UserCode = 1234;

	/**
	 * Stays empty unless the constructor gets 1, so by default prompts carry no extra hint.
	 */
	String plugMsg = "";

	// One reader for every test, so lines it reads ahead are not lost.
	BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Only no == 1 sets the hint; DemoMain passes 0 and DemoMain2 passes 1.
	 */
	Demo(int no){
		if( no == 1 ){
			plugMsg = "( 入力待ちの状態でGenjiの抜き差しをしてみてください )";
		}
	}

	/**
	 * Sleeps two seconds between steps; an interrupt only prints its message and the sequence goes
	 * on.
	 */
	void pause(){
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * The struct fields are offsets, so 1900 is added to tm_year and 1 to tm_mon before printing;
	 * tm_mon 0 prints as month 1. A code of 1 is success, -10 is reported as a dongle without a
	 * clock, and any other code as a clock error. start() ignores the result.
	 */
	boolean GetRTCTime() {
		
		ELGenji.tm mtm = new ELGenji.tm();
		
		short err = ELGenji.Dongle_GetTime(UserCode, mtm, DngNr, PortNr);
		if( err == 1 ){
			System.out.println(	(mtm.tm_year + 1900)
								+ "年"
								+ (mtm.tm_mon + 1)
								+ "月"
								+ mtm.tm_mday
								+ "日"
								+ mtm.tm_hour
								+ "時"
								+ mtm.tm_min
								+ "分"
								+ mtm.tm_sec
								+ "秒"
			);
			
			return true;

		}else if( err == -10 ){
			System.out.println("\n\nRTC未搭載のドングルです");

			return false;			

		}else {
			System.out.println("\n\nRTC時間エラー:" + err);
		}

		return false;
	}


	/**
	 * Fails if fewer than one dongle is counted on the port; otherwise it reads the serial of
	 * dongle DngNr and treats any value below 1 as an error code rather than a serial.
	 */
	boolean FindGenji() {
		
		short DngCnt = ELGenji.Dongle_Count(PortNr);

		if( DngCnt < 1 ) {

			System.out.println("\nGenjiが見つかりません:" + DngCnt);
			return false;

		}else {

			System.out.println("\nGenjiが見つかりました:" + DngCnt);

			int SerNr = ELGenji.Dongle_ReadSerNr(UserCode, DngNr, PortNr);

			if( SerNr < 1 ) {

				System.out.println("シリアル番号取得エラー:" + SerNr);
				return false;

			}else {

				System.out.println("SerNr = " + SerNr);
				return true;
			}
		}
	}


	/**
	 * Cycles the LED through the values 0, 3 and -1, which the messages label off, blinking and
	 * on, and ends with it on. Any call that does not return 1 aborts the test with false.
	 */
	boolean LEDTest() {

		System.out.println("\n***** LED制御 *****");

		System.out.println("LED消灯");
		if ( 1 != ELGenji.Dongle_SetLED((short)0, DngNr, PortNr)) return false;
		pause();

		System.out.println("LED点滅");
		if ( 1 != ELGenji.Dongle_SetLED((short)3, DngNr, PortNr) ) return false;
		pause();

		System.out.println("LED点灯");
		if ( 1 != ELGenji.Dongle_SetLED((short)-1, DngNr, PortNr) ) return false;
		pause();

		System.out.println("LED消灯");
		if (1 != ELGenji.Dongle_SetLED((short)0, DngNr, PortNr)) return false;
		pause();

		System.out.println("LED点灯");
		if ( 1 != ELGenji.Dongle_SetLED((short)-1, DngNr, PortNr) ) return false;

		System.out.println("**********");

		pause();

		return true;
	}


	/**
	 * All 24 bytes are decoded as UTF-8, so any bytes the dongle leaves unfilled are printed as
	 * well.
	 */
	boolean GUSNTest() {

		System.out.println("\n***** Genjiの SN *****");		

		byte[] GUSN = new byte[24];
		short err;

		err = ELGenji.Dongle_ReadGUSN(UserCode, GUSN, DngNr, PortNr);

		if ( 1 == err ) {

			String sGUSN = new String(GUSN, StandardCharsets.UTF_8);

			System.out.println("GUSN=" + sGUSN);
			System.out.println("**********");

			pause();

			return true;			
		}

		System.out.println("***** GUSN 取得エラー: " + err + " *****");
		return false;
	}


	/**
	 * Splits a into four big-endian bytes; 300 gives {0, 0, 1, 44}. The top byte survives sign
	 * extension from >> because the cast keeps only the low eight bits.
	 */
	byte[] IntToByteArray(int  a){
		byte [] ret = new byte[4];
		ret[0] = (byte) ((a & 0xFF000000) >> 24);
		ret[1] = (byte) ((a & 0x00FF0000) >> 16);
		ret[2] = (byte) ((a & 0x0000FF00) >> 8);
		ret[3] = (byte) ((a & 0x000000FF) >> 0);

		return ret;
	}


	/**
	 * Inverse of IntToByteArray; the & 0xFF masks stop negative bytes from sign-extending, so {0,
	 * 0, 1, 44} gives back 300.
	 */
	int fromByteArray(byte[] bytes) {
	     return ((bytes[0] & 0xFF) << 24) |
	            ((bytes[1] & 0xFF) << 16) |
	            ((bytes[2] & 0xFF) << 8) |
	            ((bytes[3] & 0xFF) << 0);
	}


	/**
	 * Writes one typed line to data area 2 as a length prefix followed by its UTF-8 bytes, then
	 * reads the prefix and the text back. Returns false when the reported area size is zero or
	 * less.
	 */
	boolean Data2Test() {				

		System.out.println("\n***** データ領域#2 *****");

		short mem = ELGenji.Dongle_MemSize2(DngNr, PortNr);
		byte[] buf;
		short err;

		if( mem >0 ) {
			
			System.out.println("サイズ : " + mem + " バイト");

			pause();

			System.out.println("書込むデータを入力後、RETURN" + plugMsg);
			
			try {
				String line = br.readLine();

				if (line == null) {
					return false;
				}

				// Length is counted in UTF-8 bytes, not characters, because bytes are what is
				// stored; one kana character takes 3 bytes.
				int len = line.getBytes(StandardCharsets.UTF_8).length;

				// The four extra bytes are the length prefix stored ahead of the text.
				if( (len+4) > mem) {

					System.out.println("データが長すぎます");
					return false;

				}else if( len == 0 ) {

					// An empty line is a success that writes nothing.
					System.out.println("データテストスキップ");
					return true;

				}else {

					buf = line.getBytes(StandardCharsets.UTF_8);

					// For "abc" the prefix is {0, 0, 0, 3}, and d holds 7 bytes: the prefix, then
					// a, b, c.
					byte[] lenBytes = IntToByteArray(buf.length);

					// 書き込むデータを結合
					byte[] d = new byte[lenBytes.length + buf.length];			

					// 最初に lenBytes
					System.arraycopy(lenBytes, 0, d, 0, lenBytes.length);
					// つぎに buf を連結
					System.arraycopy(buf, 0, d, lenBytes.length, buf.length);	

					int writeLen = lenBytes.length + buf.length;						

					System.out.println("write len=" + writeLen);

					// The cast cannot overflow, because the size check above keeps len + 4 at or
					// below mem, which is itself a short.
					short len2write = (short)(lenBytes.length + buf.length);

					// 書込み
					err = ELGenji.Dongle_WriteData2(UserCode, d, (short)0, len2write, DngNr, PortNr);					

					// Only a negative return counts as failure; any other value is printed as the
					// result.
					if ( err < 0 ) {

						System.out.println("書き込み失敗");
						return false;
					}

					System.out.println("\n書き込みました(データ長 " + lenBytes.length + "バイト +  データ " + buf.length + "バイト) =" + err);
					System.out.println("次に読み込みます");

					pause();

					// 読込みチェック
					byte[] buf2 = new byte[4];			
					// Reads back the four prefix bytes from offset 0 to learn how many text bytes
					// follow.
					err = ELGenji.Dongle_ReadData2(UserCode, buf2, (short)0, (short)buf2.length, DngNr, PortNr);									

					if (err < 0){

						System.out.println("データ長の読み込み失敗: " + err);
						return false;
						
					}else {

						int dataLen = fromByteArray(buf2);
						System.out.println("データ長読込: " + dataLen);

						byte buf3 [] = new byte [dataLen];
						
						// The text starts at offset 4, right after the prefix, and dataLen bytes
						// are read from there.
						err = ELGenji.Dongle_ReadData2(UserCode, buf3, (short)lenBytes.length, (short)dataLen, DngNr, PortNr);			
						
						if (err < 0){
							System.out.println("データ読み込み失敗: " + err);
							return false;
						}
						else {

							System.out.println("データ読み込みました: " + err);					
							System.out.println(new String(buf3,StandardCharsets.UTF_8));
							
						}
					}
				}

			} catch (Exception e) {

				// Also catches I/O errors from readLine, so any failure ends the test with false.
				e.printStackTrace();
				return false;
			}
		
			System.out.println("**********");
			pause();
			return true;			
		}
		
		return false;
	}


	/**
	 * Prints the first len bytes as two uppercase hex digits each; byte 0xAB gives 'A' from the
	 * high nibble and 'B' from the low one. len must not exceed data.length.
	 */
	void printHex(byte data[], short len) {

		final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[len * 2]; //各バイトを2桁で表示するので長さ2倍の配列を用意
        for ( int j = 0; j < len; j++ ) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        System.out.println(hexChars);		
	}


	/**
	 * Asks the dongle to generate an RSA key pair in slot keyIdx. The elapsed time is read with
	 * interval() before the timer is stopped. Any return other than 1 fails.
	 */
	boolean RSACreateKeyPair(short keyIdx) {

		ELTimer timer = new ELTimer(UserCode, DngNr);				

		System.out.println("\n***** RSA暗号化/復号化 *****");

		timer.start();
		
		short err = ELGenji.Dongle_CreateRSAKeyPair(UserCode, keyIdx, DngNr, PortNr);

		double t = timer.interval();	// 経過時間の取得
		timer.stop();

		if (err != 1 ) {
			System.out.println("キーペア生成エラー: " + err);
			return false;

		}else {

			System.out.println("\nooooo キーペア(#" + keyIdx + ")を生成しました ooooo");
			System.out.println("キーペア(#" + keyIdx + ")生成時間:" + t + " millsec");

			pause();

			return true;
		}
	}


	/**
	 * Encrypts a typed line with key slot keyIdx and decrypts the result with the same slot,
	 * printing the cipher in hex and the recovered text. An empty line skips the test as a
	 * success, and more than 117 UTF-8 bytes fails it.
	 */
	boolean RSAEncryptTest(short keyIdx) {

		ELTimer timer = new ELTimer(UserCode, DngNr);	
		
		System.out.println("\n***** RSA暗号化/復号化 (キーペア #" + keyIdx + ")*****");

		System.out.println("\n暗号化するデータ(最大117バイト)を入力後、RETURN" + plugMsg);

		try {
			
			String line = br.readLine();

			if ( line == null ) {
				return false;
			}

			int len = line.getBytes(StandardCharsets.UTF_8).length;

			if( len == 0 ) {

				System.out.println("データ未入力.暗号化テストをスキップします");				
				return true;

			}else if( len > 117 ) {

				System.out.println("データが長すぎます");			
				return false;

			}else {

				byte [] buf = line.getBytes(StandardCharsets.UTF_8);

				short inLen = (short)buf.length;
				byte [] cipher = new byte[250];
				
				// Holds the 250-byte capacity on entry and is read back afterwards as the cipher
				// length for printing and decryption.
				short [] cipherLen = {250};

				timer.start();
			
				short err = ELGenji.Dongle_EncryptDataRSA(UserCode, keyIdx, buf, inLen, cipher, cipherLen, DngNr, PortNr);

				double t = timer.interval();	// 経過時間の取得
				
				timer.stop();

				if( err == 1 ) {

					System.out.println("\nooooo 暗号化しました ooooo");					

					System.out.println("暗号化にかかった時間:" + t + "msec");

					printHex(cipher, cipherLen[0]);

					pause();

					// 復号化する
					short [] plainLen = { 128 };
					
					// Decryption output uses a 128-byte buffer; plainLen works like cipherLen, and
					// only plainLen[0] bytes are decoded into text.
					byte [] plain = new byte[128];
					
					timer.start();
					
					err = ELGenji.Dongle_DecryptDataRSA(UserCode, keyIdx, cipher, cipherLen[0], plain, plainLen, DngNr, PortNr);

					double t2 = timer.interval();	// 経過時間の取得
					
					timer.stop();

					if( err == 1 ) {

						System.out.println("\nooooo 復号化しました ooooo");
						System.out.println("復号化にかかった時間=" + t2 + "msec");

						System.out.println(new String(plain, 0, plainLen[0], StandardCharsets.UTF_8));

						pause();

					}else {
						System.out.println("復号化エラー");
						return false;
					}					

				}else {

					System.out.println("\n暗号化エラー: " + err);
					return false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	/**
	 * Signs a typed line with key slot keyIdx, prints the signature in hex, then verifies it
	 * against the same input bytes. An empty line skips as a success, and no upper length is
	 * checked here.
	 */
	boolean RSASignTest(short keyIdx) {

		ELTimer timer = new ELTimer(UserCode, DngNr);	
		
		System.out.println("\n***** 署名/検証 (キーペア #" + keyIdx + ") *****");

		System.out.println("\n署名するデータを入力後、RETURN" + plugMsg);

		try {

			String line = br.readLine();

			if ( line == null ) {
				return false;

			}else if( line.length() == 0 ) {

				System.out.println("データ未入力.署名テストをスキップします");
				return true;

			}else {

				byte [] buf = line.getBytes(StandardCharsets.UTF_8);				

				short inLen = (short)buf.length;

				byte [] sig = new byte[250];
				
				short [] sigLen = { 250 };

				timer.start();				
				
				short err = ELGenji.Dongle_SignDataRSA(UserCode, keyIdx, buf, inLen, sig, sigLen, DngNr, PortNr);
				
				double t = timer.interval();	 // 経過時間の取得

				timer.stop();

				if( err == 1 ) {

					System.out.println("\nooooo 署名しました ooooo");

					System.out.println("署名にかかった時間t=" + t + "msec");

					printHex(sig, sigLen[0]);

					pause();

					// 検証

					timer.start();

					err = ELGenji.Dongle_VerifySigRSA(UserCode, keyIdx, buf, inLen, sig, sigLen[0], DngNr, PortNr);
					
					double t2 = timer.interval();	 // 経過時間の取得
					
					timer.stop();

					if( err == 1 ) {

						System.out.println("\n検証 Ok");
						System.out.println("検証にかかった時間=" + t2 + "msec");
						pause();

					}else {						
						System.out.println("\n署名検証エラー: " + err);
						return false;
					}

				}else {

					System.out.println("\n署名エラー: " + err);
					return false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


	/**
	 * Reads the key file with one read into a 1024-byte buffer and sends it to slot keyIdx only
	 * when that read returned exactly the file size. opt is passed through unchanged; RSAKeyTest
	 * uses 1 for the private key file and 0 for the public one. The relative file names resolve
	 * against the working directory.
	 */
	boolean writeRSAKey(short keyIdx, String strKeyFile, int opt) {		
		
		try {

			int filesize;

			byte [] buffer = new byte [1024];

			filesize = 0;
			Path fpath = Paths.get(strKeyFile);

			if( Files.exists(fpath) ) {

				filesize = (int) Files.size(fpath);				

				// 読み込みストリームを生成
				try( DataInputStream dataInputStream = new DataInputStream(
						new BufferedInputStream(
								new FileInputStream(strKeyFile))) ) {
		
					if( dataInputStream.read(buffer) == filesize ){
					
						short err = ELGenji.Dongle_WriteRSAKey(UserCode, keyIdx, opt, (short)filesize, buffer, DngNr, PortNr);
					
						if( err != 1 ) {
						
							System.out.println(strKeyFile + " 書き込みエラー:" + err);
							return false;
						
						}else {
						
							System.out.println("キーidx #" + keyIdx + "に " + strKeyFile + " 書き込み成功");						
						}
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;		
		}
		
		return true;
	}
	

	/**
	 * Loads the private key file first and the public key file second into the same slot; if the
	 * first write fails, the second is not tried.
	 */
	boolean RSAKeyTest(short keyIdx) {

		System.out.println("\n***** ファイルに保存されたキーペアーの書き込み ****");

		if( !writeRSAKey(keyIdx, "genji.privkey", 1) ) {
			return false;
		}
		
		
		if( !writeRSAKey(keyIdx, "genji.pubkey", 0) ) {
			return false;
		}

		return true;
	}

	
	/**
	 * Draws 32 random bytes ten times, timing and printing each round; the first return other than
	 * 1 ends the test with false.
	 */
	boolean RandTest() {

		int err;
		ELTimer timer = new ELTimer(UserCode, DngNr);		
		
		System.out.println("\n***** 乱数 *****");

		byte [] buf = new byte[32];
		final int len = buf.length;

		for( int i=0; i<10; i++ ) {

			System.out.println("\n" + (i+1) + " 回目");

			timer.start();
			
			err = ELGenji.Dongle_GetRand(UserCode, (short)len, buf, DngNr, PortNr);
			
			double t = timer.interval();	 // 経過時間の取得
			
			timer.stop();

			if( err != 1 ) {

				System.out.println("乱数生成エラー: " + err);
				return false;
			}

			System.out.println("oooo 乱数生成 ooooo");
			System.out.println("乱数生成にかかった時間=" + t + "msec");
			printHex(buf, (short)len);	
			pause();
			
		}

		return true;
	}

	
	
	public void start() {
		// マトリックス-API 初期化
		ELGenji.Init_MatrixAPI();
		
		if( FindGenji() == false ) { return; }
		
		if( LEDTest() == false ) { return; }
		
		if( GUSNTest() == false ) { return; }
		
		if( Data2Test() == false ) { return; }
		
		// Slot 1 is filled by generating a key pair on the dongle before the tests that use it.
		if( RSACreateKeyPair((short)1) == false ) { return; }
		
		if( RSAEncryptTest((short)1) == false ) { return; }
		
		if( RSASignTest((short)1) == false ) { return; }
		
		// Slot 2 is loaded from key files instead, so the same encryption and signing tests then
		// run against those keys.
		if( RSAKeyTest((short)2) == false ) { return; }
		
		if( RSAEncryptTest((short)2) == false ) { return; }
		
		if( RSASignTest((short)2) == false ) { return; }
		
		if( RandTest() == false ) { return; }
		
		// Its result is ignored, so a dongle without a clock still reaches the API release.
		GetRTCTime();
		
		// マトリックス-API リリース
		ELGenji.Release_MatrixAPI();

		System.out.println("\n***** デモ終了 *****\n");
	}
	

}
