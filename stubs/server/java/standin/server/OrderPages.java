package standin.server;

import static standin.server.MedipharmServer.money;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's pages of the order screens: the daily allowance (배수량), order and return
 * registration, the order status and day searches, and the re-approval of held orders. Tables
 * ORDERMST, ORDERDTL and CUSTITEMQTY come from 20_order.sql; an order with a line over the
 * allowance is registered but held (APPROVED N) until it is resent within the allowance.
 */
class OrderPages {
	static void register(final MedipharmServer s) {
		// up_string = custSeq●date●itemSeq: one record, the quantity still allowed that day.
		s.page("/Order/CustItemMultiQty.jsp", req -> record(String.valueOf(left(s, req.up(0), req.up(1), req.up(2)))));

		// ms_string = PK (or RESEND★IFSEQ)●A●date●empSeq●kind●custSeq●isVisit; de_cnt lines in de_string,
		// each A●itemSeq●price●qty●isVat●isOver[●lotNo]. Accepted: 100●PK●message; held: 200●PK●the
		// lines' status/detail/slip/item pieces joined by ◎.
		s.page("/Order/OrderRegistration.jsp", req -> {
			synchronized (s) {
				List<String[]> lines = lines(req);
				String pk = req.field("ms_string", 0);
				String ifSeq;
				if (pk.startsWith("RESEND★")) {
					ifSeq = pk.substring("RESEND★".length());
					pk = s.one("SELECT PK FROM ORDERMST WHERE IFSEQ = ? AND DATAKIND = 'S' AND APPROVED = 'N'", ifSeq);
					if (pk.isEmpty()) throw new MedipharmServer.Refusal("재승인할 주문이 없습니다.");
				} else {
					// Sent again after a refusal, the screen's unsent lines replace the held order of that PK.
					ifSeq = s.one("SELECT MAX(IFSEQ) FROM ORDERMST WHERE PK = ? AND DATAKIND = 'S' AND APPROVED = 'N'", pk);
				}
				ifSeq = store(s, req, ifSeq, pk, "S");
				String cust = req.field("ms_string", 5), date = req.field("ms_string", 2);
				String slip = s.one("SELECT SLIPNO FROM ORDERMST WHERE IFSEQ = ?", ifSeq);
				Map<String, Integer> taken = new HashMap<String, Integer>();
				List<String> pieces = new ArrayList<String>();
				boolean held = false;
				for (int i = 0; i < lines.size(); i++) {
					String[] l = lines.get(i);
					int qty = Integer.parseInt(at(l, 3));
					Integer before = taken.get(at(l, 1));
					int allowed = left(s, cust, date, at(l, 1)) - (before == null ? 0 : before);
					String err = qty > allowed ? "배수량 초과(가능 " + Math.max(allowed, 0) + ")" : null;
					if (err == null) taken.put(at(l, 1), qty + (before == null ? 0 : before));
					held |= err != null;
					insertLine(s, ifSeq, i + 1, l, err);
					String name = s.one("SELECT MAX(ITEMNAME) FROM ITEM WHERE ITEMSEQ = ?", at(l, 1));
					pieces.add((err == null ? "OK/정상" : "NG/" + err) + "/" + slip + "/" + (name.isEmpty() ? at(l, 1) : name) + " " + qty + "개");
				}
				if (held) return record("200", pk, String.join("◎", pieces));
				s.update("UPDATE ORDERMST SET APPROVED = 'Y' WHERE IFSEQ = ?", ifSeq);
				return record("100", pk, "주문이 등록되었습니다. 전표 " + slip);
			}
		});

		// Same fields as an order; a return is registered at once: 100●PK●message.
		s.page("/Order/ReturnRegistration.jsp", req -> {
			synchronized (s) {
				List<String[]> lines = lines(req);
				String pk = req.field("ms_string", 0);
				String ifSeq = store(s, req, "", pk, "R");
				for (int i = 0; i < lines.size(); i++) insertLine(s, ifSeq, i + 1, lines.get(i), null);
				s.update("UPDATE ORDERMST SET APPROVED = 'Y' WHERE IFSEQ = ?", ifSeq);
				return record("100", pk, "반품이 등록되었습니다. 전표 " + s.one("SELECT SLIPNO FROM ORDERMST WHERE IFSEQ = ?", ifSeq));
			}
		});

		// up_string = from●to●1●1●S|R●deptName●empName●sort: approved lines as
		// 거래처●주문유형●제품●수량●할증●금액●단가●전표.
		s.page("/Order/OrderStatusSearch.jsp", req -> {
			List<String[]> rows = s.query("SELECT C.CUSTNAME, K.MINERNAME, COALESCE(I.ITEMNAME, D.ITEMSEQ), D.QTY, 0, D.QTY * D.PRICE, D.PRICE, M.SLIPNO"
					+ " FROM ORDERMST M JOIN ORDERDTL D ON D.IFSEQ = M.IFSEQ JOIN CUST C ON C.CUSTSEQ = M.CUSTSEQ"
					+ " JOIN EMP E ON E.EMPSEQ = M.EMPSEQ JOIN DEPT P ON P.DEPTSEQ = E.DEPTSEQ"
					+ " LEFT JOIN CODE K ON K.MAJORSEQ = '8022' AND K.MINERSEQ = M.ORDERKIND"
					+ " LEFT JOIN ITEM I ON I.DEPTSEQ = E.DEPTSEQ AND I.ITEMSEQ = D.ITEMSEQ"
					+ " WHERE M.APPROVED = 'Y' AND M.DATAKIND = ? AND M.ORDERDATE BETWEEN ? AND ?"
					+ " AND (P.DEPTNAME = ? OR ? = '') AND (E.EMPNAME = ? OR ? = '') ORDER BY M.SLIPNO, D.LINENO",
					req.up(4), req.up(0), req.up(1), req.up(5), req.up(5), req.up(6), req.up(6));
			for (String[] r : rows) {
				r[5] = money(r[5]);
				r[6] = money(r[6]);
			}
			return rows;
		});

		// up_string = from●to●1●1●●deptName●empName●sort: per employee, from shipped sales and returns
		// (SALE) and the approved orders and returns: 주문처●주문액●반품처●반품액●담당자.
		s.page("/Order/DayBusinessSearch.jsp", req -> {
			List<String[]> rows = s.query("SELECT COUNT(DISTINCT CASE WHEN T.KIND = 'S' THEN T.CUSTSEQ END),"
					+ " SUM(CASE WHEN T.KIND = 'S' THEN T.AMT ELSE 0 END),"
					+ " COUNT(DISTINCT CASE WHEN T.KIND = 'R' THEN T.CUSTSEQ END),"
					+ " SUM(CASE WHEN T.KIND = 'R' THEN T.AMT ELSE 0 END), E.EMPNAME"
					+ " FROM (SELECT EMPSEQ, CUSTSEQ, KIND, AMT FROM SALE WHERE SALEDATE BETWEEN ? AND ?"
					+ " UNION ALL SELECT M.EMPSEQ, M.CUSTSEQ, M.DATAKIND, D.QTY * D.PRICE FROM ORDERMST M"
					+ " JOIN ORDERDTL D ON D.IFSEQ = M.IFSEQ WHERE M.APPROVED = 'Y' AND M.ORDERDATE BETWEEN ? AND ?) T"
					+ " JOIN EMP E ON E.EMPSEQ = T.EMPSEQ JOIN DEPT P ON P.DEPTSEQ = E.DEPTSEQ"
					+ " WHERE (P.DEPTNAME = ? OR ? = '') AND (E.EMPNAME = ? OR ? = '') GROUP BY E.EMPSEQ, E.EMPNAME ORDER BY E.EMPSEQ",
					req.up(0), req.up(1), req.up(0), req.up(1), req.up(5), req.up(5), req.up(6), req.up(6));
			for (String[] r : rows) {
				r[1] = money(r[1]);
				r[3] = money(r[3]);
			}
			return rows;
		});

		// up_string = date●empSeq●: the held orders as 시간●거래처●유형●IFSEQ●CUSTSEQ●UMORDERKIND●ISVISIT.
		s.page("/Order/ReApproveOrderMst.jsp", req -> s.query("SELECT M.ORDERTIME, C.CUSTNAME, K.MINERNAME, M.IFSEQ, M.CUSTSEQ,"
				+ " M.ORDERKIND, M.ISVISIT FROM ORDERMST M JOIN CUST C ON C.CUSTSEQ = M.CUSTSEQ"
				+ " LEFT JOIN CODE K ON K.MAJORSEQ = '8022' AND K.MINERSEQ = M.ORDERKIND"
				+ " WHERE M.APPROVED = 'N' AND M.DATAKIND = 'S' AND M.ORDERDATE = ? AND M.EMPSEQ = ? ORDER BY M.ORDERTIME, M.IFSEQ",
				req.up(0), req.up(1)));

		// up_string = IFSEQ●: the held order's lines as 품목명●오류내용●품목코드●단가●수량●부가세포함여부●임박여부●합계●약국재고,
		// the pharmacy's stock being what it bought less what it returned (SALE).
		s.page("/Order/ReApproveOrderDtl.jsp", req -> {
			List<String[]> rows = s.query("SELECT COALESCE(I.ITEMNAME, D.ITEMSEQ), COALESCE(D.ERRMSG, ''), D.ITEMSEQ, D.PRICE, D.QTY,"
					+ " D.ISVAT, D.ISOVER, D.QTY * D.PRICE, (SELECT COALESCE(SUM(CASE WHEN S.KIND = 'S' THEN S.QTY ELSE -S.QTY END), 0)"
					+ " FROM SALE S WHERE S.CUSTSEQ = M.CUSTSEQ AND S.ITEMSEQ = D.ITEMSEQ)"
					+ " FROM ORDERMST M JOIN ORDERDTL D ON D.IFSEQ = M.IFSEQ JOIN EMP E ON E.EMPSEQ = M.EMPSEQ"
					+ " LEFT JOIN ITEM I ON I.DEPTSEQ = E.DEPTSEQ AND I.ITEMSEQ = D.ITEMSEQ"
					+ " WHERE M.IFSEQ = ? ORDER BY D.LINENO", req.up(0));
			for (String[] r : rows) r[7] = money(r[7]);
			return rows;
		});
	}

