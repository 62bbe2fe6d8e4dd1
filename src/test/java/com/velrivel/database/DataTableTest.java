/*
 * Checks that a row added through a DataTableEditor and filled both by column index and by label
 * reads back from the table under the right labels. It also checks that appended columns are typed
 * VARCHAR.
 */
package com.velrivel.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataTableTest {

	@Test
	void rowEditedByIndexAndLabelReadsBackFromTheTable() {
		DataTable table = new DataTable();
		DataTableEditor editor = new DataTableEditor(table);
		editor.appendCol("name");
		editor.appendCol("city");
		DataRow row = new DataRow(table);
		editor.addRow(row);

		DataRowEditor rowEditor = row.getEditor();
		// Index 1 resolves through the table to the label "city", so this value is stored under
		// "city".
		rowEditor.setData(1, "Oslo");
		rowEditor.setData("name", "Ada");

		assertEquals(List.of("name", "city"), table.getColumnLabels());
		assertEquals(Types.VARCHAR, table.getColumnType(1));
		DataRow read = table.getRows().get(0);
		assertEquals("Ada", read.getDataSource().get("name"));
		assertEquals("Oslo", read.getDataSource().get("city"));
	}
}
