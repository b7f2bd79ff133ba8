/*
 * Two-value option, rollback or none, with no fields or methods.
 */
package com.dranenix.dreamapp_android.infobase;

public enum BackButtonBrowsingBehavior {

	rollback,
	none
}
