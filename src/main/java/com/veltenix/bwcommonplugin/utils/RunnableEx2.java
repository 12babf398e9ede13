/*
 * Holds two final arguments set once at construction; run does nothing until a subclass overrides
 * it.
 */
package com.veltenix.bwcommonplugin.utils;

public class RunnableEx2<T1,T2> implements Runnable{
	
	protected final T1 arg1;
	protected final T2 arg2;
	
	public RunnableEx2(T1 arg1, T2 arg2){
		this.arg1=arg1;
		this.arg2=arg2;
	}
	
	@Override
	public void run() {
		
	}

}
