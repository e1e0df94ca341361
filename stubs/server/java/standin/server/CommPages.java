/*
 * Registers the login, program-update, base-data download and customer-edit pages, each built on
 * one query. Login answers the joined user row, or an ERR record when the id is unknown or the
 * password differs; CustInfoModify refuses when its update matches no customer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

/** Login, program update, base-data downloads and customer edits. */
class CommPages {
	static void register(final MedipharmServer s) {
		// up_string = id●password●appVersion; the last record is the user, or ERR●message.
		s.page("/Comm/CommLogin.jsp", req -> {
			List<String[]> user = s.query("SELECT E.EMPSEQ, E.EMPNAME, E.DEPTSEQ, D.DEPTNAME, U.TID, U.PASSWORD,"
					+ " U.LOGINID, U.JOBCODE, U.COMPANY, U.EMPHP, U.KSNETTID, U.KSNETPID"
					+ " FROM USERS U JOIN EMP E ON E.EMPSEQ = U.EMPSEQ JOIN DEPT D ON D.DEPTSEQ = E.DEPTSEQ"
					+ " WHERE U.LOGINID = ?", req.up(0));
			List<String[]> answer = new ArrayList<String[]>();
			if (user.isEmpty()) answer.add(new String[] { "ERR", "등록되지 않은 아이디입니다." });
			else if (!user.get(0)[5].equals(req.up(1))) answer.add(new String[] { "ERR", "비밀번호가 맞지 않습니다." });
			else answer.add(user.get(0));
			return answer;
		});
		// The newest program: version●path (the path is served by GET from data/files).
		s.page("/Comm/ProgramUpdate.jsp",
				req -> s.query("SELECT VERSION, PATH FROM PROGRAM ORDER BY CAST(VERSION AS DECIMAL(10,2)) DESC LIMIT 1"));
		s.page("/Comm/CommEmpDown.jsp", req -> s.query("SELECT EMPSEQ, EMPNAME, DEPTSEQ FROM EMP ORDER BY EMPSEQ"));
		s.page("/Comm/CommDeptDown.jsp", req -> s.query("SELECT DEPTSEQ, DEPTNAME FROM DEPT ORDER BY DEPTSEQ"));
		// Each record has its table's columns in the app's CREATE TABLE order (stored positionally).
		// up_string = EmpSeq●: that employee's customers.
		s.page("/Comm/CommCustDown.jsp", req -> s.query("SELECT CUSTSEQ, CUSTNAME, PHONENO, BIZNO, OWNER, CHANNELNAME, ZIPCODE, ADDR1, ADDR2,"
				+ " TRANSOPENDATE, TRANSCLOSEDATE, CREDITLMTAMT, ROUNDDAY, REMAMT, NOTRECEIPTBOOK, PHAMERCYPOINT, EMPSEQ, FAXNO,"
				+ " LASTSALESDATE, LASTRECEIPTDATE, EMAIL, MOBILEPHONENO, MEDICALNO FROM CUST WHERE EMPSEQ = ? ORDER BY CUSTSEQ", req.up(0)));
		// up_string = DeptSeq●: that department's items.
		s.page("/Comm/CommItemDown.jsp", req -> s.query("SELECT DEPTSEQ, ITEMSEQ, ITEMNAME, STDPRICE, ITEMKIND, ITEMSTATUS, ISVAT FROM ITEM"
				+ " WHERE DEPTSEQ = ? ORDER BY ITEMSEQ", req.up(0)));
		s.page("/Comm/CommCodeDown.jsp", req -> s.query("SELECT KIND, MINERSEQ, MINERNAME, MAJORSEQ, MAJORNAME, SUBKIND FROM CODE ORDER BY MAJORSEQ, MINERSEQ"));
		// ms_string = custSeq●medicalNo●email●mobile●empSeq
		s.page("/Cust/CustInfoModify.jsp", req -> {
			if (s.update("UPDATE CUST SET MEDICALNO = ?, EMAIL = ?, MOBILEPHONENO = ? WHERE CUSTSEQ = ?",
					req.field("ms_string", 1), req.field("ms_string", 2), req.field("ms_string", 3),
					req.field("ms_string", 0)) == 0)
				throw new MedipharmServer.Refusal("거래처가 없습니다.");
			List<String[]> answer = new ArrayList<String[]>();
			answer.add(new String[] { "OK", "저장되었습니다." });
			return answer;
		});
	}
}
