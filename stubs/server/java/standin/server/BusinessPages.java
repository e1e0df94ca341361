/*
 * Registers the business report pages, each computing its rows by SQL over sales, collections,
 * customers, employees, departments and items. Each handler reads its parameters by position from
 * up_string through req.up, runs one or more queries through s.query or s.one, and formats money
 * fields with money; moneyAt does this for one column of every row. Dates are yyyy-MM-dd strings:
 * monthStart keeps the year and month and sets the day to 01, and previousDay steps back one
 * calendar day, so the balance before the month is BALANCE taken up to the last day of the prior
 * month. The per-employee pages run separate queries for each employee, for each period and for
 * each kind.
 */
package standin.server;

import static standin.server.MedipharmServer.money;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's pages of the business screens, computed from SALE, COLLECTION, CUST, EMP, DEPT
 * and ITEM. Money of a slip is AMT + VAT (sales count S, returns R subtract); item lines show the
 * supply amount AMT. An empty department, employee, customer or item field means "all".
 */
class BusinessPages {
	/** Employees of a department and employee given by name. */
	private static final String EMP_BY_NAME = "SELECT E.EMPSEQ, E.EMPNAME FROM EMP E JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ"
			+ " WHERE (? = '' OR D.DEPTNAME = ?) AND (? = '' OR E.EMPNAME = ?) ORDER BY E.EMPSEQ";
	private static final String SALES = "SELECT COUNT(DISTINCT CUSTSEQ), COALESCE(SUM(AMT + VAT), 0) FROM SALE"
			+ " WHERE EMPSEQ = ? AND KIND = ? AND SALEDATE BETWEEN ? AND ?";
	private static final String COLLECTS = "SELECT COUNT(DISTINCT CUSTSEQ), COALESCE(SUM(AMT), 0) FROM COLLECTION"
			+ " WHERE EMPSEQ = ? AND COLDATE BETWEEN ? AND ?";
	/** A customer's balance of sales less returns and collections over a date range (optionally one employee's). */
	private static final String BALANCE = "SELECT COALESCE((SELECT SUM(CASE KIND WHEN 'S' THEN AMT + VAT ELSE -(AMT + VAT) END) FROM SALE"
			+ " WHERE CUSTSEQ = ?1 AND (?2 = '' OR EMPSEQ = ?2) AND SALEDATE BETWEEN ?3 AND ?4), 0)"
			+ " - COALESCE((SELECT SUM(AMT) FROM COLLECTION WHERE CUSTSEQ = ?1 AND (?2 = '' OR EMPSEQ = ?2)"
			+ " AND COLDATE BETWEEN ?3 AND ?4), 0)";

	/** Sale lines with their employee and item: SELECT of the given key columns, quantity and supply amount. */
	private static final String LAST_INPUT = "SELECT %s, SUM(S.QTY), SUM(S.AMT) FROM SALE S JOIN EMP E ON E.EMPSEQ = S.EMPSEQ"
			+ " JOIN ITEM I ON I.DEPTSEQ = E.DEPTSEQ AND I.ITEMSEQ = S.ITEMSEQ";

