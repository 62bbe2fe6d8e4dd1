/*
 * Keeps column metadata in three parallel lists that addColumn fills together, so index i in each
 * list refers to the same column. Rows are kept in the order they were added. The getters return
 * the live lists, so changes made through them show in the table.
 */
package com.velrivel.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns and rows held in memory.
 */
public class DataTable {
	private final List<String> columnLabels = new ArrayList<String>();
	private final List<Integer> columnTypes = new ArrayList<Integer>();
	private final List<String> columnTypeNames = new ArrayList<String>();
	private final List<DataRow> rows = new ArrayList<DataRow>();

	public void addColumn(String label, int sqlType, String typeName) {
		columnLabels.add(label);
		columnTypes.add(sqlType);
		columnTypeNames.add(typeName);
	}

	public List<String> getColumnLabels() {
		return columnLabels;
	}

	/**
	 * The java.sql.Types code of the column at index.
	 */
	public int getColumnType(int index) {
		// An index outside the columns added throws IndexOutOfBoundsException.
		return columnTypes.get(index);
	}

	public String getColumnTypeName(int index) {
		return columnTypeNames.get(index);
	}

	public void addRow(DataRow dr) {
		rows.add(dr);
	}

	public List<DataRow> getRows() {
		return rows;
	}

}
