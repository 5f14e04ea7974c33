/*
 * Maps one ORMLite row of the error table, and the name constants serve both the annotations and
 * queries built by column name. Only displayMessage can be read back; the code and the language
 * have setters only.
 */
package com.milador.lib.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The local error-code table: the message shown for each server or client error code, in the
 * language it was fetched in. One row per code.
 */
@DatabaseTable(tableName = MiladorErrorTable.TABLE_NAME)
public class MiladorErrorTable {
	public final static String TABLE_NAME = "milador_error";
	public final static String FIELD_ERROR_CODE = "error_code";
	public final static String FIELD_DISPLAY_MESSAGE = "display_message";
	public final static String FIELD_LANGUAGE = "language";

	/**
	 * errorCode is the id column, so at most one row exists per code, and its language tells which
	 * language the stored message is in.
	 */
	@DatabaseField(id = true, columnName = FIELD_ERROR_CODE)
	private int errorCode;
	@DatabaseField(columnName = FIELD_DISPLAY_MESSAGE)
	private String displayMessage;
	@DatabaseField(columnName = FIELD_LANGUAGE)
	private String language;

	/**
	 * ORMLite needs this no-argument constructor to build the objects for rows it reads.
	 */
	public MiladorErrorTable() {
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
