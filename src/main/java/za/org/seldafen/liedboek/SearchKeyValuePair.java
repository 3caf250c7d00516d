/*
 * A parcelable pair of an int key and a string value, which SearchResultItem keeps as its list of
 * hits; the parcel constructor must read fields in the same order that writeToParcel writes them.
 */
package za.org.seldafen.liedboek;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchKeyValuePair implements Parcelable {
	public int key;
	public String value;
	
	public SearchKeyValuePair(int key,String value) {
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Reads the key first and then the string, mirroring writeToParcel. A read failure is only
	 * logged, so the fields keep their Java defaults (0 and null).
	 */
	public SearchKeyValuePair(Parcel in) {
		try {
			key = in.readInt();
			value = in.readString();
			
		} catch (Exception ex) {
			Utils.LogMsg(this.getClass().toString(), "SearchKeyValuePair", ex.getMessage());
		}
	}
	
	public static final Parcelable.Creator<SearchKeyValuePair> CREATOR = new Parcelable.Creator<SearchKeyValuePair>() { 
		public SearchKeyValuePair createFromParcel(Parcel in) { 
			return new SearchKeyValuePair(in); 
		} 
		public SearchKeyValuePair[] newArray(int size) { 
			return new SearchKeyValuePair[size]; 
		} 
	}; 
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any write failure is logged and not rethrown, so the parcel may be left partly written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeInt(key);
			dest.writeString(value);
		} catch (Exception ex) {
			Utils.LogMsg(this.getClass().toString(), "writeToParcel", ex.getMessage());
		}
	}
}
