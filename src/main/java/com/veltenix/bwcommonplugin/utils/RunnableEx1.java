/*
 * Stores one final argument for a subclass's run method, which is empty here.
 */
package com.veltenix.bwcommonplugin.utils;

public class RunnableEx1<T> implements Runnable{
	
	protected final T arg1;
	
	public RunnableEx1(T arg1){
		this.arg1=arg1;
	}

	@Override
	public void run() {
		
	}

}
