/*
 * Row-indexed access to an editor's field text, where a date row may be paired with an offset row
 * that the setters write together.
 */
package app.activity;

/**
 * The field values a metadata field editor's picker reads and writes, by row index.
 */
interface ValueStore {

	/**
	 * The date the value of the row refers to: for an offset row the text of its date row,
	 * otherwise the row's own text.
	 */
	String getValue(int index);

	/**
	 * Writes the text of the single row at index.
	 */
	void setValue(int index, String value);

	/**
	 * The text of the offset row linked to the date row at index, "" when there is none.
	 */
	String getDisplay(int index);

	/**
	 * Sets the date row at index and its linked offset row.
	 */
	void setDateTime(int index, String dateTime, String offset);

	/**
	 * Sets every date row and its linked offset row.
	 */
	void setDateTimeForAll(String dateTime, String offset);
}
