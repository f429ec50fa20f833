/*
 * Collects entries for four events and passes them to the Channel vm owned by its Scene manager.
 * refresh maps events 1 to 4 to the tick, packet, key and paint handlers and to slot event - 1 of
 * the per-state arrays. storeEntries fills parallel arrays of elements, their values arrays and
 * integer codes, plus a flags array for paint, and the handler receives them as vm indexes with a
 * count. setFocus scrolls the parent and runs each element's values[23] script with a gained or
 * lost code. The vm invocations run inside synchronized(vm) blocks.
 */
package unnamed;

import java.util.Vector;

public class Unit extends Container {
	public boolean selectable;
	public String tickHandler, keyHandler, paintHandler, packetHandler;
	/**
	 * These arrays are indexed by event - 1 (0 to 3); storeEntries replaces a slot whole, and a
	 * slot stays null until its event first collects.
	 */
	public Object[][] itemsByState = new Object[4][];
	public Object[][] namesByState = new Object[4][];
	public int[][] valuesByState = new int[4][];
	public int[] flags;
	public Element focused;
	public static Element hoverTarget, dragTarget;
	/**
	 * This starts true so that the first paint collects entries; after that, paint entries are
	 * rebuilt only after requestRefresh.
	 */
	public boolean pending = true;
	public static boolean busy;

	public boolean dirty, waiting;

