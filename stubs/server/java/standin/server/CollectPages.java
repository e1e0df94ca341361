package standin.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's pages of the collect screens: registration of collections (cash, bills, bank
 * deposits, card approvals and cancels) into COLLECTION and the tables of 30_collect.sql, and the
 * searches, computed from what those tables hold.
 */
class CollectPages {
	private static final String BILLS = "('8017004', '8017005')";

	static void register(final MedipharmServer s) {
		// ms_string = records, each ended by ◈, in one of three layouts (fields split by ●):
		// 20 fields PK●mode●EmpSeq●date●CustSeq●ColDiv●amount●billNo●issueDate●dueDate●issueMan●
		//    unpaidSlip●cardDiv●applNo●noticeSeq●noticeSerl●halbu●bankSeq●bankAcc●isVisit
		//    (CollectRecepitFragment; CollectBankReceipt names the bank deposit in noticeSeq/Serl);
		// 14 fields PK●EmpSeq●TID●CustSeq●applDate●cardNo●halbu●amount●applNo●Y/N●cardDiv●cardName●
		//    corpCode●corpData (CollectCardFragment; N with a negative amount is a cancel:
		//    CollectCardSearch, CollectCardCancel);
		// 15 fields the 14 and the collection kind (CollectNewCardFragment).
		// Answers status●PK per record (200 = that record refused); a record sent without a PK is
		// answered with its slip number. A PK registered before is answered as done again.
		s.page("/Collect/CollectRegistration.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			for (String record : req.raw("ms_string").split("◈")) {
				if (record.length() == 0) continue;
				String[] f = record.split("●", -1);
				String slip = f[0].length() > 0 ? s.one("SELECT SLIPNO FROM COLLECTKEY WHERE PK = ?", f[0]) : "";
				try {
					if (slip.length() == 0 && f.length == 20) slip = collection(s, f);
					else if (slip.length() == 0 && (f.length == 14 || f.length == 15)) slip = card(s, f);
				} catch (NumberFormatException e) {
					slip = "";
				}
				answer.add(new String[] { slip.length() > 0 ? "100" : "200",
						f[0].length() > 0 ? f[0] : slip.length() > 0 ? slip : "-" });
			}
			if (answer.isEmpty()) throw new MedipharmServer.Refusal("전송할 수금 내역이 없습니다.");
			return answer;
		});

		// up_string = from●to●EmpSeq: the employee's card approvals not cancelled, as CollectCardSearch
		// reads them (the expiry is not registered, so it is blank).
		s.page("/Collect/CollectCardSearch.jsp", req -> s.query("SELECT C.COLDATE, COALESCE(U.CUSTNAME, ''), C.AMT,"
				+ " COALESCE(NULLIF(A.HALBU, ''), '0'), A.CARDCORPNAME, A.CARDNO, '', A.APPLNO, C.SLIPNO, COALESCE(U.BIZNO, ''),"
				+ " A.APPLDATE, COALESCE(NULLIF(C.CUSTSEQ, ''), '-')"
				+ " FROM CARDAPPROVAL A JOIN COLLECTION C ON C.SLIPNO = A.SLIPNO LEFT JOIN CUST U ON U.CUSTSEQ = C.CUSTSEQ"
				+ " WHERE A.ISAPPROVAL = 'Y' AND A.CANCELSLIP IS NULL AND C.EMPSEQ = ? AND C.COLDATE BETWEEN ? AND ?"
				+ " ORDER BY C.COLDATE, C.SLIPNO", req.up(2), day(req.up(0)), day(req.up(1))));

		// up_string = from●to●kind●include●EmpSeq|●CustSeq (dates yyyyMMdd): the customer's
		// receivables ledger in 15 fields - the balance carried over, each sale line and
		// collection with the running balance, a 월계 row closing each month and a 합계 row. There
		// is one domestic ledger here: kind and the include flag change nothing.
		s.page("/Collect/ContactListSearch.jsp", req -> {
			String from = day(req.up(0)), to = day(req.up(1)), emp = req.up(4).split("\\|", -1)[0], cust = req.up(5);
			String name = s.one("SELECT CUSTNAME FROM CUST WHERE CUSTSEQ = ?", cust);
			if (name.length() == 0) throw new MedipharmServer.Refusal("거래처가 없습니다.");
			String empName = s.one("SELECT EMPNAME FROM EMP WHERE EMPSEQ = ?", emp);
			long balance = Long.parseLong(s.one("SELECT (SELECT COALESCE(SUM(CASE KIND WHEN 'R' THEN -(AMT + VAT) ELSE AMT + VAT END), 0)"
					+ " FROM SALE WHERE CUSTSEQ = ? AND (? = '' OR EMPSEQ = ?) AND SALEDATE < ?) - (SELECT COALESCE(SUM(AMT), 0)"
					+ " FROM COLLECTION WHERE CUSTSEQ = ? AND (? = '' OR EMPSEQ = ?) AND COLDATE < ?)",
					cust, emp, emp, from, cust, emp, emp, from));
			List<String[]> events = s.query("SELECT S.SALEDATE, 0, (SELECT MIN(ITEMNAME) FROM ITEM I WHERE I.ITEMSEQ = S.ITEMSEQ),"
					+ " CASE S.KIND WHEN 'R' THEN -1 ELSE 1 END * S.QTY, S.PRICE, CASE S.KIND WHEN 'R' THEN -1 ELSE 1 END * S.AMT,"
					+ " CASE S.KIND WHEN 'R' THEN -1 ELSE 1 END * S.VAT, '', '', 0"
					+ " FROM SALE S WHERE S.CUSTSEQ = ? AND (? = '' OR S.EMPSEQ = ?) AND S.SALEDATE BETWEEN ? AND ?"
					+ " UNION ALL SELECT C.COLDATE, 1, '', 0, 0, 0, 0, COALESCE(NULLIF(C.BILLNO, ''), C.SLIPNO), K.MINERNAME, C.AMT"
					+ " FROM COLLECTION C LEFT JOIN CODE K ON K.MAJORSEQ = '8017' AND K.MINERSEQ = C.COLDIV"
					+ " WHERE C.CUSTSEQ = ? AND (? = '' OR C.EMPSEQ = ?) AND C.COLDATE BETWEEN ? AND ? ORDER BY 1, 2",
					cust, emp, emp, from, to, cust, emp, emp, from, to);
			List<String[]> rows = new ArrayList<String[]>();
			String carried = String.valueOf(balance);
			rows.add(new String[] { empName, "전기(월)", carried, name, "", "", "", "", "", "", "", "", "", "", carried });
			long monthIssued = 0, monthCollected = 0, issued = 0, collected = 0;
			for (int i = 0; i < events.size(); i++) {
				String[] e = events.get(i);
				if (e[1].equals("0")) {
					long amt = Long.parseLong(e[5]) + Long.parseLong(e[6]);
					balance += amt;
					monthIssued += amt;
					issued += amt;
					rows.add(new String[] { empName, e[0], "", name, e[2], "", e[3], e[4], e[5], e[6], String.valueOf(amt), "", "", "",
							String.valueOf(balance) });
				} else {
					long amt = Long.parseLong(e[9]);
					balance -= amt;
					monthCollected += amt;
					collected += amt;
					rows.add(new String[] { empName, e[0], "", name, "", "", "", "", "", "", "", e[7], e[8], e[9], String.valueOf(balance) });
				}
				if (i == events.size() - 1 || !events.get(i + 1)[0].startsWith(e[0].substring(0, 7))) {
					rows.add(new String[] { empName, "월계", "", name, "", "", "", "", "", "", String.valueOf(monthIssued), "", "",
							String.valueOf(monthCollected), String.valueOf(balance) });
					monthIssued = monthCollected = 0;
				}
			}
			rows.add(new String[] { empName, "합계", carried, name, "", "", "", "", "", "", String.valueOf(issued), "", "",
					String.valueOf(collected), String.valueOf(balance) });
			return rows;
		});

		// up_string = from●to: the bank deposits of those days; a receipted one names its slip and
		// the department and employee who registered it.
		s.page("/Collect/ReceiptBankList.jsp", req -> s.query("SELECT B.NOTIFYDATE, B.BANKACCNO, B.REMARK, B.AMT, B.NOTIFYTIME,"
				+ " COALESCE(D.DEPTNAME, ''), COALESCE(E.EMPNAME, ''), COALESCE(B.RECEIPTNO, ''), B.NOTIFYSEQ, B.NOTIFYSERL,"
				+ " B.BANKSEQ, B.BANKACCSEQ FROM BANKDEPOSIT B LEFT JOIN COLLECTION C ON C.SLIPNO = B.RECEIPTNO"
				+ " LEFT JOIN EMP E ON E.EMPSEQ = C.EMPSEQ LEFT JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ"
				+ " WHERE B.NOTIFYDATE BETWEEN ? AND ? ORDER BY B.NOTIFYDATE, B.NOTIFYTIME", day(req.up(0)), day(req.up(1))));

		// up_string = from●to●deptName●empName●0: per customer, cash (cash and bank deposits), card,
		// bills (bills and cheques) and the total collected.
		s.page("/Collect/CollectTotalList.jsp", req -> s.query("SELECT COALESCE(U.CUSTNAME, ''),"
				+ " SUM(CASE WHEN C.COLDIV IN ('8017001', '8017003') THEN C.AMT ELSE 0 END),"
				+ " SUM(CASE WHEN C.COLDIV = '8017002' THEN C.AMT ELSE 0 END),"
				+ " SUM(CASE WHEN C.COLDIV IN " + BILLS + " THEN C.AMT ELSE 0 END), SUM(C.AMT)"
				+ " FROM COLLECTION C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ"
				+ " LEFT JOIN CUST U ON U.CUSTSEQ = C.CUSTSEQ WHERE C.COLDATE BETWEEN ? AND ? AND D.DEPTNAME = ? AND E.EMPNAME = ?"
				+ " GROUP BY C.CUSTSEQ, U.CUSTNAME ORDER BY U.CUSTNAME", day(req.up(0)), day(req.up(1)), req.up(2), req.up(3)));

		// up_string = date●DeptSeq●EmpSeq●CustSeq (an empty one takes all): bills and cheques taken
		// by that date whose due date is still to come.
		s.page("/Collect/MidoBillStatus.jsp", req -> s.query("SELECT COALESCE(U.CUSTNAME, ''), C.COLDATE, C.ISSUEDATE, C.DUEDATE,"
				+ " C.ISSUEMAN, C.AMT, COALESCE(NULLIF(C.BILLNO, ''), C.SLIPNO) FROM COLLECTION C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ"
				+ " LEFT JOIN CUST U ON U.CUSTSEQ = C.CUSTSEQ WHERE C.COLDIV IN " + BILLS + " AND C.COLDATE <= ? AND C.DUEDATE > ?"
				+ " AND (? = '' OR E.DEPTSEQ = ?) AND (? = '' OR C.EMPSEQ = ?) AND (? = '' OR C.CUSTSEQ = ?)"
				+ " ORDER BY C.DUEDATE, C.SLIPNO", day(req.up(0)), day(req.up(0)), req.up(1), req.up(1), req.up(2), req.up(2),
				req.up(3), req.up(3)));

		// up_string = from●to●deptName●empName●●0●kindFlag●ColDiv: the collections, each with its
		// slip and line ("1": a slip holds one collection here).
		s.page("/Collect/CustCollectStatusMst.jsp", req -> s.query("SELECT C.COLDATE, COALESCE(K.ERPNAME, C.COLDIV),"
				+ " COALESCE(U.CUSTNAME, ''), C.AMT, C.SLIPNO, '1' FROM COLLECTION C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ"
				+ " JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ LEFT JOIN CUST U ON U.CUSTSEQ = C.CUSTSEQ"
				+ " LEFT JOIN COLKIND K ON K.COLDIV = C.COLDIV WHERE C.COLDATE BETWEEN ? AND ? AND D.DEPTNAME = ?"
				+ " AND E.EMPNAME = ? AND (? <> '1' OR C.COLDIV = ?) ORDER BY C.COLDATE, C.SLIPNO",
				day(req.up(0)), day(req.up(1)), req.up(2), req.up(3), req.up(6), req.up(7)));

		// up_string = slip●line: the collection in the 13 fields CustCollectStatusDtl shows.
		s.page("/Collect/CustCollectStatusDtl.jsp", req -> {
			List<String[]> rows = s.query("SELECT C.COLDATE, COALESCE(K.ERPNAME, C.COLDIV), C.SLIPNO, COALESCE(U.CUSTNAME, ''),"
					+ " C.AMT, C.BILLNO, C.ISSUEDATE, C.DUEDATE, COALESCE(B.MINERNAME, ''), C.ISSUEMAN, COALESCE(A.CARDCORPNAME, ''),"
					+ " COALESCE(A.APPLNO, ''), COALESCE(NULLIF(A.HALBU, ''), '0') FROM COLLECTION C"
					+ " LEFT JOIN CUST U ON U.CUSTSEQ = C.CUSTSEQ LEFT JOIN COLKIND K ON K.COLDIV = C.COLDIV"
					+ " LEFT JOIN CODE B ON B.MAJORSEQ = 'Bank' AND B.MINERSEQ = C.BANKSEQ"
					+ " LEFT JOIN CARDAPPROVAL A ON A.SLIPNO = C.SLIPNO WHERE C.SLIPNO = ?", req.up(0));
			if (rows.isEmpty()) throw new MedipharmServer.Refusal("수금 내역이 없습니다.");
			return rows;
		});
	}

	/** A 20-field record; its slip, or "" when refused. */
	private static String collection(MedipharmServer s, String[] f) throws SQLException {
		int amt = Integer.parseInt(f[6].replace(",", ""));
		// A card row of the collection list carries the customer's business number where the kind
		// goes (the card screen stores it there); its approval number tells it is a card.
		if (!f[5].startsWith("8017") && f[13].length() > 0) f[5] = "8017002";
		if (amt == 0 || s.one("SELECT EMPSEQ FROM EMP WHERE EMPSEQ = ?", f[2]).length() == 0
				|| s.one("SELECT CUSTSEQ FROM CUST WHERE CUSTSEQ = ?", f[4]).length() == 0
				|| s.one("SELECT MINERSEQ FROM CODE WHERE MAJORSEQ = '8017' AND MINERSEQ = ?", f[5]).length() == 0)
			return "";
		// A bank deposit can be receipted once.
		boolean deposit = f[14].length() > 0;
		if (deposit && s.query("SELECT AMT FROM BANKDEPOSIT WHERE NOTIFYSEQ = ? AND NOTIFYSERL = ? AND COALESCE(RECEIPTNO, '') = ''",
				f[14], f[15]).isEmpty())
			return "";
		boolean card = f[5].equals("8017002");
		String date = day(f[3]);
		String slip = newSlip(s, date);
		s.update("INSERT INTO COLLECTION VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", slip, date, f[2], f[4], f[5], amt,
				card ? "" : f[7], f[8], f[9], f[10], f[17]);
		if (card && f[13].length() > 0)
			s.update("INSERT INTO CARDAPPROVAL VALUES (?, '', ?, ?, ?, ?, 'Y', ?, '', '', '', '', NULL)", slip,
					date.replace("-", ""), f[7], f[16], f[13], f[12]);
		if (deposit)
			s.update("UPDATE BANKDEPOSIT SET RECEIPTNO = ? WHERE NOTIFYSEQ = ? AND NOTIFYSERL = ?", slip, f[14], f[15]);
		return key(s, f[0], slip);
	}

	/**
	 * A 14- or 15-field card record; its slip, or "" when refused. An approval (Y) needs its approval
	 * number and a positive amount; a cancel (N) has the negative amount of an approval of that card
	 * not cancelled yet (the one with its approval number first), and is booked on its customer.
	 */
	private static String card(MedipharmServer s, String[] f) throws SQLException {
		int amt = Integer.parseInt(f[7].replace(",", ""));
		boolean approval = f[9].equals("Y");
		if (amt == 0 || approval != amt > 0 || f[8].trim().length() == 0 || f[2].length() == 0
				|| s.one("SELECT EMPSEQ FROM EMP WHERE EMPSEQ = ?", f[1]).length() == 0)
			return "";
		String cust = f[3];
		String original = null;
		if (approval) {
			if (cust.length() > 0 && s.one("SELECT CUSTSEQ FROM CUST WHERE CUSTSEQ = ?", cust).length() == 0) return "";
		} else {
			List<String[]> approved = s.query("SELECT A.SLIPNO, C.CUSTSEQ FROM CARDAPPROVAL A JOIN COLLECTION C ON C.SLIPNO = A.SLIPNO"
					+ " WHERE A.ISAPPROVAL = 'Y' AND A.CANCELSLIP IS NULL AND A.CARDNO = ? AND C.AMT = ?"
					+ " ORDER BY CASE WHEN A.APPLNO = ? THEN 0 ELSE 1 END, A.SLIPNO", f[5], -amt, f[8].trim());
			if (approved.isEmpty()) return "";
			original = approved.get(0)[0];
			cust = approved.get(0)[1];
		}
		String date = day(f[4]);
		String slip = newSlip(s, date);
		s.update("INSERT INTO COLLECTION VALUES (?, ?, ?, ?, '8017002', ?, '', '', '', '', '')", slip, date, f[1], cust, amt);
		s.update("INSERT INTO CARDAPPROVAL VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)", slip, f[2], f[4], f[5], f[6],
				f[8].trim(), f[9], f[10], f[11], f[12], f[13], f.length == 15 ? f[14] : "");
		if (original != null) s.update("UPDATE CARDAPPROVAL SET CANCELSLIP = ? WHERE SLIPNO = ?", slip, original);
		return key(s, f[0], slip);
	}

	private static String key(MedipharmServer s, String pk, String slip) throws SQLException {
		if (pk.length() > 0) s.update("INSERT INTO COLLECTKEY VALUES (?, ?)", pk, slip);
		return slip;
	}

	/** The next slip number, C + yyyyMMdd + the running number of COLLECTION rows (as seeded). */
	private static String newSlip(MedipharmServer s, String date) throws SQLException {
		int n = Integer.parseInt(s.one("SELECT COUNT(*) FROM COLLECTION")) + 1;
		return String.format("C%s%03d", date.replace("-", ""), n % 1000);
	}

	/**
	 * A date as the screens send it (yyyy-MM-dd, yyyyMMdd, or an approval date yyMMdd with or
	 * without its time) as yyyy-MM-dd; NumberFormatException when it is none.
	 */
	static String day(String d) {
		String n = d.replaceAll("[^0-9]", "");
		if (!d.contains("-") && (n.length() == 6 || n.length() == 10 || n.length() == 12)) n = "20" + n;
		if (n.length() < 8) throw new NumberFormatException("no date: " + d);
		return n.substring(0, 4) + "-" + n.substring(4, 6) + "-" + n.substring(6, 8);
	}
}
