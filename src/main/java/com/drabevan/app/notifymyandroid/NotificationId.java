/*
 * Wraps an int notification id so it can serve as a key in hash sets, with both equality and the
 * hash code taken from the value.
 */
package com.drabevan.app.notifymyandroid;

public final class NotificationId{
	private int value;

	public NotificationId(){
		// The no-argument form uses -1 as its value.
		value = -1;
	}
	public NotificationId(int val){
		value  = val;
	}

	@Override
	public final boolean equals(Object obj){
		if (obj == null){
			return false;
		}else if (obj == this) {
			return true;
		} else if (obj.getClass() != getClass()) {
			return false;
		}
		NotificationId notifId = (NotificationId) obj;
		/*
		 * hashCode() returns the value itself, so this compares the values.
		 */
		if (notifId.hashCode() == value)
			return true;
		else
			return false;
	}

	@Override
	public final int hashCode(){
		return value;
	}



}
