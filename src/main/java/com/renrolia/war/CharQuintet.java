/*
 * Immutable holder for five characters, all set once in the constructor.
 */
package com.renrolia.war;

final class CharQuintet
{
	public final char first;
	public final char second;
	public final char third;
	public final char fourth;
	public final char fifth;
	
	public CharQuintet(char char1, char char2, char char3, char char4, char char5)
	{
		first = char1;
		second = char2;
		third = char3;
		fourth = char4;
		fifth = char5;
	}
}
