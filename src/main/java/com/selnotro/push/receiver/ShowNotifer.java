/*
 * Declares an empty class with no members or behavior.
 */
package com.selnotro.push.receiver;

public class ShowNotifer {
	
}
