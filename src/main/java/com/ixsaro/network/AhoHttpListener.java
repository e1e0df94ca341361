/*
 * Callback run on close with success flag, request URL and resulting DataSet.
 */
package com.ixsaro.network;

import com.ixsaro.data.DataSet;

public interface AhoHttpListener
{
	public void onClose(boolean success, String url, DataSet data);
}
