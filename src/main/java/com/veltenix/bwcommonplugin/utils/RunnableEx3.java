/*
 * Three-argument variant: the values are captured once in the constructor and read by an
 * overriding run, since this run is empty.
 */
package com.veltenix.bwcommonplugin.utils;

public class RunnableEx3<T1,T2,T3> implements Runnable{
	
	protected final T1 arg1;
	protected final T2 arg2;
	protected final T3 arg3;
	
	public RunnableEx3(T1 arg1, T2 arg2, T3 arg3){
		this.arg1=arg1;
		this.arg2=arg2;
		this.arg3=arg3;		
	}
	
	@Override
	public void run() {
		
	}

}
