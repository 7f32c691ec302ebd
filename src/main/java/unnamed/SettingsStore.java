package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the user name and password in records 1 and 2 of "Settings"; if the store can't be
 * opened or created, reads give "" and writes do nothing.
 */
public class SettingsStore {
	private RecordStore store;
	
	public SettingsStore() {
		store = null;								

		//Try to open an existing record store:
		try {
			store = RecordStore.openRecordStore("Settings", false);	
		} 
		catch (RecordStoreException e) {	
			//Ignored.
		}		
		
		//Opening failed, create the store with two empty records:
		if(store == null) {	
			try {
				store = RecordStore.openRecordStore("Settings", true);	
				
				// A new store numbers its records from 1, so these two adds create IDs 1 and 2.
				store.addRecord(new byte[0], 0, 0);
				store.addRecord(new byte[0], 0, 0);
			} catch (RecordStoreException e) {
				close();
				store = null;
			}
		}
	}
	
	public void close() {
		try {
			if(store != null)
				store.closeRecordStore();
		} catch(RecordStoreException e) {
			//Ignored.
		}
	}
	
	public String getUser() {
		try {		
			if(store == null)
				return "";
			else {
				byte[] data = store.getRecord(1);
			
				// A record holding no bytes reads back as null, so a value never set yields "".
				if(data == null)
					return "";
					
				return new String(data);
			}
		} catch(RecordStoreException e) {
			return "";
		}		
	}
	
	public void setUser(String value) {
		try {
			if(store != null) {
				byte[] data = value.getBytes();
			
				store.setRecord(1, data, 0, data.length);
			}
		} catch(RecordStoreException e) {
			//Ignored.
		}		
	}
	
	public String getPassword() {
		try {		
			if(store == null)
				return new String();
			else {
				byte[] data = store.getRecord(2);

				if(data == null)
					return "";

				return new String(data);
			}
		} catch(RecordStoreException e) {
			return "";
		}		
	}	
	
	public void setPassword(String value) {
		try {
			if(store != null) {
				byte[] data = value.getBytes();

				store.setRecord(2, data, 0, data.length);
			}
		} catch(RecordStoreException e) {
			//Ignored.
		}
	}
	

}
