/*
 * Gives this package the same C2D_MESSAGE permission string as the burnout package.
 */
package com.soltedex.localizedappnamelib;

public final class Manifest {
	  public static final class permission {
	    public static final String C2D_MESSAGE="com.jalnovia.burnout.permission.C2D_MESSAGE";
	  }
}
