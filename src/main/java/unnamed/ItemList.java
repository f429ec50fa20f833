package unnamed;

public class ItemList {
	public int count;
	public LinkedEntry entries[];

	/**
	 * Starts with an empty array, not null, and count zero.
	 */
	public ItemList() {
		entries = new LinkedEntry[0];
	}
}
