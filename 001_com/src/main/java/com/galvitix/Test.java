/*
 * Entry point that constructs an instance whose empty constructor does nothing.
 */
package com.galvitix;

public class Test {

	public Test() throws Exception{
	}

	public static void main(String[] args) throws Exception{
		new Test();
	}

}
