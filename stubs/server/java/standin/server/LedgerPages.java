package standin.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's pages of the ledger screens: a customer's ledger, customer balances and stock per
 * lot, computed from SALE, COLLECTION and STOCK. A slip's total is AMT + VAT; returns count
 * against the customer, collections (bills included) lower the ledger balance.
 */
class LedgerPages {
	static void register(final MedipharmServer s) {
		// up_string = from●to●custSeq. Answer: 일자●제품●수량●단가●합계●수금액●잔고●담당자, a carried-over
		// line first, then sales and returns (negative) and collections by day, with the running balance.
		s.page("/Ledger/TradeListSearch.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			String from = req.up(0), to = req.up(1), cust = req.up(2);
			String owner = s.one("SELECT E.EMPNAME FROM CUST C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ WHERE C.CUSTSEQ = ?", cust);
			if (owner.isEmpty()) return answer;
			long balance = balanceBefore(s, cust, from);
			answer.add(new String[] { from, "전기이월", "0", "0", "0", "0", String.valueOf(balance), owner });
			List<String[]> lines = s.query("SELECT S.SALEDATE, I.ITEMNAME, CASE WHEN S.KIND = 'R' THEN -S.QTY ELSE S.QTY END, S.PRICE,"
					+ " CASE WHEN S.KIND = 'R' THEN -(S.AMT + S.VAT) ELSE S.AMT + S.VAT END, 0, E.EMPNAME, 0 AS ORD, S.SLIPNO"
					+ " FROM SALE S JOIN EMP E ON E.EMPSEQ = S.EMPSEQ JOIN ITEM I ON I.DEPTSEQ = E.DEPTSEQ AND I.ITEMSEQ = S.ITEMSEQ"
					+ " WHERE S.CUSTSEQ = ? AND S.SALEDATE BETWEEN ? AND ?"
					+ " UNION ALL SELECT C.COLDATE, K.MINERNAME || ' 수금', 0, 0, 0, C.AMT, E.EMPNAME, 1, C.SLIPNO"
					+ " FROM COLLECTION C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ LEFT JOIN CODE K ON K.MAJORSEQ = '8017' AND K.MINERSEQ = C.COLDIV"
					+ " WHERE C.CUSTSEQ = ? AND C.COLDATE BETWEEN ? AND ? ORDER BY 1, 8, 9", cust, from, to, cust, from, to);
			for (String[] l : lines) {
				balance += Long.parseLong(l[4]) - Long.parseLong(l[5]);
				answer.add(new String[] { l[0], l[1], l[2], l[3], l[4], l[5], String.valueOf(balance), l[6] });
			}
			return answer;
		});
		// up_string = date●deptSeq●empSeq●custSeq (all of the employee's customers when custSeq is empty).
		// Answer per customer: 거래처명●원장잔고●미결어음●총잔고●DSO, then the same four as of the end of the
		// previous month (empty for a customer whose trade opened after it). 미결어음 = bills taken but not
		// yet due; 총잔고 = 원장잔고 + 미결어음; DSO = days of the last 90 days' net sales that 총잔고 stands for.
		s.page("/Collect/CustBalanceStatus.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			LocalDate date = LocalDate.parse(req.up(0));
			LocalDate lastMonth = date.withDayOfMonth(1).minusDays(1);
			for (String[] c : s.query("SELECT C.CUSTSEQ, C.CUSTNAME, C.TRANSOPENDATE FROM CUST C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ"
					+ " WHERE E.DEPTSEQ = ? AND C.EMPSEQ = ? AND (C.CUSTSEQ = ? OR ? = '') ORDER BY C.CUSTSEQ",
					req.up(1), req.up(2), req.up(3), req.up(3))) {
				String[] row = { c[1], "", "", "", "", "", "", "", "" };
				System.arraycopy(balances(s, c[0], date), 0, row, 1, 4);
				if (c[2].compareTo(lastMonth.toString()) <= 0) System.arraycopy(balances(s, c[0], lastMonth), 0, row, 5, 4);
				answer.add(row);
			}
			return answer;
		});
		// up_string = itemSeq ("0" while none is picked). Answer per lot: 품목명●현재고●유효일자●구분 (department and lot).
		s.page("/Ledger/NowStockSearch.jsp", req -> s.query("SELECT I.ITEMNAME, S.QTY, S.EXPDATE, D.DEPTNAME || ' ' || S.LOTNO"
				+ " FROM STOCK S JOIN ITEM I ON I.DEPTSEQ = S.DEPTSEQ AND I.ITEMSEQ = S.ITEMSEQ JOIN DEPT D ON D.DEPTSEQ = S.DEPTSEQ"
				+ " WHERE S.ITEMSEQ = ? ORDER BY S.DEPTSEQ, S.LOTNO", req.up(0)));
	}

	/** Sales less returns less collections of the customer before the day. */
	static long balanceBefore(MedipharmServer s, String cust, String day) throws Exception {
		return Long.parseLong(s.one("SELECT COALESCE(SUM(CASE WHEN KIND = 'R' THEN -(AMT + VAT) ELSE AMT + VAT END), 0)"
				+ " FROM SALE WHERE CUSTSEQ = ? AND SALEDATE < ?", cust, day))
				- Long.parseLong(s.one("SELECT COALESCE(SUM(AMT), 0) FROM COLLECTION WHERE CUSTSEQ = ? AND COLDATE < ?", cust, day));
	}

	/** 원장잔고, 미결어음, 총잔고 and DSO of the customer at the end of the day. */
	private static String[] balances(MedipharmServer s, String cust, LocalDate day) throws Exception {
		long ledger = balanceBefore(s, cust, day.plusDays(1).toString());
		long bills = Long.parseLong(s.one("SELECT COALESCE(SUM(AMT), 0) FROM COLLECTION WHERE CUSTSEQ = ? AND BILLNO <> ''"
				+ " AND COLDATE <= ? AND DUEDATE > ?", cust, day.toString(), day.toString()));
		long sales = Long.parseLong(s.one("SELECT COALESCE(SUM(CASE WHEN KIND = 'R' THEN -(AMT + VAT) ELSE AMT + VAT END), 0)"
				+ " FROM SALE WHERE CUSTSEQ = ? AND SALEDATE > ? AND SALEDATE <= ?", cust, day.minusDays(90).toString(), day.toString()));
		long total = ledger + bills;
		return new String[] { String.valueOf(ledger), String.valueOf(bills), String.valueOf(total),
				String.valueOf(sales > 0 ? Math.round(total * 90.0 / sales) : 0) };
	}
}
