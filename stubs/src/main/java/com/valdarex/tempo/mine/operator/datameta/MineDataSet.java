// Stand-in for the platform's operator API, which can't be had: a port value holding one data object.
package com.valdarex.tempo.mine.operator.datameta;

public class MineDataSet {
	private Object data;

	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return (T) data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
