/*
 * Turns XML replies from the server into stored settings and database rows. Each method removes
 * one fixed XML declaration string, builds a DOM through XMLParser and reads elements by tag name
 * across the whole document. parseActivate writes socket settings to AppPreference and BLE and
 * Wi-Fi entries through DbHelper, parseSaveLocations stores location rows through DbHelper, and
 * parseGpsLocation only returns a value.
 */
package com.lorvilor.common;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Parser {
	/**
	 * Returns the result text of the last georadius element, or null if there is none. Any
	 * exception is printed and the Status read so far is returned, and dbHelper.close() is then
	 * skipped.
	 */
	public static String parseActivate(String result, Context mContext) {
		String Status = null;
		try {
			// Only this exact declaration, with single quotes, is removed; any other form stays in
			// the text given to the DOM builder.
			String xmlwxml=result.replace("<?xml version='1.0' encoding='UTF-8'?>","");
			XMLParser parser = new XMLParser();
			System.out.println("Parser.parseActivate()" + xmlwxml);
			Document doc = parser.getDomElement(xmlwxml);
			NodeList nl = doc.getElementsByTagName("georadius");
			Element ne;
			NodeList fl;
			NodeList nl1;
			Element fe;
			DbHelper dbHelper=new DbHelper(mContext);
			dbHelper.copyDataBase();
			ContentValues cv=new ContentValues();
			for (int i = 0; i < nl.getLength(); i++) {
				ne = (Element) nl.item(i);
				Status = parser.getValue(ne, "result");

				// These lookups search the whole document, not the current georadius element, so
				// every socket, ble and wifi element is handled once per georadius and data pair.
				fl = doc.getElementsByTagName("data");
				for (int j = 0; j < fl.getLength(); j++) {
					nl1 = doc.getElementsByTagName("socket");
					for (int k = 0; k < nl1.getLength(); k++) {
						fe = (Element) nl1.item(k);
						String SocketIp = fe.getAttribute("ip_address");
						String socketPort = fe.getAttribute("port");
						String reportingTime = fe.getAttribute("reporting_interval");
						String permission = fe.getAttribute("permission_app");

						Log.d("Activate Screen", "ip::" + SocketIp + ", socketPort::" + socketPort + ", reporting time::" + reportingTime);


						// Each socket element overwrites the same preference keys, so the last
						// socket in the document wins.
						AppPreference.getInstance(mContext).saveSocketIP(SocketIp);	
						AppPreference.getInstance(mContext).saveSocketPort(socketPort);		   		       
						AppPreference.getInstance(mContext).saveReportingTime(reportingTime);
						AppPreference.getInstance(mContext).saveLastUpdatedTime(System.currentTimeMillis());
						AppPreference.getInstance(mContext).saveAppPermission(permission);

					}
					nl1 = doc.getElementsByTagName("ble");
					if (nl1 != null) {
						for (int k = 0; k < nl1.getLength(); k++) {
							fe = (Element) nl1.item(k);
							String ble = fe.getAttribute("name");
							String address = fe.getAttribute("macaddress");
							// One ContentValues is reused; each entry is saved before the next
							// one overwrites it.
							cv.put("name", ble);
							cv.put("address", address);
							cv.put("type", "BLE");
							dbHelper.saveBleAddress(cv);
						}
					}
					nl1 = doc.getElementsByTagName("wifi");
					if (nl1 != null) {
						for (int k = 0; k < nl1.getLength(); k++) {
							fe = (Element) nl1.item(k);
							String wifi = fe.getAttribute("name");
							String address = fe.getAttribute("macaddress");
							cv.put("name", wifi);
							cv.put("address", address);
							cv.put("type", "WIFI");
							dbHelper.saveBleAddress(cv);
						}
					}
				}

			}
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status;

	}
	/**
	 * Returns the place value of the last data element, or null when there is no georadius or data
	 * element; nothing is caught here, so any exception reaches the caller.
	 */
	public static String parseGpsLocation(String result) {
		String xmlwxml=result.replace("<?xml version='1.0' encoding='UTF-8'?>","");
		  XMLParser parser = new XMLParser();  
	        Document doc = parser.getDomElement(xmlwxml); // getting DOM element  
	       NodeList nl = doc.getElementsByTagName("georadius");  
	       Element ne; 
	       String currentLocation = null;
	       for (int i = 0; i < nl.getLength(); i++) {  
	        		NodeList locaNode = doc.getElementsByTagName("data");
	        		 for (int n = 0; n < locaNode.getLength(); n++) {
	    		        		 ne = (Element) locaNode.item(n);
	        		    		currentLocation = parser.getValue(ne, "place");
	        		 }
	        }
	        return currentLocation;
		
	}
	public static void parseSaveLocations(String result,Context mContext) {
		try{
			String xmlwxml=result.replace("<?xml version='1.0' encoding='UTF-8'?>","");
			
			XMLParser parser = new XMLParser();
			Document doc = parser.getDomElement(xmlwxml);
			
			DbHelper dbHelper=new DbHelper(mContext);
			dbHelper.openToWrite();

			NodeList fl = doc.getElementsByTagName("data");
			NodeList nl1;
			Element fe;
			for (int j = 0; j < fl.getLength(); j++) {
				// Every location_data element is inserted once per data element, always with the
				// type Audio.
				nl1 = doc.getElementsByTagName("location_data");
				for (int k = 0; k < nl1.getLength(); k++) {
					fe = (Element) nl1.item(k);
					String latitude = fe.getAttribute("latitude");
					String longitude = fe.getAttribute("longitude");
					String Place = fe.getAttribute("place");
					String updated_date=fe.getAttribute("last_update");
					// A missing or non-numeric location_id throws NumberFormatException, which
					// ends both loops and skips close().
					int locationId=Integer.parseInt(fe.getAttribute("location_id"));
					dbHelper.insertLocations(locationId,Place,latitude, longitude, updated_date, "Audio");
					Log.d("DriverApp", latitude + "," + longitude + " " + Place);
				}
			}
			dbHelper.close();
		}catch(Exception e){
			e.printStackTrace();
		}
}      

}
