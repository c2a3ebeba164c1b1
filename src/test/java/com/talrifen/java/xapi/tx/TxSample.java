package com.talrifen.java.xapi.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.talrifen.java.xapi.data.DataSet;
import com.talrifen.java.xapi.data.PlatformData;
import com.talrifen.java.xapi.data.VariableList;
import com.talrifen.java.xapi.license.InvalidLicenseException;

import java.io.ByteArrayOutputStream;

/**
 * The data the transaction tests send, the check that it came back whole, and the check that a
 * call was refused for want of a license.
 */
final class TxSample {

	static final String NAME = "가나 <&>";

	private TxSample() {
	}

	/** Two variables and a DataSet "ds" with an int and a string column and two rows. */
	static PlatformData sample() {
		PlatformData data = new PlatformData();
		data.getVariableList().add("name", NAME);
		data.getVariableList().add("count", 3);
		DataSet ds = new DataSet("ds");
		ds.addColumn("id", 3);
		ds.addColumn("label", 2);
		for (int i = 0; i < 2; i++) {
			int row = ds.newRow();
			ds.set(row, "id", i + 1);
			ds.set(row, "label", i == 0 ? "a" : "나");
		}
		data.addDataSet(ds);
		return data;
	}

	static void assertSample(PlatformData data) {
		VariableList variables = data.getVariableList();
		assertEquals(NAME, variables.getString("name"));
		assertEquals(3, variables.getInt("count"));
		assertEquals(1, data.getDataSetList().size());
		DataSet ds = data.getDataSetList().get(0);
		assertEquals("ds", ds.getName());
		assertEquals(2, ds.getRowCount());
		assertEquals(1, ds.getInt(0, "id"));
		assertEquals("a", ds.getString(0, "label"));
		assertEquals(2, ds.getInt(1, "id"));
		assertEquals("나", ds.getString(1, "label"));
	}

	/** The bytes a PlatformResponse writes, behind the license check through its own switch. */
	static byte[] write(String contentType, String protocolType) throws PlatformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlatformResponse response = new PlatformResponse(out, contentType);
		response.setCheckLicense(false);
		if (protocolType != null) {
			response.addProtocolType(protocolType);
		}
		response.setData(sample());
		response.sendData();
		return out.toByteArray();
	}

	static void assertNoLicense(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InvalidLicenseException) {
				return;
			}
		}
		fail("not refused for the license: " + e);
	}
}
