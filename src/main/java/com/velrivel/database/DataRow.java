/*
 * Holds one row's values keyed by column label, in insertion order. The table reference turns a
 * column index into its label, and each getEditor call makes a new DataRowEditor.
 */
package com.velrivel.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a DataTable: its values by column label.
 */
public class DataRow {
	private final DataTable table;
	private final Map<String, Object> dataSource = new LinkedHashMap<String, Object>();

	public DataRow(DataTable table) {
		this.table = table;
	}

	public Map<String, Object> getDataSource() {
		return dataSource;
	}

	public String toColumnLable(int index) {
		return table.getColumnLabels().get(index);
	}

	public DataRowEditor getEditor() {
		return new DataRowEditor(this);
	}

}
