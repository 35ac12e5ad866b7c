/*
 * Binds the native genji library to Java as static native methods for license dongles: finding and
 * counting them, reading, writing and locking user data, symmetric, RSA and HMAC operations,
 * network login, LED control, random numbers, the clock and timers. The library is loaded once, in
 * the static initializer, when the class is first initialized, and every native call depends on
 * that load having succeeded. Results come back as short or int status codes defined by the native
 * side. Larger outputs go into arrays the caller supplies, as ELTimer's one-element int[] for
 * Dongle_GetTimer shows, and clock readings go into the nested tm class.
 */
package jp.co.qualaza.genji;

public class ELGenji {
    /**
     * System.mapLibraryName turns "genji" into the platform file name, for example libgenji.so on
     * Linux or genji.dll on Windows, and this value is used only in the load error message. Its
     * initializer sits above the static block, so it is set before that block runs; moved below
     * the block, the message would print null.
     */
    private static String libName = System.mapLibraryName("genji");
    
    static{
    	// load jni lib
    	try {
    		// Searches java.library.path for the mapped file name; this runs once, on first use of
    		// the class, before any native method can be called.
    		System.loadLibrary("genji");
    	} catch (UnsatisfiedLinkError e) {
    		// Reports the platform file name rather than the bare name, so the file that was
    		// looked for is visible on disk.
    		System.err.println("Unable to load library "
    				+ "[" + libName + "]");
    		// Rethrowing makes class initialization fail: this first use gets the
    		// UnsatisfiedLinkError itself, and later uses of ELGenji get NoClassDefFoundError
    		// instead of a partly usable class.
    		throw e;
    	}
    }
	/**
	 * Init_MatrixAPI and Release_MatrixAPI return short status codes whose values are fixed by the
	 * native library; nothing in this class checks them or enforces calling the two in pairs.
	 */
	static public native short Init_MatrixAPI();
	static public native short Release_MatrixAPI();

	/**
	 * Returns void, so unlike most methods here it gives the caller no status code.
	 */
	static public native void RegisterGenjiCallbackPort(int callbackPort);
	
	/**
	 * The three version getters return int values whose encoding is defined natively, one each for
	 * the API layer, the driver and the USB driver.
	 */
	static public native int GetVersionAPI();
	static public native int GetVersionDRV();
	static public native int GetVersionDRV_USB();
	
