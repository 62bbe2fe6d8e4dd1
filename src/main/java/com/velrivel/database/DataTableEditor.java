/*
 * Adds rows and columns to a DataTable; appendCol declares each new column as VARCHAR with type
 * name varchar.
 */
package com.velrivel.database;

import java.sql.Types;

public class DataTableEditor {
	private DataTable dt;

	public DataTableEditor(DataTable dt) {
		this.dt = dt;
	}

	public void appendCol(String label) {
		dt.addColumn(label, Types.VARCHAR, "varchar");
	}

	public void addRow(DataRow dr) {
		dt.addRow(dr);
	}

}
