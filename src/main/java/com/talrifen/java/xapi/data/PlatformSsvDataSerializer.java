package com.talrifen.java.xapi.data;

import com.talrifen.java.xapi.tx.PlatformException;

import java.io.Writer;

/**
 * Writes one DataSet as PlatformSsv text for DataSet.saveSsv, through the tx PlatformSsv writer
 * with a PlatformData that holds only this DataSet: the "SSV" header, the dataset in the
 * PlatformSsv record layout and the tail, with no variables.
 */
class PlatformSsvDataSerializer {

	public void writeData(Writer writer, DataSet dataSet) throws PlatformException {
		PlatformData data = new PlatformData();
		data.addDataSet(dataSet);
		new com.talrifen.java.xapi.tx.impl.PlatformSsvDataSerializer().writeData(writer, data, null, null);
	}
}