	// ライセンスドングルの有無をチェックする。
	static public native short Dongle_Find();
	// ライセンスドングルの有無をチェックする。(複数)
	static public native short Dongle_FindEx(short[] LinkType);

	
	// ライセンスドングル群の数を取得
	static public native short Dongle_Count(short portNr);
	// ライセンスドングルモデルバージョン取得
	static public native int Dongle_Version(short lpvers, short dngNr);
	// ライセンスドングルモデルナンバー取得
	static public native int Dongle_Model(short lpmodel, short dngNr);
	// ライセンスドングルメモリーサイズ取得
	static public native short Dongle_MemSize(short lpmemsize, short dngNr);
	// ドングルのユーザーデータを取得する
	static public native short Dongle_ReadData(int UserCode, int[] outBuff, short Line, short Size, short dngNr);
	// ドングルのユーザーデータを取得する(拡張版)
	static public native short Dongle_ReadDataEx(int UserCode, int[] outBuff, short Line, short Size, short dngNr,
			short reserve);
	// ドングルのシリアルナンバーを取得する
	static public native int Dongle_ReadSerNr(int UserCode, short dngNr, short portNr);
	// ドングルのユーザーデータを変更する(速度優先-1行単位)
	static public native short Dongle_WriteData(int UserCode, int[] InBuff, short Line, short dataLen,
			short dngNr);
	// ドングルのユーザーデータを変更する(書込回数優先-1ブロック単位)
	static public native short Dongle_WriteDataEx(int UserCode, int[] InBuff, short Line, short Size, short dngNr,
			short reserve);
	// ドングルに暗号鍵を書き込む
	static public native short Dongle_WriteKey(int UserCode, int[] InBuff, short Line, short dngNr);
	// ドングルの暗号フラグを参照する
	static public native short Dongle_GetKeyFlag(int UserCode, short lpflag, short dngNr);
	// ドングルで暗号化を行う
	static public native short Dongle_EncryptData(int UserCode, int[] inBuff, short size, short dngNr);
	// ドングルで復号化を行う
	static public native short Dongle_DecryptData(int UserCode, int[] inBuff, short size, short dngNr);
	// ドングルで利用するサーバーを登録する
	static public native short SetConfig_MatrixNet(short mode, String strbuff);
	// 設定したサーバーリストからドングルで参照する現在のサーバーIPを取得
	static public native int GetConfig_MatrixNet(short mode);
	// ドングルへのネットワークログイン
	static public native short LogIn_MatrixNet(int UserCode, short time, short dngNr);
	// ドングルへのネットワークログアウト
	static public native short LogOut_MatrixNet(int UserCode, short time, short dngNr);
	// ドングルのＬＥＤの点灯状態を変更する
	static public native short Dongle_SetLED(short LED, short dngNr, short portNr);
	// 乱数を生成する
	static public native short Dongle_GetRand(int UserCode, short randsize, byte[] randbuff, short dngNr, short portNr);
	// ドングルのリアルタイムクロックの時間を取得する
	static public native short Dongle_GetTime(int UserCode, tm ptime, short dngNr, short portNr);
	// ドングルIDを読み込む
	static public native short Dongle_ReadGUSN(int UserCode, byte[] guidserial, short dngNr, short portNr);
	// ＲＳＡ鍵ペアを生成する
	static public native short Dongle_CreateRSAKeyPair(int UserCode, short keyid, short dngNr,
			short portNr);
	// ドングルに鍵情報を書き込む
	static public native short Dongle_WriteRSAKey(int UserCode, short keyid, int opt, short keysize,
			byte[] keybuff, short dngNr, short portNr);
	// 鍵エントリの情報を配置する
	static public native short Dongle_LockRSAKeyPair(int UserCode, short keypair, int locktype, int lockdata, short arg5,
			short dngNr);
	// ドングルから公開鍵情報を取得する
	static public native short Dongle_GetRSAPubKey(int UserCode, short keybuffer, byte[] pubkeybuffer,
			short[] pubkeysize, short keyid, short dngNr);
	// ＯＰＴイメージにて利用するCOSRsa形式の鍵情報で暗号化を行う。
	static public native short EncryptByCOSRsaPubKey(byte[] pbPublicKey, short dwPubKeySize, byte[] pbData, short dwDataSize,
			byte[] pbEncryptedData, short[] dwEncryptedDataSize);
	// ドングルで暗号化を行う
	static public native short Dongle_EncryptDataRSA(int UserCode, short keyid, byte[] pbData, short dwDataSize, byte[] pbEncryptedData,
			short[] dwEncryptedDataSize, short dngNr, short portNr);
	
