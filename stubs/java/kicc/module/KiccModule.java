/*
 * Stand-in for the KICC card-terminal module (native code talking to the card company's network,
 * which can't be had here). Written from MobizKicc's calls only. It keeps the downloaded shop
 * information per module folder and approves or cancels a request itself, computing the answer
 * fields from the request. Answers are "code|fields|message" in EUC-KR: code 0 is success,
 * a negative code a communication failure, a positive code a refusal.
 */
package kicc.module;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KiccModule {
	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static final Map<String, String> sShopTid = new HashMap<String, String>();
	private static final Map<String, String> sApprovals = new HashMap<String, String>();
	private static int sSerial = 0;

	private static byte[] answer(int code, String fields, String message) {
		return (code + "|" + fields + "|" + message).getBytes(EUC_KR);
	}

	public static synchronized byte[] KiccGetShopInfo(String kind, String path) {
		String tid = sShopTid.get(path);
		if (tid == null) return answer(-1, "", "가맹점 정보가 없습니다.");
		return answer(0, "KICC", tid);
	}

	public static synchronized void KiccClearShopInfo(String path) {
		sShopTid.remove(path);
	}

	/**
	 * bizNo, kind, agentId, phone, ip and port are ignored and no network is contacted: only tid
	 * is kept, so any tid that is not blank downloads successfully.
	 */
	public static synchronized byte[] KiccDownShopInfo(String bizNo, String kind, String tid, String agentId,
			String phone, String ip, int port, String path) {
		if (tid == null || tid.trim().length() == 0) return answer(1, "", "단말기 번호가 없습니다.");
		sShopTid.put(path, tid);
		return answer(0, "", "가맹점 정보를 내려받았습니다.");
	}

	/**
	 * Only request, tid and path are read; kind, length, mode, signFile, ip, port, option, van and
	 * serial have no effect on the answer.
	 */
	public static synchronized byte[] KiccApproval(int kind, String request, int length, int mode, String signFile,
			String ip, int port, int option, String van, String tid, String serial, String path) {
		Map<String, String> req = new HashMap<String, String>();
		for (String part : request.split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) req.put(part.substring(0, eq), part.substring(eq + 1));
		}
		if (!tid.equals(sShopTid.get(path))) return answer(-1, "", "가맹점 정보가 맞지 않습니다.");
		String card = req.containsKey("S09") ? req.get("S09").split("=")[0].replaceAll("[^0-9]", "") : "";
		if (card.length() < 13) return answer(1, "", "카드번호 오류");
		long amount;
		try {
			amount = Long.parseLong(req.get("S12").trim());
		} catch (Exception e) {
			return answer(1, "", "금액 오류");
		}
		if (amount <= 0) return answer(1, "", "금액 오류");
		String kindCode = req.get("S02");
		if (!"D1".equals(kindCode)) {
			String original = req.get("S14");
			if (original == null || !sApprovals.containsKey(original.trim()))
				return answer(2, "", "원거래 승인번호가 없습니다.");
			sApprovals.remove(original.trim());
		}
		String applNo = String.format("%08d", (Math.abs((card + amount + tid).hashCode()) + ++sSerial) % 100000000);
		if ("D1".equals(kindCode)) sApprovals.put(applNo, card);
		String[] issuer = issuer(card);
		String fields = "R02=" + kindCode + ";R07=" + amount + ";R08=" + issuer[0] + ";R10="
				+ new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ";R12=" + applNo + ";R15=" + issuer[0]
				+ ";R16=" + issuer[1] + ";R18=" + card.substring(0, 6) + ";R26=" + card.substring(0, 6) + ";";
		return answer(0, fields, "D1".equals(kindCode) ? "정상승인" : "취소완료");
	}

	/** The issuing company's code and name, told by the card number's first digits. */
	private static String[] issuer(String card) {
		if (card.startsWith("4")) return new String[] { "BCC", "비씨카드" };
		if (card.startsWith("5")) return new String[] { "KBC", "국민카드" };
		if (card.startsWith("9")) return new String[] { "SHC", "신한카드" };
		return new String[] { "SSC", "삼성카드" };
	}
}