	public Unit(Scene scene, int i, int[] data, boolean selectable, String tag) {
		super(scene, i, data, tag);

		this.selectable = selectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void requestRefresh() {
		pending = true;
	}

	/**
	 * A null element is ignored. The old focus is released before the new one is set.
	 */
	public void setFocus(Element element) {
		if (element != null) {
			Element old = focused;
			focused = element;

			// Scrolling happens only when there was an earlier focus and the new element has a
			// parent.
			if (old != null && focused != null && focused.parent != null)
				focused.parent.scrollToChild(old, element);

			// The old element is released before the new one is locked, so the focus scripts see
			// the loss before the gain.
			if (old != null)
				notifyFocus(old, false);
			notifyFocus(focused, true);
		}
	}

	public void shift(int dx, int dy) {
		values[7] += dx;
		values[8] += dy;
		setPosition(values[3] + dx, values[4] += dy);
	}

	private void notifyFocus(Element parent, boolean set) {
		parent.locked = set;
		// 0 = focus gained, 1 = focus lost
		int focusLost = set ? 0 : 1;

		// A zero values[23] means there is no focus script; otherwise the script gets values[33]
		// and the 0 or 1 code, padded with zeros to six arguments.
		if (parent.values[23] != 0) {
			synchronized (manager.vm) {
				manager.vm.evaluate(parent.values[23], 
					new int[] { parent.values[33], focusLost, 0, 0, 0, 0 });
			}
		}
	}

	public void refresh(int event, boolean fromUpdate) {
		Vector item = new Vector();
		Vector value = new Vector();
		Vector flag = new Vector();

		String handler = null;
		int eventValue = 0;
		// Any event outside 1 to 4 gets no handler and no store, so state is never used as an
		// index for it.
		int state = event - 1;

		switch (event) {
		case 1:
			handler = tickHandler;
			eventValue = values[18];
			break;
		case 2:
			handler = packetHandler;
			eventValue = values[21];
			break;
		case 3:
			// This reads as (fromUpdate && !waiting) || !enabled. Key entries are the focused
			// element and its ancestors whose values[19] is positive, nearest first.
			if (fromUpdate && !waiting || !enabled) return;

			handler = keyHandler;
			eventValue = values[19];
			collectParents(focused, item, value);
			storeEntries(event, item, value, flag, state);
			break;
		case 4:
			if (!enabled) return;

			// A collapsed unit draws its tree and calls no handler, but it still rebuilds its
			// entries below if pending is set.
			if (collapsed) {
				drawTree();
				break;
			}

			handler = paintHandler;
			eventValue = values[20];
			break;
		default:
			break;
		}

		// Tick and packet entries are rebuilt on every call, paint entries only when pending is
		// set, and key entries were already stored in the switch.
		if (event == 4 && pending) {
			collectEntries(event, eventValue, item, value, flag);
			storeEntries(event, item, value, flag, state);
			pending = false;
		} else {
			if (event == 1 || event == 2) {
				collectEntries(event, eventValue, item, value, flag);
				storeEntries(event, item, value, flag, state);
			}
		}

		if (handler != null) {
			final Channel vm = manager.vm;

			// With no children, the handler gets only values[33]. Otherwise it runs only if the
			// slot has entries; for example, 3 paint entries pass {values[33], items, names,
			// values, flags, 3}.
			if (children.size() == 0) {
				synchronized (vm) {
					vm.invoke(handler, new int[] { values[33] });
				}
			} else {
				if (itemsByState[state] != null && itemsByState[state].length > 0) {
					if (event == 4) {
						synchronized (vm) {
							vm.invoke(handler, new int[] { values[33], vm.toIndex(itemsByState[state]), vm.toIndex(namesByState[state]),
									vm.toIndex(valuesByState[state]), vm.toIndex(flags), itemsByState[state].length });
						}
					} else {
						synchronized (vm) {
							vm.invoke(handler, new int[] { values[33], vm.toIndex(itemsByState[state]), vm.toIndex(namesByState[state]),
									vm.toIndex(valuesByState[state]), itemsByState[state].length });
						}
					}
				}
			}
		}
	}

	private void collectEntries(int event, int eventValue, Vector item, Vector value, Vector flag) {
		// Paint order: values[34] with flag 0, the unit's own handler value with flag 0, the
		// marks, then values[35] with flag 2. Other events add no flags, and storeEntries reads
		// flags only for paint.
		if (event == 4 && values[34] > 0) {
			item.addElement(this);
			value.addElement(new Integer(values[34]));
			flag.addElement(new Integer(0));
		}

		if (eventValue != 0 && enabled) {
			item.addElement(this);
			value.addElement(new Integer(eventValue));
			if (event == 4)
				flag.addElement(new Integer(0));
		}

		collectMarks(event, item, value, flag);

		if (event == 4 && values[35] > 0) {
			item.addElement(this);
			value.addElement(new Integer(values[35]));
			flag.addElement(new Integer(2));
		}
	}

	public void storeEntries(int event, Vector item, Vector value, Vector flag, int state) {
		int nitems = item.size();

		// The item and value vectors, and flag for paint, must be the same length, or elementAt
		// fails partway through.
		itemsByState[state] = new Object[nitems];
		namesByState[state] = new Object[nitems];
		valuesByState[state] = new int[nitems];

		Channel vm = manager.getVm();

		if (event == 4)
			flags = new int[nitems];

		synchronized (vm) {
			for (int i = 0; i < nitems; ++i) {
				Element element = (Element) item.elementAt(i);

				itemsByState[state][i] = element;
				namesByState[state][i] = element.values;
				valuesByState[state][i] = ((Integer) value.elementAt(i)).intValue();

				if (event == 4)
					flags[i] = ((Integer) flag.elementAt(i)).intValue();
			}
		}
	}

	private void collectParents(Element from, Vector items, Vector values) {
		if (from != null) {
			if (from.values[19] > 0) {
				items.addElement(from);
				values.addElement(new Integer(from.values[19]));
			}

			// The recursion climbs the whole parent chain, so its depth equals the nesting depth.
			if (from.parent != null)
				collectParents(from.parent, items, values);
		}
	}

	public Scene getCanvas() {
		return manager;
	}
	
	/**
	 * This is false when focused is null.
	 */
	public boolean isDescendantOf(Element item) {
		if (focused != null) {
			if (item == focused) return true;
			
			// The result is true when item is the focused element or one of its ancestors, so the
			// focus lies inside item.
			for (Element parent = focused.parent; parent != null; parent = parent.parent)
				if (parent == item) return true;
		}
		
		return false;
	}
}
