package unnamed;

public class ItemList {
	public int id;
	public LinkedEntry entries[];

	/**
	 * Starts with an empty array, not null, and id zero.
	 */
	public ItemList() {
		entries = new LinkedEntry[0];
	}
}
