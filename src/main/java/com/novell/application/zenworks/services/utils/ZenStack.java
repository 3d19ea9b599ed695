/*
 * Stores ints as Integer objects on a Stack, so peekInt can report an empty stack as -1, while
 * popInt on an empty stack throws as Stack.pop does.
 */
package com.novell.application.zenworks.services.utils;

import java.util.Stack;

/**
*
*	stack with helpers for pushing, peeking and popping int values
*
*/
public class ZenStack extends Stack {

 public boolean empty() {
	 return super.empty();
 }

 public synchronized int peekInt() {

	if (!empty()) {
		Object ret = super.peek();

		return ((Integer) ret).intValue();
	}
	return -1;
 }


 public synchronized int popInt() {
		Object ret = super.pop();

		return ((Integer) ret).intValue();
 }

 public int pushInt(int val) {

	super.push(new Integer(val));

	return val;
 }
}
