/*
 * Runs one full round trip under Robolectric. It starts an AhoServer with a key, builds a one-row
 * "order" table and sends it through AhoHttp with compression and encryption on. It then prints
 * the success flag, message, session and returned order row, and stops the server. The key given
 * to the server and to the parameter is the same, and both URLs come from the base address that
 * start returns.
 */
package com.ixsaro;

import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.network.AhoHttp;
import com.ixsaro.network.AhoHttpParameter;
import com.ixsaro.util.AhoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.aho.AhoServer;

/** The README's library example: a DataSet sent through AhoHttp (gzip and AES) to AhoServer, its answer printed. */
@RunWith(RobolectricTestRunner.class)
public class AhoExample {
	@Test
	public void run() throws Exception {
		AhoServer server = new AhoServer("demo-key");
		String base = server.start(0, false);

		DataTable order = new DataTable("order");
		order.Columns.Add(new String[] { "item", "qty" });
		order.Rows.Add(new String[] { "감기약", "3" });
		DataSet request = new DataSet();
		request.Add(order);

		AhoHttpParameter parameter = new AhoHttpParameter();
		parameter.setContext(RuntimeEnvironment.getApplication());
		parameter.setApiKey("demo-key");
		parameter.setRequestAuthURL(base + "/auth");
		parameter.setRequestURL(base + "/service");
		parameter.setSite("S1");
		parameter.setBizID("B1");
		parameter.setUserID("kim");
		parameter.setCompress(true);
		parameter.setEncrypt(true);
		parameter.setRequestDataSet(request);

		// request carries out the whole exchange using the auth and service URLs set above. The
		// answer's "order" table is then read at row 0.
		DataSet answer = new AhoHttp().request(parameter);
		System.out.println("success " + AhoUtil.isResponseSuccess(answer) + ", message " + AhoUtil.getResponseMessage(answer)
				+ ", session " + AhoUtil.getSession(answer));
		System.out.println("order: " + answer.getTable("order").Rows.getRow(0).toMap());
		server.stop();
	}
}