	static void register(final MedipharmServer s) {
		// up_string = from●to●dept name●emp name●0; per employee: sale customers●sale amount●return
		// customers●return amount●net customers●net amount●collect customers●collect amount●employee.
		s.page("/Business/BusinessStatus.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			for (String[] emp : s.query(EMP_BY_NAME, req.up(2), req.up(2), req.up(3), req.up(3))) {
				String[] sale = s.query(SALES, emp[0], "S", req.up(0), req.up(1)).get(0);
				String[] ret = s.query(SALES, emp[0], "R", req.up(0), req.up(1)).get(0);
				String net = s.one("SELECT COUNT(DISTINCT CUSTSEQ) FROM SALE WHERE EMPSEQ = ? AND SALEDATE BETWEEN ? AND ?",
						emp[0], req.up(0), req.up(1));
				String[] col = s.query(COLLECTS, emp[0], req.up(0), req.up(1)).get(0);
				answer.add(new String[] { sale[0], money(sale[1]), ret[0], money(ret[1]), net,
						money(Long.parseLong(sale[1]) - Long.parseLong(ret[1])), col[0], money(col[1]), emp[1] });
			}
			return answer;
		});
		// up_string = date●dept name●emp name●0; per employee: employee●sale day●sale month to date●
		// return day●return month to date●collect day●collect month to date.
		s.page("/Business/SaleCollectReturnStatus.jsp", req -> {
			String day = req.up(0), first = monthStart(day);
			List<String[]> answer = new ArrayList<String[]>();
			for (String[] emp : s.query(EMP_BY_NAME, req.up(1), req.up(1), req.up(2), req.up(2))) {
				answer.add(new String[] { emp[1],
						money(s.query(SALES, emp[0], "S", day, day).get(0)[1]), money(s.query(SALES, emp[0], "S", first, day).get(0)[1]),
						money(s.query(SALES, emp[0], "R", day, day).get(0)[1]), money(s.query(SALES, emp[0], "R", first, day).get(0)[1]),
						money(s.query(COLLECTS, emp[0], day, day).get(0)[1]), money(s.query(COLLECTS, emp[0], first, day).get(0)[1]) });
			}
			return answer;
		});
		// up_string = date●dept seq●emp seq●cust seq; one record: balance before the month●month net
		// sales (supply)●its VAT●day sales●day returns●month collections●day collections●balance now.
		// A customer whose trade opened in the month has no balance before it, so both balances are
		// empty.
		s.page("/Business/CreditSaleStatus.jsp", req -> {
			String day = req.up(0), first = monthStart(day), cust = req.up(3), emp = req.up(2);
			long pre = Long.parseLong(s.one(BALANCE, cust, emp, "", previousDay(first)));
			boolean opened = s.one("SELECT TRANSOPENDATE FROM CUST WHERE CUSTSEQ = ?", cust).compareTo(first) >= 0;
			String[] month = s.query("SELECT COALESCE(SUM(CASE KIND WHEN 'S' THEN AMT ELSE -AMT END), 0),"
					+ " COALESCE(SUM(CASE KIND WHEN 'S' THEN VAT ELSE -VAT END), 0) FROM SALE"
					+ " WHERE CUSTSEQ = ?1 AND (?2 = '' OR EMPSEQ = ?2) AND SALEDATE BETWEEN ?3 AND ?4", cust, emp, first, day).get(0);
			String daySales = "SELECT COALESCE(SUM(AMT + VAT), 0) FROM SALE WHERE CUSTSEQ = ?1 AND (?2 = '' OR EMPSEQ = ?2)"
					+ " AND KIND = ?3 AND SALEDATE = ?4";
			String collects = "SELECT COALESCE(SUM(AMT), 0) FROM COLLECTION WHERE CUSTSEQ = ?1 AND (?2 = '' OR EMPSEQ = ?2)"
					+ " AND COLDATE BETWEEN ?3 AND ?4";
			String monthCollect = s.one(collects, cust, emp, first, day);
			List<String[]> answer = new ArrayList<String[]>();
			answer.add(new String[] { opened ? "" : money(pre), money(month[0]), money(month[1]), money(s.one(daySales, cust, emp, "S", day)),
					money(s.one(daySales, cust, emp, "R", day)), money(monthCollect), money(s.one(collects, cust, emp, day, day)),
					opened ? "" : money(pre + Long.parseLong(month[0]) + Long.parseLong(month[1]) - Long.parseLong(monthCollect)) });
			return answer;
		});
		// up_string = from●to●cust seq●item seq; per item the customer got in the range, its last
		// delivery: date●item name●quantity●amount of that day.
		s.page("/Business/ItemLastInputStatus.jsp", req -> moneyAt(3, s.query(String.format(LAST_INPUT, "S.SALEDATE, I.ITEMNAME") + " WHERE S.KIND = 'S'"
				+ " AND S.SALEDATE = (SELECT MAX(L.SALEDATE) FROM SALE L WHERE L.KIND = 'S' AND L.CUSTSEQ = S.CUSTSEQ"
				+ " AND L.ITEMSEQ = S.ITEMSEQ AND L.SALEDATE BETWEEN ?1 AND ?2)"
				+ " AND S.CUSTSEQ = ?3 AND (?4 = '' OR S.ITEMSEQ = ?4)"
				+ " GROUP BY S.SALEDATE, S.ITEMSEQ, I.ITEMNAME ORDER BY S.SALEDATE DESC, I.ITEMNAME",
				req.up(0), req.up(1), req.up(2), req.up(3))));
		// up_string = from●to●dept seq●emp seq●cust seq●item seq●0; per customer who got the item in
		// the range, its last delivery: date●customer name●quantity●amount of that day.
		s.page("/Business/ItemLastCustStatus.jsp", req -> moneyAt(3, s.query(String.format(LAST_INPUT, "S.SALEDATE, C.CUSTNAME") + " JOIN CUST C ON C.CUSTSEQ = S.CUSTSEQ"
				+ " WHERE S.KIND = 'S' AND S.SALEDATE = (SELECT MAX(L.SALEDATE) FROM SALE L WHERE L.KIND = 'S'"
				+ " AND L.CUSTSEQ = S.CUSTSEQ AND L.ITEMSEQ = S.ITEMSEQ AND L.SALEDATE BETWEEN ?1 AND ?2)"
				+ " AND (?3 = '' OR E.DEPTSEQ = ?3) AND (?4 = '' OR S.EMPSEQ = ?4) AND (?5 = '' OR S.CUSTSEQ = ?5) AND S.ITEMSEQ = ?6"
				+ " GROUP BY S.SALEDATE, S.CUSTSEQ, C.CUSTNAME ORDER BY S.SALEDATE DESC, C.CUSTNAME",
				req.up(0), req.up(1), req.up(2), req.up(3), req.up(4), req.up(5))));
		// up_string = date●dept seq●emp seq●cust seq; per customer: name●last sale●last collection●
		// turnover days (CUST.ROUNDDAY)●balance before the month●month net sales●cash●bank and
		// bills●discount●other collections (card) of the month. The history holds no discounts.
		s.page("/Business/LastSaleCollectStatus.jsp", req -> {
			String day = req.up(0), first = monthStart(day);
			List<String[]> answer = new ArrayList<String[]>();
			for (String[] c : s.query("SELECT C.CUSTSEQ, C.CUSTNAME, C.ROUNDDAY FROM CUST C JOIN EMP E ON E.EMPSEQ = C.EMPSEQ"
					+ " WHERE (?1 = '' OR E.DEPTSEQ = ?1) AND (?2 = '' OR C.EMPSEQ = ?2) AND (?3 = '' OR C.CUSTSEQ = ?3)"
					+ " ORDER BY C.CUSTNAME", req.up(1), req.up(2), req.up(3))) {
				String[] col = s.query("SELECT COALESCE(SUM(CASE WHEN COLDIV = '8017001' THEN AMT END), 0),"
						+ " COALESCE(SUM(CASE WHEN COLDIV IN ('8017003', '8017004', '8017005') THEN AMT END), 0),"
						+ " COALESCE(SUM(CASE WHEN COLDIV NOT IN ('8017001', '8017003', '8017004', '8017005') THEN AMT END), 0)"
						+ " FROM COLLECTION WHERE CUSTSEQ = ? AND COLDATE BETWEEN ? AND ?", c[0], first, day).get(0);
				answer.add(new String[] { c[1],
						s.one("SELECT MAX(SALEDATE) FROM SALE WHERE CUSTSEQ = ? AND KIND = 'S' AND SALEDATE <= ?", c[0], day),
						s.one("SELECT MAX(COLDATE) FROM COLLECTION WHERE CUSTSEQ = ? AND COLDATE <= ?", c[0], day), c[2],
						money(s.one(BALANCE, c[0], "", "", previousDay(first))),
						money(s.one("SELECT COALESCE(SUM(CASE KIND WHEN 'S' THEN AMT + VAT ELSE -(AMT + VAT) END), 0) FROM SALE"
								+ " WHERE CUSTSEQ = ? AND SALEDATE BETWEEN ? AND ?", c[0], first, day)),
						money(col[0]), money(col[1]), "0", money(col[2]) });
			}
			return answer;
		});
		// up_string = from●to●dept name●emp name●cust name●0; per day and customer: date●customer
		// name●net sales●customer seq.
		s.page("/Business/PeriodSalesStatusMst.jsp", req -> moneyAt(2, s.query("SELECT S.SALEDATE, C.CUSTNAME,"
				+ " SUM(CASE S.KIND WHEN 'S' THEN S.AMT + S.VAT ELSE -(S.AMT + S.VAT) END), S.CUSTSEQ"
				+ " FROM SALE S JOIN CUST C ON C.CUSTSEQ = S.CUSTSEQ JOIN EMP E ON E.EMPSEQ = S.EMPSEQ JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ"
				+ " WHERE S.SALEDATE BETWEEN ?1 AND ?2 AND (?3 = '' OR D.DEPTNAME = ?3) AND (?4 = '' OR E.EMPNAME = ?4)"
				+ " AND (?5 = '' OR C.CUSTNAME = ?5) GROUP BY S.SALEDATE, S.CUSTSEQ, C.CUSTNAME ORDER BY S.SALEDATE, C.CUSTNAME",
				req.up(0), req.up(1), req.up(2), req.up(3), req.up(4))));
	}

	private static String monthStart(String day) {
		return day.substring(0, 8) + "01";
	}

	private static String previousDay(String day) {
		return java.time.LocalDate.parse(day).minusDays(1).toString();
	}

	/** The records with field index formatted as money. */
	private static List<String[]> moneyAt(int index, List<String[]> records) {
		for (String[] r : records) r[index] = money(r[index]);
		return records;
	}
}
