package com.selsatix.myExpensePalLite;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Preferences implements Serializable{
	
	//Constants
	private static final long serialVersionUID = 1324256578556341234L;
		
	//Variables
	private long serial;
	private long key;
	private boolean requirepin;
	private int maxpins;
	private long pin;
	/**
	 * Set to the instance itself after deserialization; a freshly constructed object leaves it
	 * null.
	 */
	private Preferences thisPref = null;
	private boolean isLite = false;
	private String email = "";
	
	public Preferences(){
		setSerial(0);
		setKey(0);
		setRequirepin(false);
		// The default PIN is set on the field: a new object has no data of its own to re-encrypt,
		// so construction leaves the database as it is.
		this.pin = 1234;
		setMaxpins(3);
		setIsLite(false);
		setEmail("");
	}
	
	//Registers this instance as thisPref after unmarshalling
	private void readObject(ObjectInputStream ois)
	throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		setThisPref(this);
	}
	
	public void setThisPref(Preferences thisPref) {
		this.thisPref = thisPref;
	}
	
	public Preferences getThisPref(){
		return thisPref;
	}
	

	public void setSerial(long serial) {
		this.serial = serial;
	}

	public long getSerial() {
		return serial;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public long getKey() {
		return key;
	}

	public void setRequirepin(boolean requirepin) {
		this.requirepin = requirepin;
	}

	public boolean isRequirepin() {
		return requirepin;
	}

	public void setPin(long pin) {
		// Any actual PIN change re-encrypts the database with the new PIN before the field is
		// updated; setting the same PIN does nothing.
		if(this.pin != pin){ //if pin is changing then we need to re encrypt the db
			if(Global.getDb()==null){ //need to check to see if the DBAdapter is initialized
				// The adapter created here has a null Context; initDB should be called first when
				// a Context is available.
				Global.setDb(new DBAdapter(null));
			}
			Global.getDb().ReEncryptDB(pin);
		}
		this.pin = pin;
	}

	public long getPin() {
		return pin;
	}

	public void setMaxpins(int maxpins) {
		this.maxpins = maxpins;
	}

	public int getMaxpins() {
		return maxpins;
	}
	
	//Creates the DBAdapter if it has not been initialized yet
	public void initDB(Context context){
		if(Global.getDb()==null){ //need to check to see if the DBAdapter is initialized
			Global.setDb(new DBAdapter(context));
		}
	}
	
	public void setIsLite(boolean isLite){
		this.isLite = isLite;
	}
	
	public boolean getIsLite(){
		return isLite;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public String getEmail(){
		return email;
	}
}
