/*
 * Pairs a menu label with the row type its list uses.
 */
package za.org.seldafen.liedboek;

public class OpgaweItem
	{
	public String label;
	public int viewType;
	
	public OpgaweItem(String label, int viewType)
		{
    this.label=label;
    this.viewType=viewType;
		}
	}
