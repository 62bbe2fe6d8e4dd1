/*
 * Puts values into the map taken from dr.getDataSource() at construction, keyed by column label;
 * the index setter converts the index through toColumnLable first.
 */
package com.velrivel.database;

import java.util.Map;

public class DataRowEditor {
	private DataRow dr;
	private Map<String, Object> mapRow;

	protected DataRowEditor(final DataRow dr) {
		this.dr = dr;
		mapRow = dr.getDataSource();
	}

	public void setData(final int index, final Object value) {
		mapRow.put(dr.toColumnLable(index), value);
	}

	public void setData(final String columnLabel, final Object value) {
		mapRow.put(columnLabel, value);
	}

}
