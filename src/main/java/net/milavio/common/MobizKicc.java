/*
 * Runs one card payment or cancellation through the KiccModule library and returns the fields of
 * an approved reply. It first ensures the LOG and TRLOG folders exist. It then checks the stored
 * shop info and downloads it again when needed. Next it builds a semicolon-separated request
 * string, sends it with KiccApproval and parses the pipe-delimited reply. Byte replies are decoded
 * as EUC-KR. Any failure shows a message through MobizCommon and returns null.
 */
package net.milavio.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import kicc.module.KiccModule;

public class MobizKicc {
	private static final String AgentID = "0000";
	private static final String Busino = "0000000000";
	
	private static final String realIP = "203.233.72.21";
	private static final String realPORT = "15700";
		
	
	public static final int CARD_PAYMENT = 1; //카드 신규 결제(신용카드)
	public static final int CARD_TODAY_CANCEL = 2; // 카드당일취소
	public static final int CARD_BEFORE_CANCEL = 3; // 카드전일취소
	
	public static final String KiccPath = "/sdcard/kicc/";	

	
	
	
	public static HashMap<String, String> KICC_Main_Kicc(Context mContext,
			int Deal_kind,
			Boolean cardSwipe,
			String cardInfo,
			String strYYMM,
			String strTID,
			String PhoneNum,
			String Halbu,
			String moneyAmt,
			String ApplNo,
			String DealDate) {
		// mkdirs also creates KiccPath itself if it is absent, so the module calls below find
		// their folder in place.
		File path = new File(KiccPath + "LOG");
		if(!path.isDirectory()) path.mkdirs();
		
		File path_trlog = new File(KiccPath + "TRLOG");
		if(!path_trlog.isDirectory()) path_trlog.mkdirs();
		
		Log.i("KICC", "STEP 1");
		// This stays null unless the approval reply has status 0. A null return means the payment
		// failed or was aborted, and the user has already seen a message.
		HashMap<String, String> resultData = null;
		
		String sh_info = "";
		try {
			sh_info = new String(KiccModule.KiccGetShopInfo("1200", KiccPath), "EUC-KR");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		boolean checkInstall = false;

		Log.i("KICC", sh_info);
		// The code reads field 0 of the shop info reply as an integer status and field 2 as the
		// stored terminal ID.
		String[] sh_result = sh_info.split("\\|");
		for(int i=0; i < sh_result.length; i++){
			Log.i("KICC", sh_result[i]);
		}
		
		// A download is needed when the reply is empty, when its status is nonzero, or when the
		// stored terminal ID differs from strTID. In that last case the old info is cleared first.
		if(sh_info == null || sh_info.equals("")){
			Log.i("KICC", "STEP 1.1.1");
			checkInstall = true;
			Log.i("KICC", "STEP 1.1.2");
		}else{
			if(Integer.parseInt(sh_result[0]) != 0){
				Log.i("KICC", "STEP 1.2");
				checkInstall = true;
			}else{
				if(!sh_result[2].equals(strTID)){
					Log.i("KICC", "STEP 1.3");
					//shop_info초기화
					KiccModule.KiccClearShopInfo(KiccPath);			
					//shop_info초기화완료
					checkInstall = true;
					Log.i("KICC", "STEP 1.4");
				}
			}
		}
		

		//shop_info 다운로드
		Log.i("KICC", "STEP 2");
		String install_result;	
		if(checkInstall){				
			install_result = "";
			
			
			try {
				Log.i("KICC", "STEP 2.1");
				Log.i("KICC", "STEP 2.2");
				Log.i("KICC KiccDownShopInfo", Busino + " " + "02" + " " + strTID + " " + AgentID + " " + PhoneNum + " " + realIP + " 4110" + " " + KiccPath);
				install_result = new String(KiccModule.KiccDownShopInfo(
						Busino, 
						"02",
						strTID,
						AgentID,
						PhoneNum,
						realIP,
						4110, 
						KiccPath), "EUC-KR");		
				Log.i("KICC", "STEP 2,3");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Field 0 of the download reply is a status, and 0 means success. Otherwise field 1 is
			// shown and null is returned, so no approval is tried with missing shop info.
			Log.i("KICC", install_result.split("\\|")[0]);

			if(Integer.parseInt(install_result.split("\\|")[0]) != 0){//실패
				Log.i("KICC", "STEP 2.5");
				Log.i("KICC", install_result);
				MobizCommon.showMessage(mContext, install_result.split("\\|")[1]);
				return resultData;
			}
		}
		
		// Request fields are key=value pairs, each ending in ';'. S08 is "A" for a swiped card and
		// "@" otherwise.
		Log.i("KICC", "STEP 3");

		// 결제작업 전송 정보생성 
		String sendPeam = "S01=EX;" // 연동모드
				+ "S03= ;" // CAT,VAN, EX 일 경우 공백으로
				+ "S04=40;" // 운영체제 (Android:40 / OSX:30 / iOS:20 / WinCE:10)
				+ "S05=" + strTID + ";" // TerminalID
				+ "S08=" + (cardSwipe?"A":"@") + ";" // @ : 신용카드 / A : 마그네틱 / F : IC(EMV)
				+ "S09=" + cardInfo + ";" 
				+ "S11=" + Halbu + ";" // S:일시불 / 숫자3자리(할부개월수 입력, 단, S09에 카드번호가 입력된 경우에만)
				+ "S12=" + moneyAmt + ";" // 거래금액    
				+ "S19=Y;" // 사인및출력데이타리턴(BMP : Y / TXT : N / NON : @ / BOTH : A) 
				+ "S28=N;";// 서명사용유무(Y/N)
		
		// Only the keyed-entry path (cardSwipe false) sends the expiry strYYMM as S10.
		if(!cardSwipe) //카드이면서 수기인경우에만 S10을 붙임.
			sendPeam += "S10="+ strYYMM+ ";";
		
		// Deal_kind picks the S02 code. Today-cancel adds the original approval number S14, and
		// before-cancel adds S14 plus the original date S15. Any other Deal_kind adds no S02 and
		// the request is still sent.
		switch(Deal_kind){
		case CARD_PAYMENT: //카드 신규 결제(신용카드)
			sendPeam += "S02=D1;" // D1 : 신용승인 D2 : 당일취소  D4 : 전일취소
					;
		break;
		case CARD_TODAY_CANCEL: //카드당일취소 
				sendPeam += "S02=D2;" // D1 : 신용승인 D2 : 당일취소  D4 : 전일취소
						+ "S14=" + ApplNo + ";" // 원승인번호 (전일취소시無:혹시 입력될 경우와 잘못 입력할 경우로 구분해서 메시지를 띄워 준다)
						;
		break;
		case CARD_BEFORE_CANCEL: //카드전일취소
				sendPeam += "S02=D4;" // D1 : 신용승인 D2 : 당일취소  D4 : 전일취소
						+ "S14=" + ApplNo + ";" // 원승인번호 (전일취소시無:혹시 입력될 경우와 잘못 입력할 경우로 구분해서 메시지를 띄워 준다)
						+ "S15=" + DealDate + ";" // 원거래일자 YYMMDD (전일취소시必)
						;
		break;
		}
		Log.i("KICC", "STEP 4");
		// This stays "" if the call throws, which skips parsing and returns null.
		String paymentResult = "";
		try {
			Log.i("KICC KiccApproval", realIP + ":" + realPORT);
			paymentResult = new String(KiccModule.KiccApproval(
						3, 
						sendPeam, 
						sendPeam.length(), 
						3, 	//mode
						"sign.bmp", 
						realIP,
						Integer.parseInt(realPORT),	//realPORT 15700
						0, 
						"KICC", 
						strTID,
						"0001", 
						KiccPath // 입력했던 폴더 경로
						), "EUC-KR");
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		//결제결과 
		
		if(paymentResult.length() > 0){
			String[] result = paymentResult.split("\\|");
			
			// A negative status means a communication failure and a positive one means a
			// rejection; both show field 2. Only 0 builds the result map.
			if(Integer.parseInt(result[0]) < 0){
				MobizCommon.showMessage(mContext, "통신실패\n" + result[2]);
			}else if(Integer.parseInt(result[0]) > 0){	
				MobizCommon.showMessage(mContext, "승인거절\n" + result[2]);
			}else{							
				//kicc 결제완료 정보
				resultData = new HashMap<String, String>();
				// Field 1 holds ';'-separated pairs, and empty pieces from a trailing ';' are
				// skipped. Each piece splits at its first '='. For example, "A=1;B=x=2;" gives
				// A→"1" and B→"x=2". A repeated key keeps its last value.
				String[] cols = result[1].split(";");
				for(int i=0; i<cols.length;i++){
					if(!cols[i].equals("")){
						int splitindex = cols[i].indexOf("=");
						resultData.put(cols[i].substring(0, splitindex), cols[i].substring(splitindex + 1));
					}
				}
	
			}			
		}
		Log.i("KICC", "STEP 5");
		return resultData;
	}
}
