package standin.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The stand-in's pages of the schedule screens: visit plans, the GPS position of a visit, results. */
class SchedulePages {
	private static final String OK = "저장되었습니다.";

	static void register(final MedipharmServer s) {
		// ms_string = plans separated by ◈, each date●emp●cust●custName●time●salePlan●moneyPlan●purCodes(/)●memo.
		// Each plan gets the next SEQNO of its employee's day; a plan without a customer code is a new customer ("0").
		s.page("/Schedule/VisitPlanRegistration.jsp", req -> {
			for (String plan : req.raw("ms_string").split("◈")) {
				if (plan.length() == 0) continue;
				String[] f = plan.split("●", -1);
				s.update("INSERT INTO VISITPLAN(PLANDATE, EMPSEQ, SEQNO, CUSTSEQ, CUSTNAME, TIME, PLANSAL, PLANCOL, PURCODE, MEMO)"
						+ " SELECT ?, ?, COALESCE(MAX(SEQNO), 0) + 1, ?, ?, ?, ?, ?, ?, ? FROM VISITPLAN WHERE PLANDATE = ? AND EMPSEQ = ?",
						f[0], f[1], f[2].length() == 0 ? "0" : f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]),
						f[7], f[8], f[0], f[1]);
			}
			return one("OK", OK);
		});
		// up_string = date●emp●: that day's plans, 13 fields each; ISGPS once a position was sent, ISRESULT once a
		// result was, ISCOORDINATE when any visit of the customer has a position.
		s.page("/Schedule/VisitPlanSearch.jsp", req -> s.query("SELECT V.PLANDATE, V.EMPSEQ, V.SEQNO, V.CUSTSEQ, V.CUSTNAME, V.TIME,"
				+ " V.PLANSAL, V.PLANCOL, V.PURCODE, V.MEMO,"
				+ " CASE WHEN COALESCE(V.LAT, '') = '' THEN 'N' ELSE 'Y' END, CASE WHEN COALESCE(V.RTIME, '') = '' THEN 'N' ELSE 'Y' END,"
				+ " CASE WHEN EXISTS(SELECT 1 FROM VISITPLAN P WHERE P.CUSTSEQ = V.CUSTSEQ AND COALESCE(P.LAT, '') <> '') THEN 'Y' ELSE 'N' END"
				+ " FROM VISITPLAN V WHERE V.PLANDATE = ? AND V.EMPSEQ = ? ORDER BY V.TIME, V.SEQNO", req.up(0), req.up(1)));
		// ms_string = cust●emp●latitude●longitude●planDate●seqNo
		s.page("/Schedule/GPSUpload.jsp", req -> {
			if (s.update("UPDATE VISITPLAN SET LAT = ?, LON = ? WHERE PLANDATE = ? AND EMPSEQ = ? AND SEQNO = ?",
					req.field("ms_string", 2), req.field("ms_string", 3), req.field("ms_string", 4),
					req.field("ms_string", 1), req.field("ms_string", 5)) == 0)
				throw new MedipharmServer.Refusal("방문 계획이 없습니다.");
			return one("OK", OK);
		});
		// ms_string = date●emp●cust●custName●purCodes(;)●memo●seqNo; the result is stamped with the time it arrives.
		s.page("/Schedule/VisitResultRegistration.jsp", req -> {
			if (s.update("UPDATE VISITPLAN SET RESULTPUR = ?, RTIME = ? WHERE PLANDATE = ? AND EMPSEQ = ? AND SEQNO = ?",
					req.field("ms_string", 4), new SimpleDateFormat("HH:mm").format(new Date()), req.field("ms_string", 0),
					req.field("ms_string", 1), req.field("ms_string", 6)) == 0)
				throw new MedipharmServer.Refusal("방문 계획이 없습니다.");
			return one("OK", OK);
		});
		// up_string = date●deptName●empName: each plan of that employee's day against its result,
		// customer●address●time●visit time●purposes●purposes done●employee.
		s.page("/Schedule/VisitPlanResult.jsp", req -> {
			List<String[]> answer = new ArrayList<String[]>();
			for (String[] p : s.query("SELECT V.CUSTNAME, COALESCE(C.ADDR1, ''), V.TIME, COALESCE(V.RTIME, ''), V.PURCODE,"
					+ " COALESCE(V.RESULTPUR, ''), E.EMPNAME FROM VISITPLAN V JOIN EMP E ON E.EMPSEQ = V.EMPSEQ"
					+ " JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ LEFT JOIN CUST C ON C.CUSTSEQ = V.CUSTSEQ"
					+ " WHERE V.PLANDATE = ? AND D.DEPTNAME = ? AND E.EMPNAME = ? ORDER BY V.TIME, V.SEQNO", req.up(0), req.up(1), req.up(2))) {
				p[4] = purposes(s, p[4].split("/"));
				p[5] = purposes(s, p[5].split(";"));
				answer.add(p);
			}
			return answer;
		});
	}

	/** The visit purposes' names, joined with "/". */
	private static String purposes(MedipharmServer s, String[] codes) throws Exception {
		StringBuilder names = new StringBuilder();
		for (String code : codes) {
			String name = s.one("SELECT MINERNAME FROM CODE WHERE MAJORSEQ = '1000452' AND MINERSEQ = ?", code);
			if (name.length() == 0) continue;
			if (names.length() > 0) names.append('/');
			names.append(name);
		}
		return names.toString();
	}

	private static List<String[]> one(String... fields) {
		List<String[]> answer = new ArrayList<String[]>();
		answer.add(fields);
		return answer;
	}
}
