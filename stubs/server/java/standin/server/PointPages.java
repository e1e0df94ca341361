package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in's pages of the point screens, computed from SALE and COLLECTION for the dates asked
 * with the rates in 12_ledger_point.sql. Amounts are slip totals (AMT + VAT); 회수율 = collections
 * in percent of sales less returns.
 */
class PointPages {
	static void register(final MedipharmServer s) {
		// up_string = from●to●deptSeq. Answer per employee of the department: 담당자●인센티브●매출액●매출포인트●
		// 반품액●반품포인트●매출인센티브●수금액●수금포인트●회수율●수금인센티브. Both screens show these figures.
		MedipharmServer.Page perEmployee = req -> {
			List<String[]> answer = new ArrayList<String[]>();
			double saleRate = Double.parseDouble(s.one("SELECT RATE FROM INCENTIVERATE WHERE KIND = 'S'"));
			for (String[] e : s.query("SELECT EMPSEQ, EMPNAME FROM EMP WHERE DEPTSEQ = ? ORDER BY EMPSEQ", req.up(2))) {
				long[] f = figures(s, "EMPSEQ", e[0], req.up(0), req.up(1));
				double rate = collectRate(f);
				long saleIncentive = Math.round((f[1] - f[3]) * saleRate);
				long collectIncentive = Math.round(f[5] * Double.parseDouble(s.one("SELECT RATE FROM INCENTIVERATE"
						+ " WHERE KIND = 'C' AND MINRATE <= ? ORDER BY MINRATE DESC LIMIT 1", rate)));
				answer.add(new String[] { e[1], String.valueOf(saleIncentive + collectIncentive), String.valueOf(f[0]),
						String.valueOf(f[1]), String.valueOf(f[2]), String.valueOf(f[3]), String.valueOf(saleIncentive),
						String.valueOf(f[4]), String.valueOf(f[5]), String.format(Locale.ROOT, "%.1f", rate),
						String.valueOf(collectIncentive) });
			}
			return answer;
		};
		s.page("/Point/IncentiveStatus.jsp", perEmployee);
		s.page("/Point/ChargePointStatus.jsp", perEmployee);
		// up_string = from●to●deptName●empName●●0●0●0 (names as the screen shows them). Answer per customer of
		// the employee: 거래처명●총포인트●매출액●매출포인트●반품액●반품포인트●수금액●수금포인트●회수율, where
		// 총포인트 = 매출포인트 - 반품포인트 + 수금포인트.
		s.page("/Point/CustPointStatus.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			for (String[] c : s.query("SELECT C.CUSTSEQ, C.CUSTNAME FROM CUST C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ"
					+ " JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ WHERE D.DEPTNAME = ? AND E.EMPNAME = ? ORDER BY C.CUSTSEQ",
					req.up(2), req.up(3))) {
				long[] f = figures(s, "CUSTSEQ", c[0], req.up(0), req.up(1));
				answer.add(new String[] { c[1], String.valueOf(f[1] - f[3] + f[5]), String.valueOf(f[0]), String.valueOf(f[1]),
						String.valueOf(f[2]), String.valueOf(f[3]), String.valueOf(f[4]), String.valueOf(f[5]),
						String.format(Locale.ROOT, "%.1f", collectRate(f)) });
			}
			return answer;
		});
	}

	/**
	 * Sales, sale points, returns, return points, collections and collection points between the days
	 * for the employee or customer (column EMPSEQ or CUSTSEQ).
	 */
	private static long[] figures(MedipharmServer s, String column, String key, String from, String to) throws Exception {
		long[] f = new long[6];
		for (String[] k : s.query("SELECT S.KIND, SUM(S.AMT + S.VAT), CAST(SUM(ROUND((S.AMT + S.VAT) * P.RATE / 100)) AS BIGINT)"
				+ " FROM SALE S JOIN POINTRATE P ON P.ITEMSEQ = S.ITEMSEQ WHERE S." + column + " = ? AND S.SALEDATE BETWEEN ? AND ?"
				+ " GROUP BY S.KIND", key, from, to)) {
			int at = "R".equals(k[0]) ? 2 : 0;
			f[at] = Long.parseLong(k[1]);
			f[at + 1] = Long.parseLong(k[2]);
		}
		String[] c = s.query("SELECT COALESCE(SUM(C.AMT), 0), COALESCE(CAST(SUM(ROUND(C.AMT * R.RATE / 100)) AS BIGINT), 0)"
				+ " FROM COLLECTION C JOIN COLPOINTRATE R ON R.COLDIV = C.COLDIV WHERE C." + column + " = ?"
				+ " AND C.COLDATE BETWEEN ? AND ?", key, from, to).get(0);
		f[4] = Long.parseLong(c[0]);
		f[5] = Long.parseLong(c[1]);
		return f;
	}

	/** Collections in percent of sales less returns; 0 without net sales. */
	private static double collectRate(long[] f) {
		return f[0] - f[2] > 0 ? Math.round(f[4] * 1000.0 / (f[0] - f[2])) / 10.0 : 0;
	}
}
