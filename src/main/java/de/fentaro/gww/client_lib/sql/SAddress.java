/*
 * Holds one address row and names the addresses table and its columns. ALL_ADDRESS_COLUMNS fixes
 * the projection order that GWWSQLUtil reads by index, so reordering it changes what each index
 * returns.
 */
package de.fentaro.gww.client_lib.sql;

import org.joda.time.DateTime;

public class SAddress {
	
	public static final String TABLE_ADDRESSES = "addresses";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_UPDATE_TIMESTAMP = "update_stamp";
	public static final String COLUMN_MAILFIELDSTR = "mailfieldstr_";
	public static final String COLUMN_PHONEFIELDSTR = "phonefieldstr_";
	
	/**
	 * Holds 21 names: _id, gguid, name and update stamp, then mailfieldstr_1 to 7 and
	 * phonefieldstr_1 to 10, matching the 7 mail and 10 phone slots.
	 */
	public static final String[] ALL_ADDRESS_COLUMNS = { "_id"
			, "gguid"
			
			, SAddress.COLUMN_NAME
			
			, SAddress.COLUMN_UPDATE_TIMESTAMP
			
			, COLUMN_MAILFIELDSTR + "1"
			, COLUMN_MAILFIELDSTR + "2"
			, COLUMN_MAILFIELDSTR + "3"
			, COLUMN_MAILFIELDSTR + "4"
			, COLUMN_MAILFIELDSTR + "5"
			, COLUMN_MAILFIELDSTR + "6"
			, COLUMN_MAILFIELDSTR + "7"
			
			, COLUMN_PHONEFIELDSTR + "1"
			, COLUMN_PHONEFIELDSTR + "2"
			, COLUMN_PHONEFIELDSTR + "3"
			, COLUMN_PHONEFIELDSTR + "4"
			, COLUMN_PHONEFIELDSTR + "5"
			, COLUMN_PHONEFIELDSTR + "6"
			, COLUMN_PHONEFIELDSTR + "7"
			, COLUMN_PHONEFIELDSTR + "8"
			, COLUMN_PHONEFIELDSTR + "9"
			, COLUMN_PHONEFIELDSTR + "10"
		};

    public final long id;
	public final String name;
	public final DateTime updateStamp;
	public final String gguid;
	public final String[] mail;
	public final String[] phone;
	
	/**
	 * The mail and phone arrays are stored as passed, so later changes made through the caller's
	 * reference show up here.
	 */
	public SAddress(long id,String gguid, String name, 
			DateTime updateStamp,
			String[] mail, String[] phone) {
		super();
		this.id = id;
        this.gguid = gguid;
        this.name = name;
		this.updateStamp = updateStamp;
		this.mail = mail;
		this.phone = phone;
	}

}