	// ドングルで復号化を行う
	static public native short Dongle_DecryptDataRSA(int UserCode, short keyid, byte[] pbEncryptedData, short dwEncryptedDataSize,
			byte[] pbData, short[] dwDataSize, short dngNr, short portNr);
	// ドングルで署名を作成する
	static public native short Dongle_SignDataRSA(int UserCode, short keyid, byte[] pbData, short dwDataSize, byte[] pbSeg,
			short[] dwSegSize, short dngNr, short portNr);
	// ドングルで署名の確認をする
	static public native short Dongle_VerifySigRSA(int UserCode, short keyid, byte[] pbData, short dwDataSize, byte[] pbSeg, short dwSegSize,
			short dngNr, short portNr);
	// ドングルで復号化を行う
	static public native short Dongle_DecryptDataTDES(int UserCode, byte[] pbKey, byte[] pbEncryptedData, short dwDataSize,
			byte[] pbData, short[] dwEncryptedDataSize, short method, short mode);
	// ドングルで暗号化を行う
	static public native short Dongle_EncryptDataTDES(int UserCode, byte[] pbKey, byte[] pbData, short dwDataSize,
			byte[] pbEncryptedData, short[] dwEncryptedDataSize, short method, short mode);
	// ドングル内に暗号化用鍵を登録する。
	static public native short Dongle_WriteKeyTDES(int UserCode, byte[] pbKey, short method, short mode);
	// ドングル内にＨＭＡＣ用鍵を登録する。
	static public native short Dongle_WriteKeyHMACSHA1(int UserCode, byte[] pbKey, short method, short mode);
	// ドングル内でＨＭＡＣの値を生成する。
	static public native short Dongle_HMACSHA1(int UserCode, byte[] pbKey, short method, byte[] pbData, short[] pbEncryptedDataSize,short dwDataSize,short mode);
	// ドングルの内部ストレージのサイズを取得する
	static public native short Dongle_MemSize2(short dngNr, short portNr);
	// ドングルに配置されているユーザーデータを更新します
	static public native short Dongle_WriteData2(int UserCode,byte[] InBuff, short Address, short Size, short dngNr,short portNr);
	// ドングルに配置されているユーザーデータを取得します
	static public native short Dongle_ReadData2(int UserCode,byte[] OutBuff, short Address, short Size, short dngNr,short portNr);
	// ドングルのユーザーデータの枠にロックをかけます
	static public native short Dongle_LockData2(int UserCode,int LockCode, int Address, short dngNr,short reserve);
	
	// ドングルのユーザーデータの枠にロックをかけます
	static public native short Dongle_LockData(int UserCode,int LockCode, int Address, short dngNr,short reserve);
	/**
	 * ドングルのセキュリティタイマーを設定します。
	 * @param userCode ユーザーコード
	 * @param timer_funcindex カウントタイマーの種別
	 * @param dngNr ドングルのインデックス
	 * @param portNr ポート番号
	 */
	static public native short Dongle_SetTimer(int userCode, short timer_funcindex, short dngNr, short portNr);
	
	/**
	 * タイマーをスタートします
	 * @param userCode ユーザーコード
	 * @param dngNr ドングルのインデックス
	 * @param portNr ポート番号
	 */
	static public native short Dongle_StartTimer(int userCode, short dngNr, short portNr);
	/**
	 * タイマーの経過値を取得します。
	 * @param userCode ユーザーコード
	 * @param elapsetime 取得するカウント結果の格納先 
	 * @param dngNr ドングルのインデックス
	 * @param portNr ポート番号
	 */
	static public native short Dongle_GetTimer(int userCode, int[] elapsetime, short dngNr, short portNr);
	
	/**
	 * タイマーを停止します。
	 * @param userCode ユーザーコード
	 * @param dngNr ドングルのインデックス
	 * @param portNr ポート番号
	 */
	static public native short Dongle_StopTimer(int userCode, short dngNr, short portNr);
	
	// ドングルから時刻情報を取得する
	static public class tm{
		/**
		 * Holds the fields of a C struct tm under the same names; an instance is passed to
		 * Dongle_GetTime for the native side to fill, and each field stays 0 until that happens.
		 */
		public int tm_sec;
		public int tm_min;
		public int tm_hour;
		public int tm_mday;
		/**
		 * In C struct tm, months count from 0 (January) to 11; this class does no conversion.
		 */
		public int tm_mon;
		/**
		 * In C struct tm this is years since 1900, so callers add 1900 to get the calendar year;
		 * no offset is applied here.
		 */
		public int tm_year;
		public int tm_wday;
		public int tm_yday;
		public int tm_isdst;
	};
}
