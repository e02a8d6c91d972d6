package unnamed;

import java.util.Vector;

/**
 * One row of a ScrollList: its type, caption, entry value, check state or drop-down choice.
 */
public final class ItemData
{
	public int type;
	public String label;
	public String value;
	public String altValue;
	public boolean flagged;
	public boolean checked;
	public int index;
	public int committed;
	public Vector options;
	public int width;
	
	public ItemData(boolean flagged, String value, int type, String label)
	{
		this.flagged = flagged;
		this.value = value;
		this.type = type;
		this.label = label;
	}
	
	public ItemData(boolean flagged, boolean checked, String value, int type, String label)
	{
		this(flagged, value, type, label);
		this.checked = checked;
	}
	
	// drop-down row; checked is true while its option list is open
	public ItemData(boolean flagged, int type, int index, int committed, Vector options, boolean checked, int width)
	{
		this.flagged = flagged;
		this.type = type;
		this.index = index;
		this.committed = committed;
		this.options = options;
		this.checked = checked;
		this.width = width;
	}
}
