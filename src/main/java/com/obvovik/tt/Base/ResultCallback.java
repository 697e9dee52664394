/*
 * Single-method callback that receives a result as an untyped Object.
 */
package com.obvovik.tt.Base;

public interface ResultCallback {
	
	public void onResult(Object object);
}
