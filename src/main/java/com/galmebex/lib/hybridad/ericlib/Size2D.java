/*
 * Mutable width and height pair, both starting at zero.
 */
package com.galmebex.lib.hybridad.ericlib;

public class Size2D
{
	public int width = 0;
	public int height = 0;
}
