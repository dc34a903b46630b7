package com.renrolia.war;

/*
 * Pages of the about scene (9): page 0 always, page 1 only after the secret code.
 * Plain lines, not translated; " " is a blank line.
 */
public final class Labels
{
	public static String[][] lines =
	{
		{
			"About",
			" ",
			"War: the front-end",
			"for Java ME handsets",
			"(MIDP 2.0, 240 x 298)",
			" ",
			"Menus, options, help,",
			"side and level choice",
			"and briefings.",
			" ",
			"The battles are",
			"a plain stand-in.",
		},
		{
			"Secret page",
			" ",
			"The secret code",
			"has been entered:",
			"every level of both",
			"sides is now open.",
		},
	};
}