	/** The customer's daily allowance of the item less what approved orders of that day took. */
	private static int left(MedipharmServer s, String cust, String date, String item) throws Exception {
		String allowance = s.one("SELECT MULTIQTY FROM CUSTITEMQTY WHERE CUSTSEQ = ? AND ITEMSEQ = ?", cust, item);
		String taken = s.one("SELECT COALESCE(SUM(D.QTY), 0) FROM ORDERMST M JOIN ORDERDTL D ON D.IFSEQ = M.IFSEQ"
				+ " WHERE M.DATAKIND = 'S' AND M.APPROVED = 'Y' AND M.CUSTSEQ = ? AND M.ORDERDATE = ? AND D.ITEMSEQ = ?", cust, date, item);
		return Math.max(0, (allowance.isEmpty() ? 0 : Integer.parseInt(allowance)) - Integer.parseInt(taken));
	}

	/** de_string's lines (◈ between, a trailing ◈ allowed), which must be de_cnt many. */
	private static List<String[]> lines(MedipharmServer.Request req) throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : req.raw("de_string").split("◈")) {
			if (line.length() > 0) lines.add(line.split("●", -1));
		}
		if (lines.isEmpty()) throw new MedipharmServer.Refusal("전송할 품목이 없습니다.");
		if (!String.valueOf(lines.size()).equals(req.raw("de_cnt"))) throw new MedipharmServer.Refusal("전송 건수가 맞지 않습니다.");
		return lines;
	}

	/** Writes the master of a registration (a new one with its slip when ifSeq is empty) and returns its IFSEQ. */
	private static String store(MedipharmServer s, MedipharmServer.Request req, String ifSeq, String pk, String dataKind) throws Exception {
		String date = req.field("ms_string", 2), cust = req.field("ms_string", 5);
		if (s.one("SELECT CUSTSEQ FROM CUST WHERE CUSTSEQ = ?", cust).isEmpty()) throw new MedipharmServer.Refusal("거래처가 없습니다.");
		String time = LocalTime.now().toString().substring(0, 5);
		if (ifSeq.isEmpty()) {
			ifSeq = s.one("SELECT COALESCE(MAX(IFSEQ), 0) + 1 FROM ORDERMST");
			String slip = (dataKind.equals("S") ? "O" : "R") + date.replace("-", "") + String.format("%03d", Integer.parseInt(ifSeq));
			s.update("INSERT INTO ORDERMST VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')", ifSeq, pk, dataKind, date, time,
					req.field("ms_string", 3), req.field("ms_string", 4), cust, req.field("ms_string", 6), slip);
		} else {
			s.update("UPDATE ORDERMST SET ORDERDATE = ?, ORDERTIME = ?, EMPSEQ = ?, ORDERKIND = ?, CUSTSEQ = ?, ISVISIT = ? WHERE IFSEQ = ?",
					date, time, req.field("ms_string", 3), req.field("ms_string", 4), cust, req.field("ms_string", 6), ifSeq);
			s.update("DELETE FROM ORDERDTL WHERE IFSEQ = ?", ifSeq);
		}
		return ifSeq;
	}

	private static void insertLine(MedipharmServer s, String ifSeq, int lineNo, String[] l, String err) throws Exception {
		s.update("INSERT INTO ORDERDTL VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", ifSeq, lineNo, at(l, 1), Integer.parseInt(at(l, 2)),
				Integer.parseInt(at(l, 3)), at(l, 4), at(l, 5), at(l, 6), err);
	}

	private static String at(String[] fields, int i) {
		return i < fields.length ? fields[i] : "";
	}

	private static List<String[]> record(String... fields) {
		List<String[]> answer = new ArrayList<String[]>();
		answer.add(fields);
		return answer;
	}
}
