/*
 * Stores trip points, trip summaries, locations, bookings, track records and addresses in one
 * SQLite database, with public constants giving the table and column names that both the CREATE
 * statements and the query methods use. Most methods read or write the shared ourdatabase field,
 * so a caller must first run openToRead or openToWrite and later close. Some methods open a fresh
 * connection themselves and close it before returning: getAllTrack, saveTrack, setTrackStatus,
 * deleteEntry, saveBleAddress, isAddressExist and deleteAllRows. Such a call replaces any
 * connection the caller had opened. copyDataBase can place an asset file at the database path when
 * no file exists there yet.
 */
package com.lorvilor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvilor.pojo.Location;
import com.lorvilor.pojo.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DbHelper {
	public static final String ID = "_id";
	/**
	 * Used both as the database file name and, through DB_NAME, as the asset name that
	 * copyDataBase reads.
	 */
	public static final String Databasnam = "DispatchDriver";
	public static final String NAME = "name";
	public static final String TripId="trip_id";
	public static final String StartTime="start_time";
	public static final String StartLatt="start_latt";
	public static final String StartLongi="start_longi";
	public static final String EndTime="end_time";
	public static final String EndLatt="end_latt";
	public static final String EndLongi="end_lng";
	public static final String Distance="distance";
	public static final String SPEED="speed";
	public static final String audio ="AudioLoc";
	/**
	 * Raising this makes onUpgrade drop and recreate every table.
	 */
	public static final int Version= 1;
	public static final String TimeStamp="time_stamp";
	public static final String lati="Latitude";
	public static final String longi="Longitude";
	public static final String locid="_id";
	public static final String souDisId="sour_disp_ids"; 
	public static final String place="places";
	public static final String date="Date";
	public static final String SATELITE="satelite";
	public static final String FLAG="flag";
	public static final String customerName="customer_name";
	public static final String customerAdd="customer_address";
	public static final String customerPnumber="customer_number";
	public static final String pickupTime="pickup_time";
	public static final String dispatchId="dispatch_id";
	public static final String sourceId="source_id";
	public static final String destId="dest_id";
	public static final String customelat="customer_lat";
	public static final String customerlng="customer_lng";
	public static final String status="status";
	/**
	 * Holds the same column name as FLAG; both name the flag column of the booking and trip detail
	 * tables.
	 */
	public static final String flag="flag";
	public static final String TripDetailsTable="trip_details_table";
	public static final String TripTable="trip_table";
	public static final String LOCATION_TABLE="location_table";
	public static final String booking_detail="booking_detail_table";
	public static final String booking_id="id";
	public static final String TRACK_TABLE = "track_table";
	public static final String track_id = "_id";
	public static final String track_time = "date";
	public static final String track_status = "status";
	public static final String track_type = "type";
	public static final String track_data = "data";
	public static final String ADDRESS_TABLE = "address_table";
    public static final String ADDRESS = "address";
    public static final String TYPE="type";

	/**
	 * Latitude and Longitude are NOT NULL here, so insertNewLocations must always supply both.
	 */
	private static final String tripquery = "CREATE TABLE "+TripDetailsTable+ " ("
			+ TripId + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ TimeStamp + " Date, "
			+ lati + " TEXT NOT NULL,"
			+ longi+ " TEXT NOT NULL,"
			+ Distance+ " VARCHAR,"
			+ SPEED + " VARCHAR,"
			+ FLAG + " VARCHAR,"
			+ SATELITE + " VARCHAR)";

	/**
	 * The literal table name matches TripTable. SQLite gives DATETIME columns NUMERIC affinity, so
	 * the start and end coordinates given as numeric-looking text are stored as numbers.
	 */
	private static final String trip="create table trip_table (trip_id integer primary key"+ " autoincrement," + 
			StartTime + " DATETIME, "
			+StartLatt+ " DATETIME, "
			+StartLongi+" DATETIME, "
			+EndTime+ " DATETIME, "
			+EndLatt+ " DATETIME,"
			+EndLongi+ " DATETIME,"
			+Distance+ " VARCHAR,"
			+SPEED+" VARCHAR)";
	
	/**
	 * The literal name matches LOCATION_TABLE. Every column except Date is NOT NULL, which is why
	 * the location inserts always fill AudioLoc. getPlaceNameList reads columns by position, so it
	 * depends on this column order.
	 */
	private static final String query = "create table location_table (_id integer primary key"+ " autoincrement," + 
			souDisId + " INTEGER not null, "
			+place+ " text not null,"
			+lati+" text not null,"
			+longi+ " text not null,"
			+date+ " DATETIME ,"
			+audio+ " text not null)";
	
	private static final String bookDetailquery = "create table "+ booking_detail+
			" ("+booking_id+" integer primary key autoincrement,"
			+customerName+" text not null,"
			+customerAdd+" text not null,"
			+customerPnumber+" text not null,"
			+pickupTime+" DATETIME ,"
			+dispatchId+" text not null,"
			+sourceId+" text not null,"
			+destId+" text not null,"
			+customelat+" text not null,"
			+customerlng+" text not null,"
			+status+" text not null,"
			+flag+" text not null)";
	
	/**
	 * This is an instance field, not static, so the inner SQLiteHelper can read it only through
	 * its enclosing DbHelper. The literal "type" column matches track_type.
	 */
	private final String track_query = "create table " + TRACK_TABLE + " (_id integer primary key autoincrement," +
			track_data+" text," +
			track_time+" DATETIME," +
			track_status+" integer," +
			"type text)";
	
	/**
	 * The name, address and type columns match NAME, ADDRESS and TYPE. Callers of saveBleAddress
	 * key their ContentValues with those constants.
	 */
	private final String CREATE_BLE_TABLE ="create table "+ADDRESS_TABLE+" (_id integer primary key autoincrement,name text,address text,type text)";

	/**
	 * Holds the current connection. Each open method replaces it, and the self-opening methods
	 * close it before they return.
	 */
	private SQLiteDatabase ourdatabase;
	private Context context;
	public DbHelper(Context c){
		context = c;
	}

	/**
	 * Builds a new helper on every call. The first open of the file runs onCreate, or onUpgrade
	 * when the stored version is older. The method returns this so calls can be chained.
	 */
	public DbHelper openToRead()throws android.database.SQLException{
		ourhelper= new SQLiteHelper(context, Databasnam, null, Version );
		ourdatabase = ourhelper.getReadableDatabase();
		return this;
	}

	//Database open Write
	public DbHelper openToWrite()throws android.database.SQLException{
		ourhelper= new SQLiteHelper(context, Databasnam, null, Version );
		ourdatabase = ourhelper.getWritableDatabase();
		return this;
	}

	/**
	 * Stays null until an open method has run. close() and insertLocations both rely on it.
	 */
	private SQLiteHelper ourhelper;

	//Database Close
	public void close(){
		// The null check lets close() run safely even when nothing was ever opened.
		if(ourhelper!=null)
			ourhelper.close();
	}

	/**
	 * A non-static inner class, so it can read the enclosing instance's track_query and
	 * CREATE_BLE_TABLE fields.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper{

		public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			System.out.println("trip table createQuery:::"+track_query);
			// Runs once, when the file has no schema, and creates all six tables in one pass.
			db.execSQL(tripquery);
			db.execSQL(trip);
			db.execSQL(query);
			db.execSQL(track_query);
			db.execSQL(CREATE_BLE_TABLE);
			db.execSQL(bookDetailquery);
			Log.d("Driver app", "SqlDatabase.SQLiteHelper.onCreate()::"+bookDetailquery);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			System.out.println("DbHelper.SQLiteHelper.onUpgrade():::::::");
			// Drops all six tables and rebuilds them through onCreate, so any version increase
			// discards all stored rows.
			db.execSQL("DROP TABLE IF EXISTS "+booking_detail);
			db.execSQL("DROP TABLE IF EXISTS "+TripDetailsTable);
			db.execSQL("DROP TABLE IF EXISTS "+TripTable);
			db.execSQL("DROP TABLE IF EXISTS "+LOCATION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "+TRACK_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "+ADDRESS_TABLE);

			onCreate(db);
		}

	}

	//INSERT A LOCATION INTO LOCATION TABLE
	public long addLocations(Location mLoc)
	{

		// Requires a writable ourdatabase. Returns the new row id, or -1 when
		// SQLiteDatabase.insert fails, for example on a null value in a NOT NULL column.
		ContentValues value = new ContentValues();
		value.put(souDisId, mLoc.getLocationId());
		value.put(place,mLoc.getLocationName());
		value.put(lati,mLoc.getLocLat());
		value.put(longi,mLoc.getLocLng());
		value.put(date,mLoc.getLastUpdate());
		// AudioLoc is NOT NULL, so a fixed placeholder fills it.
		value.put(audio,"audio");

		return ourdatabase.insert(LOCATION_TABLE, null, value);
	}

	//INSERT NEW LOCATIONS
	public long insertNewLocations(String timestamp, double latt, 
			double longitud, String distance, String speed, String flag_status, String satelite) {
		
		ContentValues value = new ContentValues();
		
		value.put(TimeStamp, timestamp);
		value.put(lati, latt);
		value.put(longi, longitud);
		value.put(Distance, distance);
		value.put(SPEED, speed);
		value.put(FLAG, flag_status);
		// String concatenation turns a null satelite into the text "null" instead of storing SQL
		// NULL.
		value.put(SATELITE, ""+satelite);

		return ourdatabase.insert(TripDetailsTable, null, value);
	}

	//REGISTER THE NEW RECORD TO TRIP TABLE
	public long insertTripLocations(String start_time, String startlatitud,
			String startlongitud, String endtimestamp, double endlatt,
			double endlongi, String distanc, double speed) {

		// Requires a writable ourdatabase and returns the new trip_table row id, or -1 on failure.
		ContentValues value = new ContentValues();

		value.put(StartTime, start_time);
		value.put(StartLatt, startlatitud);
		value.put(StartLongi, startlongitud);
		value.put(EndTime, endtimestamp);
		value.put(EndLatt, endlatt);
		value.put(EndLongi, endlongi);
		value.put(Distance, distanc);
		value.put(SPEED, speed);

		return ourdatabase.insert(TripTable, null, value);

	}

	//INSERT BOOKING DETAILS
	public long insertBookingDetails(String cName,
			String cAddress, String cNumber, String pickTime, String dispatcId,
			String source_id, String dest_id, double customerLat,
			double customerLon, String status, String flag) {

		// Every column except pickup_time is NOT NULL, so a null string argument makes insert
		// return -1.
		ContentValues value = new ContentValues();
		
		value.put(customerName, cName);
		value.put(customerAdd, cAddress);
		value.put(customerPnumber, cNumber);
		value.put(pickupTime, pickTime);
		value.put(dispatchId, dispatcId);
		value.put(sourceId, source_id);
		value.put(destId, dest_id);
		value.put(customelat, customerLat);
		value.put(customerlng, customerLon);
		// Qualified with the class name because the status parameter hides the constant.
		value.put(DbHelper.status, status);
		// FLAG is used because the flag parameter hides the same-named constant; both hold "flag".
		value.put(FLAG, flag);

		return ourdatabase.insert(booking_detail, null, value);
	}

	//CLEARING THE ENTIRE RECORD IN TRIP DETAILS TABLE
	public void clearTable() {
		// Removes all rows but keeps the table.
		ourdatabase.delete(TripDetailsTable, null, null);
	}

	//TO GET THE PLACE NAME FROM LOCATION TABLE
	public String PlaceName(String dispatc) throws android.database.SQLException{

		Log.d("Driver app", dispatc);
		String result = "";
		// Finds the row by sour_disp_ids through a bound argument. If several rows share the id,
		// only the first is read.
		Cursor c = ourdatabase.query(LOCATION_TABLE, new String[] { place }, souDisId + "=?", new String[] { dispatc }, null, null, null);

		try {
			if (c != null) {
				int columnIndex = c.getColumnIndex(place);
				// When no row matches, moveToFirst returns false and getString throws. The catch
				// then leaves result as "".
				c.moveToFirst();
				result = c.getString(columnIndex);
			}
			Log.d("Driver app", result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the cursor is closed whether or not a row was found.
		c.close();

		return result;
	}

	//CHECK THE LOCATION ID IS ALREADY EXIST IN LOCATION TABLE
	public boolean locaionIDCheck(String LocgID) throws SQLException {

		boolean isExist = false;
		String query = "select * from location_table where sour_disp_ids=?";
		
		// Returns true when at least one location row has this id. The cursor is closed on both
		// branches.
		Cursor cursordat = ourdatabase.rawQuery(query,new String[]{LocgID});
		
		if( cursordat.getCount()>0){
			isExist=true;
			cursordat.close();
		}
		else{ 
			isExist=false;
			cursordat.close();
		}
		return  isExist;
	}

	//UPDATING THE ENTIRE RECORD BY LOCATION-ID

	public void update_byID(Location loc) {

		ContentValues values = new ContentValues();
		
		values.put(place,loc.getLocationName());
		values.put(lati,loc.getLocLat());
		values.put(longi,loc.getLocLng());
		values.put(date,loc.getLastUpdate());
		values.put(audio,"audio");
		
		// Matches on the location id and overwrites every row that has it. When none matches,
		// nothing changes and no row is added.
		ourdatabase.update(LOCATION_TABLE,values, souDisId+"=?", new String[] { String.valueOf(loc.getLocationId()) });
	}

	//TO GET THE PLACE ID FROM LOCATION TABLE
	public String PlaceId(String dispatch) throws android.database.SQLException{

		String id = "";
		// The reverse of PlaceName: it looks up the id by place name and returns "" when no name
		// matches.
		Cursor c = ourdatabase.query(LOCATION_TABLE, new String[] { souDisId }, place + "=?", new String[] { String.valueOf(dispatch) }, null, null, null);
		try {
			if (c != null) {
				int columnIndex = c.getColumnIndex(souDisId);
				c.moveToFirst();
				id = c.getString(columnIndex);
			}
			Log.d("Driver app", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();

		return id;
	}

	//TO RETURN THE ENTIRE PLACE LIST
	@SuppressWarnings("deprecation")
	public ArrayList<Location> getPlaceNameList() throws android.database.SQLException{

		// Indices 1 to 4 are sour_disp_ids, places, Latitude and Longitude, going by the order in
		// the CREATE statement. Date and AudioLoc are not read.
		String selectQuery = "SELECT * FROM " + LOCATION_TABLE+";";
		Cursor cursor = ourdatabase.rawQuery(selectQuery, null);
		ArrayList<Location> LocationList=new ArrayList<Location>();
		
		while(cursor.moveToNext()){
			Location location= new Location();
			location.setLocationId(cursor.getString(1));
			location.setLocationName(cursor.getString(2));
			location.setLocLat(cursor.getString(3));
			location.setLocLng(cursor.getString(4));
			LocationList.add(location);
		}
		cursor.close();
		return LocationList;
	}

	//TO GET ALL TRACKING HISTORY
	public ArrayList<Track> getAllTrack() {
		
		// Opens its own connection, so the caller needs no prior open. It also closes ourdatabase
		// at the end.
		openToRead();
		ArrayList<Track> list = new ArrayList<Track>();
		// Lists the newest entries first by the date column. Each column is found by name, not by
		// position.
		String selectQuery = "SELECT * FROM " + TRACK_TABLE+" order by "+track_time+" DESC";
		Cursor cursor = ourdatabase.rawQuery(selectQuery, null);
		
		while (cursor.moveToNext()) {
			
			Track track = new Track();
			track.set_id(cursor.getInt(cursor.getColumnIndex(track_id)));
			track.setTime(cursor.getString(cursor.getColumnIndex(track_time)));
			track.setStatus(cursor.getInt(cursor.getColumnIndex(track_status)));
			track.setType(cursor.getString(cursor.getColumnIndex(track_type)));
			track.setData(cursor.getString(cursor.getColumnIndex(track_data)));
			list.add(track);
		}
		
		if(cursor!=null)
		try {
			cursor.close();
		} catch (Exception e) {
			
		}
		
		ourdatabase.close();
		return list;
	}

	//GET THE LAST DATE FROM LOCATION TABLE
	public String getLastDate() throws android.database.SQLException{

		String value = "";
		// LIMIT 1 means the loop runs at most once, so no comma is ever added. With an empty table
		// the loop does not run and "" is returned.
		String query = "select Date from location_table order by Date desc limit 1";
		Cursor cursordat = ourdatabase.rawQuery(query,null);
		int iRow = cursordat.getColumnIndex(date);
		Log.d("Driver app", "COLMN::"+cursordat.getCount());
		try {
			cursordat.moveToFirst();
			while (!cursordat.isAfterLast()) {
				if (!cursordat.isFirst())
					value = value + ",";
				value =value + cursordat.getString(iRow);
				cursordat.moveToNext();
			}
			cursordat.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("Driver app", "COLMN::"+value);
		return value;
	}
	
	public SQLiteDatabase getOurdatabase(){
		return ourdatabase;
	}
	private final String DB_NAME = Databasnam;
	//COPY THE BUNDLED DATABASE FROM ASSETS IF NONE EXISTS YET
	public void copyDataBase() {
		// Copies only when nothing exists at the path from getDatabasePath, so an existing
		// database is never overwritten.
		if(!doesDatabaseExist()) {
			Log.i("Database","New database is being copied to device!");
			// Creates the databases directory under the package's data folder when it is missing,
			// so the FileOutputStream can create the file.
			File dbFil = new File("/data/data/" + context.getPackageName() + "/databases");
			String outputfilename ="/data/data/" + context.getPackageName() + "/databases/" + Databasnam; 
			if(!dbFil.exists()){
				dbFil.mkdir();
			}
			byte[] buffer = new byte[1024];
			OutputStream myOutput;
			int myIputsize;
			try {
				InputStream myInput = context.getAssets().open(DB_NAME);
				myOutput = new FileOutputStream(outputfilename);
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				while((myIputsize =myInput.read(buffer))>0){ 
					myOutput.write(buffer, 0, myIputsize);
				}
				myOutput.close();
				myOutput.flush();
				myInput.close();
				Log.i("Database","New database has been copied to device!");
			} catch (IOException e) {
				// An IOException is printed and not rethrown, so the caller gets no signal that
				// the copy failed.
				e.printStackTrace();
			}
		}
	}

	private boolean doesDatabaseExist() {
		File dbFile = context.getDatabasePath(DB_NAME);
		Log.d("Driver app", "ActivateScreen.doesDatabaseExist() "+dbFile.exists());
		return dbFile.exists();
	}

	/**
	 * Opens and closes its own writable connection around a single insert. The new row id is only
	 * printed.
	 */
	public void saveTrack(String data, String currentTime, int status, String type) {
		
		openToWrite();
		ContentValues value = new ContentValues();
		
		value.put(track_time, currentTime);
		value.put(track_status, status);
		value.put(track_data, data);
		value.put(track_type, type);
		
		long rowId = ourdatabase.insert(TRACK_TABLE, null, value);
		System.out.println("DbHelper.saveTrack()"+rowId);
		ourdatabase.close();
	}
	
	/**
	 * Updates status on any table that has _id and status columns. The id is an int, so it is
	 * placed straight into the WHERE text.
	 */
	public void setTrackStatus(int _ID, int isInPorgress, String tableName) {
		
		openToWrite();
		String _id = track_id+"="+_ID;
		ContentValues values = new ContentValues();
		
		values.put(track_status, isInPorgress);
		
		long updateID = ourdatabase.update(tableName, values, _id, null);
		Log.d("Review", "progress values updated "+updateID);
		ourdatabase.close();
	}
	
	/**
	 * Deletes every track row whose date text equals mTime exactly, so several rows can go at
	 * once.
	 */
	public void deleteEntry(String mTime) {
		
		openToWrite();
		String where = track_time+ "=?";
		System.out.println("deleted rows:::"+ourdatabase.delete(TRACK_TABLE, where,new String[] { String.valueOf(mTime) }));
		ourdatabase.close();
	}
	
	/**
	 * Inserts values unchanged into address_table. Keys should be the name, address and type
	 * columns.
	 */
	public void saveBleAddress(ContentValues values) {
		
		openToWrite();
		ourdatabase.insert(ADDRESS_TABLE, null, values);
		ourdatabase.close();
	}
	
	/**
	 * Opens its own connection and returns true when any row has this address. It closes both the
	 * cursor and the database before returning.
	 */
	public boolean isAddressExist(String address) {
		boolean isExist=false;
		openToRead();
		String where = ADDRESS+ "=?";
		Cursor cursor = ourdatabase.query(ADDRESS_TABLE, new String[] { ADDRESS }, where,new String[] { String.valueOf(address) }, null, null, null); 
	if(cursor!=null && cursor.getCount()>0)
	{
		isExist=true;
	}
	
	if(cursor!=null)
		cursor.close();
	ourdatabase.close();
	return isExist;
}
	//UPDATE THE LOCATION IF IT EXISTS, OTHERWISE INSERT IT
	public void insertLocations( int sour_disp_ids,String places, String Latitude,
			String Longitude, String Date, String AudioLoc){

		// Takes the connection from ourhelper, so an open method must have run first or this
		// throws a NullPointerException.
		SQLiteDatabase db = ourhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		values.put(souDisId, sour_disp_ids);
		values.put(place, places);
		values.put(lati, Latitude);
		values.put(longi, Longitude);
		values.put(date, Date);
		values.put(audio, AudioLoc);
		String where = souDisId+"="+sour_disp_ids;
		Cursor cursor = db.query(LOCATION_TABLE, new String[]{souDisId}, where,null,null, null, null);
		// Updates the rows with this id when one exists, and otherwise inserts a new row. This
		// keeps one row per sour_disp_ids for callers that use this method.
		if(cursor.moveToFirst()) {
			
			long row = db.update(LOCATION_TABLE, values, where,null);
			Log.e("location", "location update"+row);
		}
		else {
			long row = db.insert(LOCATION_TABLE, null, values);
			Log.e("location", "location insert"+row);
		}
		cursor.close();
	}
	
	/**
	 * Empties location_table on a connection that it opens itself and then closes.
	 */
	public void deleteAllRows() {
		
		openToWrite();
		ourdatabase.delete(LOCATION_TABLE, null, null);
		ourdatabase.close();
	}
}
