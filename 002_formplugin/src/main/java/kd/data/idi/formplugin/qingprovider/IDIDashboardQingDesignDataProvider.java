/*
 * Implements the Qing data provider interface with both methods returning null, supplying neither
 * metadata nor data.
 */
package kd.data.idi.formplugin.qingprovider;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public class IDIDashboardQingDesignDataProvider implements IQingDataProvider {

	public QingData getData(String paramString, int paramInt1, int paramInt2) {
		return null;
	}

	public QingMeta getMeta(String paramString) {
		return null;
	}

}
