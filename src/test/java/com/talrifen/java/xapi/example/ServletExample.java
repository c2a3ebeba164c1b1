package com.talrifen.java.xapi.example;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.tx.HttpPlatformResponse;
import com.talrifen.java.xapi.tx.PlatformException;
import com.talrifen.java.xapi.tx.PlatformHttpClient;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The library's main job end to end on one machine: a servlet on 127.0.0.1 answers with
 * HttpPlatformResponse(httpRes, httpReq), in PlatformBinary compressed with PlatformZlib, and
 * PlatformHttpClient reads the data back and prints it. The call is local, so the response skips
 * the license check by its own rule and no license file is needed.
 */
public class ServletExample {

	/** Sends one variable and one DataSet. */
	public static class DataServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
			PlatformData data = new PlatformData();
			data.getVariableList().add("greeting", "hello from the servlet");
			DataSet ds = new DataSet("cities");
			ds.addColumn("name", 2);
			ds.addColumn("population", 3);
			String[] names = { "Seoul", "Busan" };
			int[] populations = { 9411000, 3349000 };
			for (int i = 0; i < names.length; i++) {
				int row = ds.newRow();
				ds.set(row, "name", names[i]);
				ds.set(row, "population", populations[i]);
			}
			data.addDataSet(ds);

			HttpPlatformResponse response = new HttpPlatformResponse(res, req);
			response.setContentType("PlatformBinary");
			response.addProtocolType("PlatformZlib");
			response.setData(data);
			try {
				response.sendData();
			} catch (PlatformException e) {
				throw new ServletException(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new DataServlet()), "/data");
		server.setHandler(context.get());
		server.start();
		try {
			PlatformHttpClient client = new PlatformHttpClient("http://127.0.0.1:" + connector.getLocalPort() + "/data", "PlatformBinary");
			client.addProtocolType("PlatformZlib");
			PlatformData data = client.receiveData();

			System.out.println("greeting = " + data.getVariableList().getString("greeting"));
			DataSet ds = data.getDataSetList().get(0);
			System.out.println("dataset " + ds.getName() + ", " + ds.getRowCount() + " rows:");
			for (int row = 0; row < ds.getRowCount(); row++) {
				System.out.println("  " + ds.getString(row, "name") + " " + ds.getInt(row, "population"));
			}
		} finally {
			server.stop();
		}
	}
}
